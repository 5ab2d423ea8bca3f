package app.settings;

import android.webkit.WebView;

/**
 * Fixes GenericCallback's type parameter to WebView for WebView-specific callbacks.
 */
public interface WebViewCallback extends GenericCallback<WebView> {}
