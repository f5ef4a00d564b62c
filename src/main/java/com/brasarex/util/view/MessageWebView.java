package com.brasarex.util.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import unnamed.EmailStyle;

/**
 * Shows a message body: the HTML is wrapped with the email CSS. Remote pictures stay blocked until
 * setBlockNetworkImages(false); inline pictures are cache files, so file access is allowed.
 */
public class MessageWebView extends WebView {

    private boolean interactive = true;

    public MessageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void configure() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setAllowFileAccess(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
    }

    public void setBlockNetworkImages(boolean block) {
        getSettings().setBlockNetworkImage(block);
    }

    /** A view that is not interactive lets touches pass to its parent. */
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public void setText(String html) {
        loadDataWithBaseURL("file:///", "<html><head><meta name=\"viewport\" content=\"width=device-width\"/>" + EmailStyle.getCss()
                + "</head><body>" + html + "</body></html>", "text/html", "utf-8", null);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        return interactive && super.onTouchEvent(event);
    }
}
