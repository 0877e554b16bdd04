/*
 * Builders for the views SDK dialogs are made from: a full-window body that centres its content, a
 * white rounded box of a given size, a vertical list and a bold title. Padding and corner sizes go
 * through GdInit.dip2px so they scale with screen density, while the box's own width and height
 * are used as given. WebViewDailogFragment nests a box inside a body in this way.
 */
package com.soldetix.init.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldetix.init.GdInit;

/**
 * SDK弹窗的公共视图
 */
public class ViewUtil {

    /** 铺满窗口的根布局，内容居中 */
    public static RelativeLayout bodyView(Context context) {
        RelativeLayout bodyView = new RelativeLayout(context);
        bodyView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Centre gravity places children that set no position rule in the middle of the body.
        bodyView.setGravity(Gravity.CENTER);
        return bodyView;
    }

    /** 宽 width、高 height 的白色圆角框 */
    public static RelativeLayout boxView(Context context, int width, int height) {
        RelativeLayout boxView = new RelativeLayout(context);
        // width and height are raw pixels or a LayoutParams constant such as MATCH_PARENT;
        // CENTER_IN_PARENT takes effect when the parent is a RelativeLayout, such as bodyView.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        boxView.setLayoutParams(lp);
        int padding = GdInit.dip2px(15);
        // 15 dp on every side; callers that need edge-to-edge content reset it, as the web dialog
        // does for no_padding.
        boxView.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(GdInit.dip2px(10));
        // One GradientDrawable gives both the white fill and the 10 dp corners; replacing the
        // background later, as setBackgroundColor does, also removes the rounded corners.
        boxView.setBackground(background);
        return boxView;
    }

    /** 纵向排列内容的列表 */
    public static LinearLayout listView(Context context) {
        LinearLayout listView = new LinearLayout(context);
        // RelativeLayout params let the list sit directly inside a box, and its height wraps its
        // children.
        listView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        listView.setOrientation(LinearLayout.VERTICAL);
        return listView;
    }

    /** 居中加粗的标题 */
    public static TextView titleView(Context context, String title) {
        TextView titleView = new TextView(context);
        titleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(title);
        titleView.setTextColor(Color.parseColor("#333333"));
        // The size is in dp rather than sp, so it does not follow the user's font scale.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        return titleView;
    }
}
