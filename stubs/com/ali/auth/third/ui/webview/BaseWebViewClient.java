package com.ali.auth.third.ui.webview;

import android.webkit.WebViewClient;

/** Stand-in for the sign-in SDK's base web client: a plain WebViewClient. */
public class BaseWebViewClient extends WebViewClient {
}
