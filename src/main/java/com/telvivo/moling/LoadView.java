/*
 * Builds a loading screen in code: a centred background image on black, scaled to suit the screen
 * shape, with a progress bar and caption laid over it. initView must run first. It picks the image
 * scale and passes it to addLoadView, which sizes and places the bar against a 960 by 1560
 * reference picture. Until then setProgress does nothing, and showExitCover makes the view visible
 * again and resets it.
 */
package com.telvivo.moling;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LoadView extends RelativeLayout {

    private ProgressBar bar;
    private RelativeLayout layoutProgress;
    private TextView text;
    private Context context;
    /**
     * Reference picture size; addLoadView fits this 960:1560 shape into the screen, and the bar
     * offsets it uses are in the same units.
     */
    private final float border_pic_width = 960;
    private final float border_pic_heiht = 1560;


    public LoadView(Context context) {
        super(context, null);
        this.context = context;
    }

    public LoadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * @Description: 添加一个进度条
     * @Description:添加一个加载loading
     */
    public void addLoadView(float fBgScale, Point winSize) {

        int width = winSize.x;
        int height = winSize.y;

        float fPicOldWidth = width;
        float fPicOldHeight = height;

        // Screens taller than 1560/960 (1.625) fit the picture by width, others by height; e.g.
        // 1080x2340 has ratio 2.17, so the picture is 1080 wide and 1560*1080/960 = 1755 tall.
        if ((float) height / (float) width > border_pic_heiht / border_pic_width) { // 以宽为基准进行适配
            fPicOldHeight = border_pic_heiht * fPicOldWidth / border_pic_width;
        } else {// 以高为基准
            fPicOldWidth = border_pic_width * fPicOldHeight / border_pic_heiht;
        }

        // 屏幕高度可能出现的误差
        float fYdiff = (height - fPicOldHeight * fBgScale) / 2;

        //进度条宽度
        float fProgressWidth = fBgScale * (fPicOldWidth * (690 / 960f));

        // The bar is 690/960 of the fitted picture width times the scale, and fPercentWH turns
        // reference units into pixels. Continuing 1080x2340 with scale 4/3: the bar is 1035 px
        // wide and one unit is 1.5 px. fYdiff is (2340 - 1755*4/3)/2 = 0, so the bottom margin is
        // 157*1.5 = 235.5, rounded to 236.
        float fPercentWH = fProgressWidth / 690f;

        layoutProgress = new RelativeLayout(context);
        RelativeLayout.LayoutParams lpProgress = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // A new full-size container is added on every call, and the text and bar fields then point
        // at the newest views.
        addView(layoutProgress, lpProgress);

        //加载框用布局
        RelativeLayout layout = new RelativeLayout(context);
        LayoutParams layoutParams = new LayoutParams(Math.round(fProgressWidth), Math.round(50 * fPercentWH));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // fYdiff is half the vertical gap between the screen and the scaled picture, so adding it
        // keeps the group at the same spot on the picture rather than on the screen.
        layoutParams.bottomMargin = Math.round(157 * fPercentWH + fYdiff);
        layout.setLayoutParams(layoutParams);
        layoutProgress.addView(layout);

        // 提示文字
        text = new TextView(context);
        LayoutParams lptext = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The caption sits at the group's top right, above the bar aligned to the group's bottom;
        // the group is 50 reference units tall and the bar 16.
        lptext.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lptext.rightMargin = Math.round(8 * fPercentWH);
        text.setLayoutParams(lptext);
        // Set in sp, so unlike the bar it does not follow fPercentWH.
        text.setTextSize(10);
        text.setText("加载中");
        text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        layout.addView(text);

        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_load));
        LayoutParams lpBar = new LayoutParams(Math.round(fProgressWidth), Math.round(16 * fPercentWH));
        lpBar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpBar.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bar.setLayoutParams(lpBar);

        // Progress runs from 0 to 100, so setProgress expects a percentage.
        bar.setMax(100);
        bar.setProgress(0);
        layout.addView(bar);
    }

    /**
     * 初始化背景图并添加加载条
     */
    public void initView(Point winSize) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageResource(R.drawable.dtl_dddt);
        setBackgroundColor(Color.BLACK);
        addView(imageView);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        imageView.setLayoutParams(params);

        // Screens taller than 16:9 use 4/3 instead of 1.21875. The same factor is passed to
        // addLoadView so the bar scales with the image. setScaleX and setScaleY scale around the
        // view's centre without changing its layout size.
        float fScale = 1.21875f;
        if ((float) winSize.y / winSize.x > (float) 16 / 9) {
            fScale = (float) 4 / 3;
        }
        imageView.setScaleX(fScale);
        imageView.setScaleY(fScale);

        addLoadView(fScale, winSize);
    }

    /**
     * @param percent
     * @Title: setProgress
     * @Description: 设置进度
     * @return void
     */
    public void setProgress(String str, int percent) {
        // These checks let the method run before initView without error; until then it has no
        // effect.
        if (text != null) {
            text.setText(str);
        }
        if (bar != null) {
            bar.setProgress(percent);
        }
    }

    /**
     * 显示遮罩
     */
    public void showExitCover() {
        // Clears the caption and sets the bar to zero as the view becomes visible.
        this.setVisibility(View.VISIBLE);
        setProgress("", 0);
    }
}
