package com.calbeno;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The web player of the Episode screens (R.id.webPlayerView in act_episode). */
public class MyWebView extends WebView {

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
