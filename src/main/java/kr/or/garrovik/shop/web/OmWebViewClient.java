/*
 * Decides, for each navigation in the WebView, whether to let it load or to hand it to another
 * app. shouldOverrideUrlLoading first asks a certificate adapter, then checks URL prefixes and
 * substrings in a fixed order. The goTo helpers only build an Intent in the shared urlIntent
 * field, and the tail of shouldOverrideUrlLoading starts it. goToOutSideApp and callApp start
 * activities themselves and return their own result. Page start records the URL for getmUrl, and
 * page finish flushes cookies to storage.
 */
package kr.or.garrovik.shop.web;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fendetra.android.shared.HybridAdapter;

import java.net.URISyntaxException;

import kr.or.garrovik.shop.R;
import kr.or.garrovik.shop.util.AppUtil;

public class OmWebViewClient extends WebViewClient {

    private String TAG = "OmWebViewClient";
    private String url;
    private String mUrl;
    private Activity mActivity;
    /**
     * Set to null at the start of every shouldOverrideUrlLoading call, so an intent from an
     * earlier navigation is never started again.
     */
    private Intent urlIntent;

    public OmWebViewClient(Activity activity){
        mActivity = activity;
    }

    /**
     * Only logs the error code and does nothing else with the failed load.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        Log.v(TAG, "WebView errof Code : " + errorCode);

    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {

        int errorCode = error.getErrorCode();
        String description = error.getDescription().toString();
        String failingUrl = request.getUrl().toString();

        // Unpacks the newer error callback into the older signature so both share one logging
        // point.
        onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * 전화번호 클릭시 전화번호로 자동 연결되는 메소드
    * @param callUri
    */
    private void goToCall(final String callUri) {
        urlIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(callUri));
    }

    /**
      * 이메일 클릭시 메일 작성 화면으로 연결
      * @param emailUri
      */
     private void goToEmail(final String emailUri) {
         urlIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(emailUri));
     }

     /**
      * 마켓 클릭시 마켓으로 자동 연결되는 메소드
      * @param marketUri
      */
     private void goToMarket(final String marketUri) {
         try {
             // Drops the component and selector so the parsed intent can only reach apps through
             // browsable intent filters. On a syntax error, urlIntent keeps its prior value, which
             // shouldOverrideUrlLoading has already cleared to null.
             urlIntent = Intent.parseUri(marketUri, Intent.URI_INTENT_SCHEME);
             urlIntent.addCategory(Intent.CATEGORY_BROWSABLE);
             urlIntent.setComponent(null);
             urlIntent.setSelector(null);
         } catch (URISyntaxException e) {
             e.printStackTrace();
         }
     }

     /**
      * PDF 클릭시 연결되는 메소드
      * @param pdfUri
      */
     private void goToPDF(final String pdfUri) {
         urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pdfUri));
     }

    private boolean goToOutSideApp(String uri){

        Log.d("intent", uri);
        try {
            urlIntent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            urlIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            urlIntent.setComponent(null);
            urlIntent.setSelector(null);
            PackageManager mPackageManager = mActivity.getPackageManager();
            // The launch intent is looked up only when the URI names a package. A package-less
            // intent is started directly, as is one naming an installed package; a named package
            // that is missing opens its store details page instead.
            Intent searchIntent = urlIntent.getPackage() == null ? null : mPackageManager.getLaunchIntentForPackage(urlIntent.getPackage());
            if (searchIntent != null || urlIntent.getPackage() == null) { // 패키지가 없으면 받을 수 있는 앱으로 바로 이동
                mActivity.startActivity(urlIntent);
            } else { // 해당 앱이 설치 되지 않은 경우 해당 마켓으로 이동
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + urlIntent.getPackage()));
                mActivity.startActivity(intent);
            }

            return true;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (ActivityNotFoundException e) { // 인텐트를 받을 화면이 없는 경우
            e.printStackTrace();
        }
        // Parse errors and intents no app can handle return false, so the WebView loads the URL
        // itself.
        return false;
    }

    /**
     * ISP 결재 연동
     * @param ispUri
     */
    private void goToISP(final String ispUri) {
        // Chooses between the installed payment app and a download link from a string resource.
        // Either way the intent is started later by the caller.
        if(AppUtil.isPackageInstalled(mActivity, "kvp.jjy.MispAndroid320")) {
            //ISP 설치, 통신앱 이동
            urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ispUri));
        } else {
            //ISP 미설치, 다운로드 URL 이동
            urlIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse( mActivity.getString(R.string.request_format_isp_link)));
        }
    }

    /**
     * nice 본인인증
     * @param url
     * @return
     */
    private boolean callApp(String url) {
        // Parses first so a malformed URL returns false and falls back to the WebView. The parsed
        // intent is reused by the intent branch below.
        try {
            // 인텐트 정보 설정
            urlIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            Log.i("NICE","intent getDataString +++===>"+urlIntent.getScheme());
            Log.i("NICE","intent getDataString +++===>"+urlIntent.getDataString());
        }catch (URISyntaxException ex){
            Log.e("Browser","Bad URI " + url + ":" + ex.getMessage());
            return false;
        }

        try {
            // For this scheme only the srCode query value is kept and rebuilt into a new URI. If
            // starting it fails, the card app's store page is tried, and true is returned either
            // way.
            if(url.contains("kb-acp")){
                Log.e("LOG..kb-acp ==>",url);
                try {
                    String srCode = Uri.parse(url).getQueryParameter("srCode");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("kb-acp://pay?srCode="+srCode+"&kb-acp://"));
                    mActivity.startActivity(intent);
                }catch (Exception e){
                    //해당 App 이 설치 안되어 있는 경우 KB카드 앱 마켓 페이지로 이동
                    e.printStackTrace();
                    try{
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setData(Uri.parse("market://details?id=com.kbcard.kbkookmincard"));
                        mActivity.startActivity(i);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
                return true;
            } else{
                if(url.startsWith("intent")){
                    PackageManager manager = mActivity.getPackageManager();
                    ResolveInfo info = manager.resolveActivity(urlIntent, 0);
                    // When nothing resolves the intent, a store search for its package opens if
                    // one is named. Otherwise nothing opens, yet true still stops the WebView from
                    // loading.
                    if (info == null) {
                        // 없을 시 처리 구현
                        String packageName = urlIntent.getPackage();
                        if (packageName != null) {
                            urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + packageName));
                            mActivity.startActivity(urlIntent);
                        }
                        return true;
                    }
                    Log.e("LOG.. intent2 ==>",url);
                    urlIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    urlIntent.setComponent(null);
                    urlIntent.setSelector(null);
                    try {
                        // A request code of -1 asks for no result. ActivityNotFoundException
                        // returns false so the WebView tries the URL.
                        mActivity.startActivityIfNeeded(urlIntent, -1);
                        return true;
                    } catch (ActivityNotFoundException ex) {
                        return false;
                    }
                }else{
                    // 일반적으로 이동 할 때
                    urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mActivity.startActivity(urlIntent);
                }
            }
        } catch (Exception e) {
            // Any other failure, such as no app for the plain view intent, returns false and
            // leaves loading to the WebView.
            Log.i("NICE",e.getMessage());
            return false;
        }
        return true;
    }


    public String getmUrl() {
        return mUrl;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPageFinished(WebView view, String url) {

        Log.v(TAG, "page finish: " + url);
        // Writes cookies set during the load to persistent storage.
        CookieManager.getInstance().flush();
        super.onPageFinished(view, url);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        Log.v(TAG, this.toString() + "onPageStart: " + url);
        super.onPageStarted(view, url, favicon);
        // Stored for getmUrl and replaced at every page start.
        mUrl = url;

    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        url = request.getUrl().toString();

        Log.v(TAG, "====> : " + url);
        // Cleared first so only this call's result counts in the checks below.
        urlIntent = null;
        // A non-null intent from the adapter takes priority over every URL check. Any exception
        // from it is logged, and routing continues by URL.
        try {
            // 공동인증서를 위한 코드
            urlIntent = HybridAdapter.callUnisignByUri(view, url);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (urlIntent != null) {     // 공동인증서
            // The request code comes from the intent's extras, and a missing key gives 0.
            mActivity.startActivityForResult(urlIntent, urlIntent.getExtras().getInt("requestCode"));

            return true;

        } else if (url.startsWith("tel:")) {   // 유선전화 클릭구현

            goToCall(url);

        } else if (url.startsWith("mailto:")) {  // 이메일 클릭구현

            goToEmail(url);

        } else if (url.startsWith("market://")) {  // 마켓 애플리케이션 클릭구현

            goToMarket(url);

        } else if (url.endsWith(".pdf")){   // pdf 클릭구현

            goToPDF(url);

        } else if(url.startsWith("intent")){
            return goToOutSideApp(url);
        } else if (url.startsWith("ispmobile")) {   // isp 결재 매핑
            goToISP(url);
        } else if (url != null
                && (url.contains("vguard")
                || url.contains("droidxantivirus")
                || url.contains("lottesmartpay")
                || url.contains("smshinhancardusim://")
                || url.contains("shinhan-sr-ansimclick")
                || url.contains("v3mobile")
                || url.endsWith(".apk")
                || url.contains("smartwall://")
                || url.contains("appfree://")
                || url.contains("market://")
                || url.contains("ansimclick")
                || url.contains("ansimclickscard")
                || url.contains("ansim://")
                || url.contains("mpocket")
                || url.contains("mvaccine")
                || url.contains("market.android.com")
                || url.startsWith("intent://")
                || url.contains("samsungpay")
                || url.contains("droidx3web://")
                || url.contains("kakaopay") // 카카오페이
                || url.contains("kb-acp")
                || url.contains("http://m.ahnlab.com/kr/site/download") // 안랩 백신
        )) {
            // For URLs containing any listed scheme or keyword, callApp's return value decides
            // whether the WebView still loads them.
            return callApp(url);
        } else {
            // Ordinary web URLs get the default behaviour and load in the WebView.
            return super.shouldOverrideUrlLoading(view, request);

        }

        // Reached only from the tel, mailto, market, pdf and isp branches, which set urlIntent
        // without starting it. goToMarket may leave it null after a parse error, which falls back
        // to default loading.
        if (urlIntent != null) {
            try {

                mActivity.startActivity(urlIntent);

            } catch (ActivityNotFoundException ex) {

                // 해당앱이 설치되어 있지 않다면 구글 플레이 전환
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // When no app takes the intent, a store web page for its package opens if
                // something can display it. True is returned in every case here, so the WebView
                // skips the original URL.
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + urlIntent.getPackage()));

                // 구글플레이가 설치되어 있다면,
                if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                    mActivity.startActivity(intent);

                }

            }

            return true;
        } else {
            return super.shouldOverrideUrlLoading(view, request);
        }
    }
}
