/*
 * Bridge object whose @JavascriptInterface methods page scripts can call once it is attached to a
 * WebView. Most methods take a JSON string, pull one field out of it ("callbackFunc" or "url") and
 * pass that value to the matching MainActivity method. The two blob methods strip a fixed prefix
 * instead. The activity given to the constructor must be a MainActivity, or those calls throw
 * ClassCastException.
 */
package kr.or.garrovik.shop.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import kr.or.garrovik.shop.MainActivity;

public class OmJavaScriptInterface {


    private final Activity mActivity;
    private static final String TAG = "OmJavaScriptInterface";

    /**
     * Instantiate the interface and set the context
     */
    public OmJavaScriptInterface(Activity activity) {
        mActivity = activity;
    }

    /**
     * Parses the text as a JSON object and returns its callbackFunc string; for example
     * {"callbackFunc":"onId"} yields onId. Non-object input or a missing key throws, and the
     * exception reaches the calling bridge method.
     */
    private String setJsonToString(String json) {
        JsonObject jsonObject = JsonParser.parseString(json).getAsJsonObject();
        return jsonObject.get("callbackFunc").getAsString();
    }

    private String setJsonToUrl(String json) {
        JsonObject jsonObject = JsonParser.parseString(json).getAsJsonObject();
        return jsonObject.get("url").getAsString();
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void showToast(String jsonStr) {
        Log.d(TAG, "showToast"+jsonStr);
        // The toast text is fixed; jsonStr is only logged.
        Toast.makeText(mActivity.getApplicationContext(), "show Toast", Toast.LENGTH_LONG).show();
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void closeView() {
        Log.v("SCRIPT", "close");
        // Finishing closes the whole hosting activity, not just the web page.
        mActivity.finish();
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getSessionId(String jsonStr) {
        String sessionId = setJsonToString(jsonStr);

        ((MainActivity) mActivity).getSessionId(sessionId);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void setSessionId(String jsonStr) {
        String sessionId = setJsonToString(jsonStr);

        ((MainActivity) mActivity).setSessionId(sessionId);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void excuteBarcode(String jsonStr) {
        Log.d(TAG, "barcode"+jsonStr);

        Log.d(TAG, "barcode"+jsonStr);
        // The value forwarded to excuteBarcode is the callbackFunc field of the JSON.
        String result = setJsonToString(jsonStr);

        ((MainActivity) mActivity).excuteBarcode(result);
    }
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getDeviceId(String jsonStr) {
        Log.d(TAG, "getDeviceId");
        String result = setJsonToString(jsonStr);

        ((MainActivity) mActivity).getDeviceId(result);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void externalBrowser(String jsonStr) {
        Log.d(TAG, "externalBrowser");
        Log.d(TAG, "data:"+jsonStr);
        // The JSON is parsed twice, once for this log and once for the call. Both reads take the
        // url field.
        Log.d(TAG, "setJsonToUrl:"+setJsonToUrl(jsonStr));

        ((MainActivity) mActivity).externalBrowser(setJsonToUrl(jsonStr));
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getBase64FromBlobData(String base64Data) throws IOException {
        Log.d(TAG, "getBase64FromBlobData:"+base64Data);
        // Removes a fixed PDF data-URL prefix so only the base64 payload remains. Input with any
        // other prefix is passed on unchanged.
        base64Data = base64Data.replace("string:data:application/pdf;filename=generated.pdf;base64,","");

        ((MainActivity) mActivity).downloadPdf(base64Data);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getBase64FromImgBlobData(String base64Data) throws IOException {
        Log.d(TAG, "getBase64FromImgBlobData:"+base64Data);
        base64Data = base64Data.replace("string:data:image/png;base64,","");

        ((MainActivity) mActivity).checkImagePermission(base64Data);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void downloadImageNew(String num, String fileName) {

        // num becomes the last path segment on the shop host. The page supplies both the id and
        // the file name to save under.
        String url = "https://shop.coopmarket.example/shopping/is/qna/"+num;

        ((MainActivity) mActivity).downloadQnaImage(fileName, url);
    }
}
