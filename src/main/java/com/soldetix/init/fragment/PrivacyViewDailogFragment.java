/*
 * Builds, entirely in code, a modal consent dialog: a title, an intro text whose two bracketed
 * titles are clickable spans, an explanation, an optional list of permission rows and two buttons.
 * onAttach reads the row list from the arguments. onCreateView sizes the dialog by orientation and
 * grows windowH by the list height, then onViewCreated and onResume apply that final windowW and
 * windowH to the box and the window. Back presses and outside touches are swallowed, so the dialog
 * is left through its buttons. The callback set through setCallback gets 0 from the refusal button
 * and 1 from the accept button, and only accept dismisses.
 */
package com.soldetix.init.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldetix.init.GdInit;
import com.soldetix.init.utils.FcmCallbackListener;
import com.soldetix.init.utils.PrivacyClickableSpan;
import com.soldetix.init.utils.ViewUtil;

public class PrivacyViewDailogFragment extends DialogFragment {

    /**
     * Holds the attaching activity; every view below is built with it, so onAttach must have run
     * before onCreateView.
     */
    private Context mContext;
    /**
     * Dialog width and height in pixels, chosen in onCreateView; windowH also includes the
     * permission rows, and both are applied again in onViewCreated and onResume.
     */
    private int windowW;
    private int windowH;
    /**
     * Outer box created in onCreateView and resized in onViewCreated, which relies on onCreateView
     * having run first.
     */
    private RelativeLayout boxView;
    /**
     * Raw permission list from the "showList" argument, with rows joined by "@@@@"; it is null
     * when there are no arguments or no such key, and then no rows are shown.
     */
    private String showList;

    /**
     * Optional; each button checks it for null, so without it the buttons do nothing except accept
     * dismissing the dialog.
     */
    private FcmCallbackListener callbackListener;
    public void setCallback(FcmCallbackListener callback){
        this.callbackListener = callback;
    }

    @Override
    public void onAttach(Activity activity) {
        mContext = activity;
        if (getArguments() != null) {
            showList = getArguments().getString("showList");
        }

        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the default dialog frame, so the code-built box is the only visible
        // container.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so windowH already includes the added row height and the box
        // matches the full dialog height.
        ViewGroup.LayoutParams layoutParams = boxView.getLayoutParams();
        layoutParams.height = windowH;
        boxView.setLayoutParams(layoutParams);
    }


