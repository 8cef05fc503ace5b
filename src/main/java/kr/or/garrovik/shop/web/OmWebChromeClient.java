/*
 * Handles browser-chrome events for the app's WebView. Windows opened by scripts become a second
 * WebView added to the given FrameLayout, alert and confirm calls become EventUtil dialogs, and
 * file-chooser requests go to MainActivity. Popup state is held in webViewPopup and isPopUpOpen:
 * the flag turns true when a window is created and false in the popup's onCloseWindow. URLs
 * outside the shop host are handed to other apps through ACTION_VIEW, and the popup is then
 * closed. The context must be a MainActivity for the file-chooser paths.
 */
package kr.or.garrovik.shop.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import kr.or.garrovik.shop.MainActivity;
import kr.or.garrovik.shop.R;
import kr.or.garrovik.shop.network.core.interceptor.SslWebViewConnect;
import kr.or.garrovik.shop.util.EventUtil;

/**
 * WebView의 작동 속성을 설정하는 클래스입니다.
 * {@link WebChromeClient} 상속
 */
@SuppressLint("SetJavaScriptEnabled")
public class OmWebChromeClient extends WebChromeClient {

    private final String TAG = "OmWebChromeClient";
    private final Context mContext;
    /**
     * Holds only the most recent popup, since each onCreateWindow replaces it. closePopUp acts on
     * this reference.
     */
    private WebView webViewPopup;
    private FrameLayout mContainer;
    /**
     * Public so other classes can tell whether a popup WebView is currently in the container.
     */
    public boolean isPopUpOpen =false;

    public OmWebChromeClient(Context context, FrameLayout frameLayout) {
        mContext = context;
        mContainer = frameLayout;
    }
    /**
     * Asks the popup page to close itself by script; removing and destroying the view is left to
     * the popup's onCloseWindow. Needs onCreateWindow to have run first, because webViewPopup
     * starts null.
     */
    public void closePopUp(){
        webViewPopup.loadUrl("javascript:window.close();");
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
    }

    @Override
    public boolean onCreateWindow(final WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        webViewPopup = new WebView(mContext);
        isPopUpOpen = true;
        webViewPopup.getSettings().setJavaScriptEnabled(true);
        webViewPopup.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webViewPopup.getSettings().setSupportMultipleWindows(true);
        webViewPopup.getSettings().setDomStorageEnabled(true);
        webViewPopup.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                // Reverses what onCreateWindow added: clears the flag, detaches the view from the
                // container and frees it.
                isPopUpOpen=false;
                mContainer.removeView(window);
                window.destroy();
            }
        });
        webViewPopup.setWebViewClient(new SslWebViewConnect());

        webViewPopup.setLayoutParams(new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));


        mContainer.addView(webViewPopup);
        webViewPopup.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Pages on the shop host, script URLs and URLs containing any listed substring
                // stay in the popup. The substring tests are broad, so any URL with "cert"
                // anywhere matches. Every other URL is opened by an external app and the popup is
                // closed.
                Log.d(TAG, url);
                //url 을 확인할수 있으므로 원하는 페이지에 따라 분기
                if (url == null || url.startsWith("https://shop.coopmarket.example") || url.startsWith("javascript") ||
                    url.contains("http://nice") || url.contains("nice") || url.contains("cert") || url.contains("http://cert")) {

                    Log.d(TAG, "nothing happen. just openURL");

                }else{
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    closePopUp();
                }
            }
        });
        //링크가 걸려있을때 처리
        String url = webView.getHitTestResult ().getExtra ();     //링크주소
        // If the opener's hit test found a link, the popup loads it directly and is handed back
        // through the transport message, which completes the window creation.
        if (url != null) {
            webViewPopup.loadUrl (url);
            // 팝업 웹뷰를 웹뷰 전송 객체에 설정해 대상자에게 보낸다.
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(webViewPopup);
            resultMsg.sendToTarget();
            return true;
        }

        // Otherwise the focused node's href is requested through a message. Its bundle is read
        // right after the request, without waiting for delivery.
        Message message = webView.getHandler().obtainMessage();
        webView.requestFocusNodeHref(message);
        Bundle bundle = message.getData();

        // With a usable non-script href, the method returns true without sending resultMsg. The
        // popup then either loads a shop URL itself or is closed after an external app opens the
        // link.
        if(bundle!=null && bundle.getString("url")!=null
                && !bundle.getString("url").startsWith("javascript")){
            String urlNewWindow = bundle.getString("url");

            if (urlNewWindow != null) {
                if ( (urlNewWindow.startsWith("https://shop.coopmarket.example") || urlNewWindow.startsWith("javascript")) ){
                    webViewPopup.loadUrl(urlNewWindow);
                }else {
                    webView.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewWindow)));
                    closePopUp();
                }
            } else {
                closePopUp();
            }

            return true;
        }else {
            // 팝업 웹뷰를 웹뷰 전송 객체에다 설정한다.
            // 메시지를 대상자에게 보낸다.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            // With no href found, the empty popup is handed over so the page's window.open target
            // loads into it.
            transport.setWebView(webViewPopup);
            resultMsg.sendToTarget();
            return true;
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Log.d(TAG, "onJsAlert");
        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                result.confirm();
            }
        };

        // An empty message confirms at once with no dialog. Otherwise the JS result is confirmed
        // only when the single button is tapped, so the page's alert call stays pending until
        // then.
        if (!TextUtils.isEmpty(message)){
            EventUtil.dialogSimple(mContext, "", message, positive, null, "예", 0, 1);
        } else {
            result.confirm();
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

        DialogInterface.OnClickListener positive = (dialog, which) -> result.confirm();
        DialogInterface.OnClickListener negative = (dialog, which) -> result.cancel();

        // Yes confirms and no cancels. Since the dialog can't be cancelled, one of the two always
        // settles the result.
        EventUtil.dialogSimple(mContext, message, positive, negative, R.string.text_yes, R.string.text_no, 2);

        return true;
    }

    /**
     * 파일 업로드 처리용
     * @param webView
     * @param filePathCallback
     * @param fileChooserParams
     * @return
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Only one callback is kept pending. A previous one is answered with null before the new
        // one is stored.
        if (((MainActivity) mContext).mFilePathCallback != null) {


            ((MainActivity) mContext).mFilePathCallback.onReceiveValue(null);
        }
        ((MainActivity) mContext).mFilePathCallback = filePathCallback;
        ((MainActivity) mContext).checkPermission();
        return true;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        ((MainActivity) mContext).mUploadMessage = uploadMsg;

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");

        ((MainActivity) mContext).sendInputFileToWeb.launch(i);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        openFileChooser(uploadMsg, acceptType, "");
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        Log.d(TAG, "openFileChooser : " + acceptType + "/" + capture);
        ((MainActivity) mContext).mUploadMessage = uploadMsg;
        ((MainActivity) mContext).checkPermission();
    }


}
