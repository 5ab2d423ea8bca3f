package com.calbeno;

import android.webkit.WebViewClient;

/**
 * WebViewClient of the web player. The Episode screens subclass it to catch the player's media
 * requests; on its own it loads pages as a plain WebViewClient does.
 */
public class MyWebViewClient extends WebViewClient {
}
