/*
 * Swaps the WebView for the page's fullscreen view and back, with customView marking whether a
 * fullscreen view is showing. onShowCustomView keeps the view and its callback and records
 * videoLayout's visibility; onHideCustomView restores that visibility and the WebView, then tells
 * the page fullscreen has ended.
 */
package com.calbeno;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * HTML5 fullscreen for the web player: the page's fullscreen view is shown in videoLayout in place
 * of the WebView, and taken out again when the page leaves fullscreen.
 */
public class FullscreenChromeClient extends WebChromeClient {

    private final FrameLayout videoLayout;
    private final WebView webView;
    private View customView;
    private CustomViewCallback customViewCallback;
    private int layoutVisibility;

    public FullscreenChromeClient(FrameLayout videoLayout, WebView webView) {
        this.videoLayout = videoLayout;
        this.webView = webView;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second request while one view is shown is refused at once through its own callback, so
        // the page is not left waiting.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        webView.setVisibility(View.INVISIBLE);
        // Saved so that onHideCustomView can return videoLayout to its prior state, e.g. GONE when
        // it was hidden before.
        layoutVisibility = videoLayout.getVisibility();
        videoLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHideCustomView() {
        // With nothing shown a stray hide call does nothing; customViewCallback would be null
        // here.
        if (customView == null) return;
        videoLayout.removeView(customView);
        videoLayout.setVisibility(layoutVisibility);
        webView.setVisibility(View.VISIBLE);
        customView = null;
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }
}
