/*
 * Clickable span placed on a link in the privacy text; the label it was built with decides which
 * GdInit page opens.
 */
package com.soldetix.init.utils;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.soldetix.init.GdInit;

/**
 * 隐私弹窗里的协议链接：《用户协议》打开用户协议，《隐私政策》打开隐私政策
 */
public class PrivacyClickableSpan extends ClickableSpan {
    private final String text;

    public PrivacyClickableSpan(String text) {
        this.text = text;
    }

    @Override
    public void onClick(View widget) {
        // The label must match exactly, book-title brackets included; any other text makes the
        // click do nothing.
        if ("《用户协议》".equals(text)) {
            GdInit.showPrivacyUseragreement();
        } else if ("《隐私政策》".equals(text)) {
            GdInit.showPrivacyPrivacypolicy();
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(Color.parseColor("#1E90FF"));
        // Blue without an underline, replacing ClickableSpan's default link look.
        ds.setUnderlineText(false);
    }
}