    @Override
    public void onResume() {
        super.onResume();
         if (getDialog().getWindow() != null) {
             // Applied on every resume so the window keeps the computed size rather than wrapping
             // its content.
             getDialog().getWindow().setLayout(windowW, windowH);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            //设置背景变暗
            WindowManager.LayoutParams windowParams = window.getAttributes();
            // A dim of 0.3 shades the activity behind; the flag is OR'ed in so the other window
            // flags are kept.
            windowParams.dimAmount = 0.3f;
            windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(windowParams);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a dialog there is nothing to configure, so no view is built.
        if (getDialog() == null) {
            return null;
        }
        getDialog().setCanceledOnTouchOutside(false);
        // Consumes only the back key, so the user cannot close the dialog without choosing; other
        // keys fall through.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        //去掉dialog的边框
        Window window = getDialog().getWindow();
        if (window == null || inflater == null) {
            return null;
        }
        // A fully transparent background, so only the rounded box and the dim show.
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        GdInit.setStatusBarTranslucent(window);

        // Orientation value 2 picks a 320 by 275 dp box, and any other value picks a wider 530 by
        // 210 dp box; the rows added later only increase the height.
        if (GdInit.infoBean.getOri()==2){
          windowW = GdInit.dip2px(320);
          windowH = GdInit.dip2px(275);
        } else {
          windowW = GdInit.dip2px(530);
          windowH = GdInit.dip2px(210);
        }

        RelativeLayout bodyView = ViewUtil.bodyView(mContext);

        boxView = ViewUtil.boxView(mContext,windowW,windowH);

        LinearLayout listView = ViewUtil.listView(mContext);
        listView.addView(ViewUtil.titleView(mContext,"个人信息保护指引"));

        TextView text1 = new TextView(mContext);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp1.topMargin = GdInit.dip2px(10);
        text1.setLayoutParams(lp1);
        String text = "欢迎下载本游戏，我们非常重视个人信息和隐私保护。请在使用我们的服务前，详细阅读并同意《用户协议》和《隐私政策》";
        SpannableString spannableString = new SpannableString(text);
        // Each span runs from the title's indexOf to 6 characters past it, because both bracketed
        // titles are exactly 6 characters long; changing the text or the titles means keeping
        // these offsets in step.
        spannableString.setSpan(new PrivacyClickableSpan("《用户协议》"),text.indexOf("《用户协议》"),text.indexOf("《用户协议》") + 6,Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new PrivacyClickableSpan("《隐私政策》"),text.indexOf("《隐私政策》"),text.indexOf("《隐私政策》") + 6,Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // LinkMovementMethod is what lets the clickable spans receive taps.
        text1.setMovementMethod(LinkMovementMethod.getInstance());
        text1.setText(spannableString);
        text1.setTextColor(Color.parseColor("#666666"));
        text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        listView.addView(text1);

        TextView text2 = new TextView(mContext);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Unlike the other sizes here, this 5 and the button margins below are raw pixels, not
        // dip2px values.
        lp2.topMargin = 5;
        text2.setLayoutParams(lp2);
        text2.setTextColor(Color.parseColor("#666666"));
        text2.setText("为了提供完整的游戏体验，我们会向您申请必要的权限和信息。您可以选择同意或拒绝，拒绝可能会使部分游戏功能异常。权限和信息包括：");
        text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        listView.addView(text2);

        LinearLayout showView = new LinearLayout(mContext);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        showView.setOrientation(LinearLayout.VERTICAL);
        if (showList != null){
            // Each piece becomes one row, so "a@@@@b" gives two rows; an empty showList still
            // yields one empty row.
            String[] strings = showList.split("@@@@");
            int rowsHeight = 0;
            for (String string:strings){

                TextView textView = new TextView(mContext);
                // Each row is 18 dp high with a 5 dp top margin, which is the 23 dp added to
                // rowsHeight per row.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GdInit.dip2px(18));
                layoutParams.setMargins(0,GdInit.dip2px(5),0,0);
                textView.setText(string);
                textView.setLayoutParams(layoutParams);
                textView.setTextColor(Color.parseColor("#999999"));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                showView.addView(textView);
                // 行高加上边距
                rowsHeight += GdInit.dip2px(23);
            }

            // The rows' total height, e.g. two rows of 46 px give 92.
            lp3.height = rowsHeight;
            // Growing windowH here makes the dialog taller than its base size; this has to happen
            // before onViewCreated and onResume read the value.
            windowH += rowsHeight;

        }

        // When showList is null, lp3 keeps WRAP_CONTENT and the empty container takes no space.
        showView.setLayoutParams(lp3);
        listView.addView(showView);

        boxView.addView(listView);

        LinearLayout buttonView = new LinearLayout(mContext);
        RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pinned to the bottom of the box, so the buttons stay there while the list above grows.
        rlp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonView.setLayoutParams(rlp3);
        buttonView.setOrientation(LinearLayout.HORIZONTAL);
        buttonView.setBackgroundColor(Color.parseColor("#ffffff"));

        Button button2 = new Button(mContext);
        LinearLayout.LayoutParams blp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GdInit.dip2px(40));
        blp2.rightMargin = 15;
        // Equal weights of 1 split the row evenly between the two buttons.
        blp2.weight = 1;
        button2.setLayoutParams(blp2);
        button2.setText("不同意");
        button2.setTextColor(Color.parseColor("#ffffff"));
        button2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        GradientDrawable drawable2 = new GradientDrawable();
        drawable2.setShape(GradientDrawable.RECTANGLE);
        drawable2.setCornerRadius(GdInit.dip2px(18));//按钮边框圆角
        drawable2.setColor(Color.parseColor("#30000000"));//底色
        button2.setBackground(drawable2);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refusal reports 0 but leaves the dialog open; closing it is up to the callback
                // owner.
                if (callbackListener != null){
                    callbackListener.callback(0);
                }
            }
        });
        buttonView.addView(button2);

        Button button1 = new Button(mContext);
        LinearLayout.LayoutParams blp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GdInit.dip2px(40));
        blp1.leftMargin = 15;
        blp1.weight = 1;
        button1.setLayoutParams(blp1);
        button1.setText("同意");
        button1.setTextColor(Color.parseColor("#ffffff"));
        button1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        GradientDrawable drawable1 = new GradientDrawable();
        drawable1.setShape(GradientDrawable.RECTANGLE);
        drawable1.setCornerRadius(GdInit.dip2px(18));//按钮边框圆角
        drawable1.setColor(Color.parseColor("#FF0000"));//底色

        button1.setBackground(drawable1);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbackListener != null){
                    // The callback runs before dismiss, so the listener sees the dialog still
                    // showing.
                    callbackListener.callback(1);
                }
                dismiss();
            }
        });
        buttonView.addView(button1);

        boxView.addView(buttonView);

        bodyView.addView(boxView);


        return bodyView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
