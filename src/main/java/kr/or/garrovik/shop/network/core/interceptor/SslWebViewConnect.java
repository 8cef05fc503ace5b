/*
 * Handles certificate errors during a WebView load by showing a two-button dialog. Confirming lets
 * the load go on, and cancelling stops it.
 */
package kr.or.garrovik.shop.network.core.interceptor;

import android.content.Context;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.or.garrovik.shop.R;
import kr.or.garrovik.shop.util.EventUtil;

/**
 * SSL 오류가 나면 계속 진행할지 사용자에게 묻는 WebViewClient
 */
public class SslWebViewConnect extends WebViewClient {

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The dialog is built on the WebView's own context, and the error message string is read
        // from that same context.
        Context context = view.getContext();
        // The positive listener calls handler.proceed and the negative one calls handler.cancel,
        // so the page load waits until the user presses a button.
        EventUtil.dialogSimple(context, context.getString(R.string.ssl_error_message),
                (dialog, which) -> handler.proceed(), (dialog, which) -> handler.cancel(),
                R.string.text_confirm, R.string.text_cancel, 2);
    }
}
