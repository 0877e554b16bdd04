/*
 * Dialog fragment that shows a web page inside a rounded box, with every option taken from the
 * argument Bundle. onCreateView reads the size and builds a full-window body holding a centred
 * box. It adds a WebView that fills the box, plus an optional close button and an optional timer
 * that dismisses the dialog. onResume then sizes the dialog window to the same width and height.
 * Keys missing from the Bundle read as 0, which turns off every optional feature.
 */
package com.soldetix.init.fragment;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.soldetix.init.GdInit;
import com.soldetix.init.utils.ViewUtil;

/**
 * 网页弹窗。参数：webUrl 网址，webWidth x webHeight 大小，close_show 为 1 显示关闭按钮，
 * no_padding 为 1 去掉内边距，isBackgroundColor 为 1 白色背景，isTimer 秒后自动关闭
 */
public class WebViewDailogFragment extends DialogFragment {

    /**
     * Set in onCreateView and read again in onResume, which runs later; they go straight into
     * layout params, so they are pixels or a LayoutParams constant such as MATCH_PARENT.
     */
    private int webWidth;
    private int webHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must have been set before the fragment is shown; with no Bundle the reads
        // below throw a NullPointerException.
        Bundle args = getArguments();
        webWidth = args.getInt("webWidth");
        webHeight = args.getInt("webHeight");
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        RelativeLayout bodyView = ViewUtil.bodyView(getActivity());
        RelativeLayout boxView = ViewUtil.boxView(getActivity(), webWidth, webHeight);
        if (args.getInt("no_padding") == 1) {
            boxView.setPadding(0, 0, 0, 0);
        }
        // Any value other than 1 replaces the box's white rounded background with transparent, so
        // a missing key gives a transparent box.
        if (args.getInt("isBackgroundColor") != 1) {
            boxView.setBackgroundColor(Color.TRANSPARENT);
        }

        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(args.getString("webUrl"));
        boxView.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        if (args.getInt("close_show") == 1) {
            Button closeButton = new Button(getActivity());
            closeButton.setText("关闭");
            // The button is 60 by 36 dp converted to pixels and pinned to the box's top right
            // corner. It is added after the WebView, so it is drawn above the page.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(GdInit.dip2px(60), GdInit.dip2px(36));
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            closeButton.setLayoutParams(lp);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismissAllowingStateLoss closes the dialog even after the Activity has saved
                    // its state, where dismiss would throw an IllegalStateException.
                    dismissAllowingStateLoss();
                }
            });
            boxView.addView(closeButton);
        }

        int timer = args.getInt("isTimer");
        // isTimer is in seconds: 5 posts the dismissal 5000 ms later on the body view, and 0 or a
        // negative value never closes the dialog on its own.
        if (timer > 0) {
            bodyView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissAllowingStateLoss();
                }
            }, timer * 1000L);
        }

        bodyView.addView(boxView);
        return bodyView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so the fields already hold the requested size, and
        // each resume applies it to the dialog window again.
        getDialog().getWindow().setLayout(webWidth, webHeight);
    }
}
