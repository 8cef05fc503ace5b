/*
 * Hosts the shop's web pages in a WebView and gives them native services: barcode scanning, photo
 * or gallery upload, receipt image and PDF saving, device token and session lookups, and push or
 * deep-link navigation. onCreate may hand a cold deep-link launch to SplashActivity; otherwise it
 * builds the WebView, then getPushIntent decides whether the first page is a push URL, a link URL
 * or the shopping main page. Native results go back to the page by loading "javascript:" URLs that
 * call a callback name the page supplied. Permission requests are answered in
 * onRequestPermissionsResult by request code (5000 for images, 4000 for receipt saving, 3000 for
 * notifications), and pending work is kept in fields between the request and the answer.
 */
package kr.or.garrovik.shop;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.fendetra.android.shared.HybridAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import gun0912.tedimagepicker.builder.TedImagePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import kr.or.garrovik.shop.network.core.interceptor.SslWebViewConnect;
import kr.or.garrovik.shop.network.service.SplashService;
import kr.or.garrovik.shop.util.CustomSharedPreference;
import kr.or.garrovik.shop.web.OmJavaScriptInterface;
import kr.or.garrovik.shop.web.OmWebChromeClient;
import kr.or.garrovik.shop.web.OmWebViewClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 앱 메인 액티비티
 */
public class MainActivity extends BaseActivity {
  /**
   * Static handle to the most recent MainActivity, assigned in onCreate once the activity has not
   * redirected to the splash screen; it stays unset for a launch that only forwards a deep link.
   */
  public static Context mainContext;


  public final static String TYPE_IMAGE = "image/*";

  /**
   * The WebView file-input callback that the chooser and picker results in this class answer; each
   * path either delivers URIs or passes null through resetFileCallbacks, and then drops the
   * reference.
   */
  public ValueCallback<Uri[]> mFilePathCallback;
  public ValueCallback<Uri> mUploadMessage;


  /**
   * Holds "file:" plus the absolute path of the last camera target file, so getResultUri can fall
   * back to it when the camera result carries no data URI.
   */
  private String mCameraPhotoPath;
  /**
   * Name of the page's JavaScript function that receives the next scan result; excuteBarcode sets
   * it and onActivityResult clears it after one call.
   */
  private String barcodeCallback;
  /**
   * Base64 receipt image kept between checkImagePermission and downloadImg, because on older SDKs
   * the save may only run later, from the permission result; downloadImg sets it back to null
   * after writing.
   */
  private String base64String;

  private static String fileMimeTypePdf = "application/pdf";
  private static String fileMimeTypeImg = "image/png";


  // fcm activity 처리를 위한 변수
  private String mPushUrl;
  /**
   * Sent in the push read-check request in setFcmUrl, and cleared together with mPushUrl once the
   * push page has been opened.
   */
  private String mPushId;
  // 스킴 url
  private String mLinkUrl;

  private WebView mWebView;
  private FrameLayout mContainer;

  private Context mContext;

  //webView
  private OmWebViewClient mWebViewClient;
  private OmJavaScriptInterface mJavaScriptInterface;
  private OmWebChromeClient mWebChromeClient;

  private final String TAG = "MainActivity";


  /**
   * Time in epoch milliseconds of the last back press on the main page; 0 means none yet, so the
   * first gap is huge and never counts as a double press.
   */
  private long backBtnTime = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Pads the content root by the system bar insets so the web content is not drawn under the
    // status or navigation bars.
    ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
      Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
      return insets;
    });
    // A cold deep-link launch is redirected to SplashActivity with the same data URI, and this
    // instance finishes before any view or WebView is built.
    if (isColdStart(savedInstanceState)) {
      Intent loading = new Intent(MainActivity.this, SplashActivity.class);
      Uri uri = getIntent().getData();
      loading.setData(uri);
      startActivity(loading);
      // fade 효과 없애는 코드
      overridePendingTransition(0, 0);
      finish();
      return;
    }

    setContentView(R.layout.activity_main);

    mContext = this;
    mainContext = this ;
    initView();
    initWebView();

    // Sends the stored push token to the page function named "callback" right after setup; the
    // page load itself happens on a later main-thread turn.
    getDeviceId("callback");

  }
  @Override
  protected void onPause() {
    super.onPause();
    // Writes cookies to disk whenever the activity leaves the foreground, so a login cookie
    // survives the process being killed.
    CookieManager.getInstance().flush();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    CookieManager.getInstance().flush();
  }

  /**
   * 콜드스타트 여부를 판단하는 메서드
   */
  private boolean isColdStart(Bundle savedInstanceState) {

    // Returns true only for a link with the app's custom scheme, with no saved state (a fresh
    // launch, not a recreation) and without the deepLinkUseYn extra set to true.
    boolean isDeepLink = false;
    Intent intent = getIntent();
    Uri data = intent.getData();

    if (data != null && "hansalimapp".equals(data.getScheme())) {
      isDeepLink = true;
    }

    boolean deepLinkUseYn = intent.getBooleanExtra("deepLinkUseYn", false);


    Log.d(TAG, "barcode isDeepLink: " + isDeepLink);
    Log.d(TAG, "barcode savedInstanceState: " + savedInstanceState);

    return isDeepLink && savedInstanceState == null && !deepLinkUseYn;

  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so later getIntent().removeExtra calls in the posted loaders act
    // on this newest intent.
    setIntent(intent);
    Log.d(TAG, "onNewIntent");
    // 다른 액티비티에서 푸시를 눌렀을 경우
    getPushIntent(intent);
  }

  /**
   * userAgent 에 추가정보 세팅
   */
  private void setUserAgent(WebView webview) {

    WebSettings ws = webview.getSettings();

    StringBuilder sb = new StringBuilder(ws.getUserAgentString());
    // The appended token lets the web pages tell that they are running inside the app rather than
    // in a browser.
    sb.append(" garrovikApp");

    Log.d("TAG", "userAgentString [" + sb.toString() + "]");
    ws.setUserAgentString(sb.toString());
  }

  /**
   * fcm 을 위한 url
   */
  public void setFcmUrl() {
    // Only URLs starting with "http" are handled; a null or empty push URL does nothing here.
    if (!TextUtils.isEmpty(mPushUrl) && mPushUrl.startsWith("http")) {
      mWebView.post(() -> {
        // URLs under the shop's own host open in this WebView; anything else goes to an external
        // app through ACTION_VIEW.
        if (mPushUrl.startsWith("https://shop.coopmarket.example/")) {
          mWebView.loadUrl(mPushUrl);
        } else {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mPushUrl)));
        }
        // The fields and the intent extra are cleared so a later onNewIntent or a recreated
        // activity does not open the same push again.
        mPushUrl = null;
        mPushId = null;
        getIntent().removeExtra("pushUrl");
      });

      // When this runs on the main thread, as it does from getPushIntent, the posted block above
      // has not run yet, so mPushId still holds the push id when the read-check request is built
      // here. Retrofit's enqueue runs the request off the main thread, and the result is only
      // logged.
      SplashService splashService = SplashService.getRetrofit(getApplicationContext());
      Call<JsonElement> pushReadCheckCall = splashService.pushReadingCheck(mPushId, CustomSharedPreference.getPreferenced(CustomSharedPreference.TOKEN_ID, null));
      pushReadCheckCall.enqueue(new Callback<JsonElement>() {
        @Override
        public void onFailure(Call<JsonElement> call, Throwable t) {
          Log.e(TAG, "initLoadUrl Error : " + t.getMessage());
        }

        @Override
        public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
          Log.v(TAG, "initLoadUrl : " + response.body());
        }
      });
    }
  }

  /**
   * 푸시 intent 체크
   */
  private void getPushIntent(Intent intent) {
    Uri data = intent.getData();
    // A link can arrive either as a "linkUrl" extra or as a "linkUrl" query parameter of a
    // custom-scheme data URI; the extra wins when both are present.
    if ((data != null && "hansalimapp".equals(data.getScheme())) || intent.getStringExtra("linkUrl") != null) {
      mLinkUrl = intent.getStringExtra("linkUrl") == null ? data.getQueryParameter("linkUrl") : intent.getStringExtra("linkUrl");
      Log.d(TAG, "mLinkUrl: " + mLinkUrl);
      // Same rule as for push URLs: only non-empty values starting with "http" are loaded, and the
      // same host test picks the WebView or an external app.
      if (mLinkUrl != null && !"".equals(mLinkUrl) && mLinkUrl.startsWith("http")) {
        mWebView.post(() -> {
          if (mLinkUrl.startsWith("https://shop.coopmarket.example/")) {
            mWebView.loadUrl(mLinkUrl);
          } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mLinkUrl)));
          }
          mLinkUrl = null;
          getIntent().removeExtra("linkUrl");
        });
      }
    }

    // From Android 13 the push URL is only read once notification permission is granted. Otherwise
    // permission is requested with code 3000 and this intent's push URL is not handled by this
    // call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
          Toast.makeText(this, "알림 권한이 필요합니다.", Toast.LENGTH_SHORT).show();
        }
        // The request runs even after a rationale toast; the Android dialog will not appear again
        // once the user has chosen not to be asked.
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 3000);
      } else {
        mPushUrl = intent.getStringExtra("pushUrl");
        mPushId = intent.getStringExtra("pushId");
        Log.d(TAG, "pushUrl: " + mPushUrl);
        Log.d(TAG, "mPushId: " + mPushId);
        if (mPushUrl != null) {
          setFcmUrl();
        }
      }
    } else {
      mPushUrl = intent.getStringExtra("pushUrl");
      mPushId = intent.getStringExtra("pushId");
      Log.d(TAG, "pushUrl: " + mPushUrl);
      Log.d(TAG, "mPushId: " + mPushId);
      if (mPushUrl != null) {
        setFcmUrl();
      }
    }

  }

  /**
   * view 초기화
   */
  private void initView() {
    // 웹뷰
    mWebView = findViewById(R.id.main_wv);
    // The user agent is changed before any page loads, so the very first request already carries
    // the app token.
    setUserAgent(mWebView);

    //웹뷰 부가 container
    mContainer = findViewById(R.id.webview_frame);

    //webViewClient
    mWebViewClient = new OmWebViewClient(this);
    // The JavaScript bridge object is created here but attached to the WebView in initWebView,
    // under the name the pages call.
    mJavaScriptInterface = new OmJavaScriptInterface(this);
    mWebChromeClient = new OmWebChromeClient(this, mContainer);

  }

  @SuppressLint("SetJavaScriptEnabled")
  private void initWebView() {


    mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    mWebView.getSettings().setSupportMultipleWindows(true);

    mWebView.setWebViewClient(new SslWebViewConnect());




    // 도메인 스토리지
    mWebView.getSettings().setDomStorageEnabled(true);

    // 웹뷰 디버깅 (디버그 빌드에서만)
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

    // 웹뷰 줌 허용, 줌 버튼은 숨김
    mWebView.getSettings().setSupportZoom(true);
    mWebView.getSettings().setBuiltInZoomControls(true);
    mWebView.getSettings().setDisplayZoomControls(false);

    // 웹뷰에서 글씨크기 조절안되도록
    mWebView.getSettings().setTextZoom(100);

    // 웹뷰 캐쉬 사용 안하도록 설정
    mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    mWebView.setHorizontalScrollBarEnabled(false);
    mWebView.setVerticalScrollBarEnabled(true);

    //자바스크립트 추가. 앱 > 웹
    mWebView.addJavascriptInterface(mJavaScriptInterface, "garrovik");

    // 웹뷰 클라이언트
    mWebView.setWebViewClient(mWebViewClient);
    mWebView.setWebChromeClient(mWebChromeClient);

    // FCM URL 처리
    getPushIntent(getIntent());
    // loadUrl
    // fcm 액션 체크
    if (mPushUrl == null && mLinkUrl == null) {
      mWebView.post(() -> mWebView.loadUrl("https://shop.coopmarket.example/shopping/spMain.do"));
    }

    // 쿠키 허용
    CookieManager cm = CookieManager.getInstance();
    cm.setAcceptCookie(true);
    cm.setAcceptThirdPartyCookies(mWebView, true);
    // Clears session cookies at each full WebView setup while keeping persistent cookies; the
    // callback only logs whether any were removed.
    CookieManager.getInstance().removeSessionCookies(new ValueCallback<Boolean>() {
      @Override
      public void onReceiveValue(Boolean value) {
        Log.d("onReceiveValue", value.toString());
      }
    });

    // 변경내용 디스크에 기록
    CookieManager.getInstance().flush();

  }

  @Override
  public void onBackPressed() {

    String url = mWebView.getUrl();
    Log.d(TAG, "url: " + url);

    // Measures time since the last back press on the main page to detect a quick second press.
    long curTime = System.currentTimeMillis();
    long gapTime = curTime - backBtnTime;
    Log.e(TAG, "onBackPressed gapTime : " + gapTime + ", url [" + url + "]");

    Log.d("backback", "url: " + url);

    // For example, a press at 10,000 ms on the main page stores 10,000; a press at 11,500 ms gives
    // a gap of 1,500, which falls within 0 to 2,000, so the activity closes. A press at 12,500 ms
    // would show the toast again and restart the window.
    if (0 <= gapTime && 2000 >= gapTime) {
      super.onBackPressed();
    } else {
      // Only the main page starts the two-press exit; on other pages a back press closes a popup,
      // goes back in history, or returns to the main page instead of leaving the app.
      if (url != null && url.contains("/shopping/spMain.do")) {
        backBtnTime = curTime;
        Toast.makeText(this, "한번 더 누르면 종료됩니다.", Toast.LENGTH_SHORT).show();
      } else {
        // An open popup window from the chrome client is closed before the main WebView history is
        // touched.
        if (mWebChromeClient.isPopUpOpen) {
          mWebChromeClient.closePopUp();
        } else if (mWebView.canGoBack()) {
          mWebView.goBack();
        } else {
          // 종료를 막고 메인 페이지로 이동
          if (!mWebView.canGoBack()) {
            mWebView.loadUrl("https://shop.coopmarket.example/shopping/spMain.do");
          }
        }
      }
    }

  }

  @Override
  public void onRequestPermissionsResult (int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // The grantResults indexes follow the order of the array passed to requestPermissions in
    // checkPermission for the same SDK level.
    if (requestCode == 5000) {
      // sdk 34 이상은 이미지 피커로 이미지를 선택
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // On SDK 34 the order is full image access, user-selected image access, camera. For
        // example, granting only the selected-photos access and the camera gives {DENIED, GRANTED,
        // GRANTED}, which passes, because either image permission is enough alongside the camera.
        if ((grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED) && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
          selectImage();
        } else {
          resetFileCallbacks();
        }
      } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
        // On SDK 33 the array is image access, camera, and both must be granted; otherwise the
        // pending file input is answered with null.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
          imageChooser();
        } else {
          resetFileCallbacks();
        }
      } else {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
          imageChooser();
        } else {
          resetFileCallbacks();
        }
      }
    } else if (requestCode == 4000) {
      // Code 4000 comes only from checkImagePermission on SDKs below Q; the receipt data is
      // already stored in base64String, so the save can now run.
      if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        try {
          downloadImg();
        } catch (IOException e) {
          Toast.makeText(this, "매장영수증이 저장이 실패했습니다.", Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  /**
   * The WebView file chooser expects its callback to be answered; passing null reports a cancel,
   * so the page's file input can be used again.
   */
  protected void resetFileCallbacks() {
    if (mFilePathCallback != null) {
      mFilePathCallback.onReceiveValue(null);
    }
    if (mUploadMessage != null) {
      mUploadMessage.onReceiveValue(null);
    }
    mFilePathCallback = null;
    mUploadMessage = null;
  }

  @Override
  protected void onActivityResult (int requestCode, int resultCode, Intent data){
    // 스캔
    IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
    if (result != null) {
      String contents = result.getContents();
      if (contents != null) {
        JsonObject obj = new JsonObject();
        obj.addProperty("data", result.getContents());
        Log.d(TAG, "barcode data: " + obj.toString());
        // 자바스크립트 문자열 안에 들어가도록 \ 와 ' 를, javascript: 주소에서 풀리지 않도록 % 를 이스케이프
        String json = obj.toString().replace("\\", "\\\\").replace("'", "\\'").replace("%", "%25");
        // For example, contents it's 50% becomes {"data":"it's 50%"}, then {"data":"it\'s 50%25"},
        // which is decoded back to 50% when the URL runs and stays inside the single-quoted
        // argument.
        mWebView.loadUrl("javascript:" + barcodeCallback + "('" + json + "')");
        barcodeCallback = null;
      }
    } else {
      // Request code 8 returns a callback name as the first element of the "rtnParam" array; the
      // page gets "true" as the first argument only when "sidCheck" is the string "0", and the
      // "result" extra as the second.
      if (resultCode == RESULT_OK && requestCode == 8) {
        String[] rtnParam = data.getStringArrayExtra("rtnParam");
        boolean sidCheck = false;
        if ("0".equals(data.getStringExtra("sidCheck"))) {
          sidCheck = true;
        }
        String callback = null;
        if (rtnParam != null) {
          callback = rtnParam[0];
        }
        String rtnParam2 = data.getStringExtra("result");
        if (callback != null) {
          mWebView.loadUrl("javascript:" + callback + "('" + sidCheck + "', '" + rtnParam2 + "')");
        }
      }
      // Results that are not scans are also handed to the shared hybrid adapter, and then to the
      // framework handler.
      HybridAdapter.callWebResultByIntent(requestCode, resultCode, data);
      super.onActivityResult(requestCode, resultCode, data);
    }

  }

  // 파일 선택창 호출
  public void imageChooser () {

    // The camera option is offered only when some app can handle image capture and a target file
    // could be created; otherwise the chooser shows only the content picker.
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
      File photoFile = null;
      try {
        photoFile = createImageFile();
        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
      } catch (IOException ex) {
        Log.e(getClass().getName(), "Unable to create Image File", ex);
      }

      // Continue only if the File was successfully created
      if (photoFile != null) {
        // Stored with a "file:" prefix so that getResultUri can parse it back into a URI if the
        // camera returns no data.
        mCameraPhotoPath = "file:"+photoFile.getAbsolutePath();
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(mContext, getPackageName() + ".provider", photoFile));
        // The camera app gets write access only to this one FileProvider URI, which is how it can
        // save into app-owned storage.
        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      } else {
        takePictureIntent = null;
      }
    }

    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
    contentSelectionIntent.setType(TYPE_IMAGE);

    Intent[] intentArray;
    if (takePictureIntent != null) {
      intentArray = new Intent[]{takePictureIntent};
    } else {
      intentArray = new Intent[0];
    }

    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
    chooserIntent.putExtra(Intent.EXTRA_TITLE, "");
    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

    // The result comes back in sendInputFileToWeb, which passes the selected or captured URI to
    // mFilePathCallback.
    sendInputFileToWeb.launch(chooserIntent);

  }

  private File createImageFile() throws IOException {
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
    String imageFileName = "JPEG_" + timeStamp + "_" + ".jpg";

    // Below Android 11 the photo goes into the app-specific Pictures folder; from 11 on it goes
    // into the shared Pictures folder. The name uses a yyyyMMdd_HHmmss timestamp, so two captures
    // within the same second get the same name.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      File storageDir = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
      return new File(storageDir, imageFileName);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
      return new File(storageDir, imageFileName);
    } else {
      File storageDir = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
      return new File(storageDir, imageFileName);
    }
  }

  // 이미지 다운로드
  public void downloadImg() throws IOException {
    Log.d(TAG, "downloadImg() : 펑션 호출" );
    MimeTypeMap mime = MimeTypeMap.getSingleton();
    Date currentDate = new Date();
    DateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
    DateFormat formatTime = new SimpleDateFormat("HH.mm.ss");
    String dateForm = formatDate.format(currentDate);
    String timeFrom = formatTime.format(currentDate);
    // MimeTypeMap maps "image/png" to the extension, giving a name like
    // 매장영수증_yyyy-MM-dd_HH.mm.ss.png.
    String extension = mime.getExtensionFromMimeType(fileMimeTypeImg);

    ContentValues contentValues = new ContentValues();
    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "매장영수증_" + dateForm + "_" + timeFrom + "." + extension);
    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, fileMimeTypeImg);
    // From Android 10 the row is marked pending so other apps do not see a half-written image; the
    // mark is cleared after the bytes are written.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
    }
    final ContentResolver resolver = getContentResolver();
    OutputStream stream = null;
    try {
      // insert returns null when the MediaStore row cannot be created; that case shows a toast and
      // throws, so no stream is opened.
      Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
      if (uri == null) {
        Toast.makeText(this, "매장영수증이 저장이 실패했습니다.", Toast.LENGTH_SHORT).show();
        throw new IOException("Failed to create new MediaStore record.");
      }
      stream = resolver.openOutputStream(uri);
      try {
        if (stream == null) {
          Toast.makeText(this, "매장영수증이 저장이 실패했습니다.", Toast.LENGTH_SHORT).show();
          throw new IOException("Failed to open output stream.");

        }
        Log.d(TAG, "Base64.decode(base64String, 0); : "+ base64String );
        // Decodes the stored Base64 string to the raw PNG bytes; the field must have been set by
        // checkImagePermission before this runs.
        byte[] pdfAsBytes =Base64.decode(base64String, Base64.DEFAULT);
        Log.d(TAG, "pdfAsBytes : " + Arrays.toString(pdfAsBytes));
        stream.write(pdfAsBytes);
        stream.flush();
        stream.close();

        // The data is dropped once written, so a later permission result cannot save the same
        // receipt again.
        base64String = null;

        // Clearing the values before the update ensures only IS_PENDING is changed on the row,
        // which makes the image visible in the gallery.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          contentValues.clear();
          contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
          resolver.update(uri, contentValues, null, null);
          Toast.makeText(this, "매장영수증이 저장되었습니다.", Toast.LENGTH_SHORT).show();
        } else {
          Toast.makeText(this, "매장영수증이 저장되었습니다.", Toast.LENGTH_SHORT).show();
        }

      } catch (Throwable th) {
        if (stream != null) {
          try {
            stream.close();
          } catch (Throwable th2) {
            th.addSuppressed(th2);
          }
        }

        throw th;
      }
      stream.close();

    } catch (IOException e) {
      Toast.makeText(this, "매장영수증이 저장이 실패했습니다.", Toast.LENGTH_SHORT).show();
      throw e;
    }
  }

  // pdf 다운로드
  public void downloadPdf (String base64String) throws IOException {
    Date currentDate = new Date();
    DateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
    DateFormat formatTime = new SimpleDateFormat("HH.mm.ss");
    String dateForm = formatDate.format(currentDate);
    String timeFrom = formatTime.format(currentDate);
    MimeTypeMap mime = MimeTypeMap.getSingleton();
    String extension = mime.getExtensionFromMimeType(fileMimeTypePdf);

    // The PDF is written straight to the shared Downloads folder, with the same date and time
    // naming as the image receipt and the extension MimeTypeMap gives for "application/pdf".
    File pdfFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/매장영수증_" + dateForm + "_" + timeFrom + "." + extension);
    byte[] pdfAsBytes = Base64.decode(base64String, Base64.DEFAULT);

    // If opening the file fails, the FileOutputStream constructor throws and the IOException goes
    // to the caller without a toast.
    FileOutputStream os = new FileOutputStream(pdfFile);
    try {
      os.write(pdfAsBytes);
      os.flush();
      os.close();
    } catch (Exception e) {
      Toast.makeText(mContext, "파일 다운로드에 실패했습니다.", Toast.LENGTH_SHORT).show();
      e.printStackTrace();
      return;
    } finally {
      os.close();
    }

    // 노티피케이션
    if (pdfFile.exists()) {
      Intent intentOpenPdf = new Intent();
      intentOpenPdf.setAction(android.content.Intent.ACTION_VIEW);

      // The notification opens the file through a FileProvider URI under the package name plus
      // ".provider", and FileProvider only builds such a URI for a path it is configured to serve.
      Uri uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider" , pdfFile);
      String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

      intentOpenPdf.setDataAndType(uri,type);
      intentOpenPdf.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // The intent is immutable and uses request code 1, and the notification also has id 1, so
      // each new receipt notification replaces the previous one.
      PendingIntent pi = PendingIntent.getActivity(mContext, 1, intentOpenPdf, PendingIntent.FLAG_IMMUTABLE);

      String CHANNEL_ID = mContext.getString(R.string.default_notification_channel_id);
      NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "name", NotificationManager.IMPORTANCE_LOW);
      Notification notification = new Notification.Builder(mContext, CHANNEL_ID)
              .setContentText("매장 영수증 다운로드가 완료됐습니다.")
              .setContentTitle("매장 영수증 다운로드 완료")
              .setContentIntent(pi)
              .setChannelId(CHANNEL_ID)
              .setSmallIcon(android.R.drawable.stat_sys_download_done)
              .build();


      // Creating a channel that already exists is harmless, so this runs on every download before
      // notify.
      if (mNotificationManager != null) {
        mNotificationManager.createNotificationChannel(notificationChannel);
        mNotificationManager.notify(1, notification);
      }


    }

    Toast.makeText(mContext, "매장 영수증 다운로드가 완료됐습니다.", Toast.LENGTH_SHORT).show();

  }

  /**
   * Registered as a field initializer so the launcher exists before the activity starts, which the
   * Activity Result API requires. An OK result delivers a one-element URI array; any other result
   * cancels through resetFileCallbacks.
   */
  public ActivityResultLauncher<Intent> sendInputFileToWeb= registerForActivityResult(
          new ActivityResultContracts.StartActivityForResult(),
          result -> {
            if (result.getResultCode() == RESULT_OK) {
              if (mFilePathCallback == null) {
                return;
              }
              // The element can be null when there is neither a data string nor a stored camera
              // path; that null URI is still delivered inside the array.
              Uri[] result_uris = new Uri[]{getResultUri(result.getData())};
              mFilePathCallback.onReceiveValue(result_uris);
              mFilePathCallback = null;
              return;
            } else {
              resetFileCallbacks();
            }
          }
  );

  @SuppressLint("QueryPermissionsNeeded")
  public void selectImage () {
    // Used on SDK 34 and above, where the picker library handles selection; cancel, error and a
    // null URI all answer the WebView callback with null.
    TedImagePicker.with(this)
            .cancelListener(() -> {
              resetFileCallbacks();
            })
            .errorListener(error -> {
              resetFileCallbacks();
            })
            .start(uri -> {
              // A selection that arrives after the callback was already answered or cleared is
              // ignored.
              if (uri != null) {
                if (mFilePathCallback == null) {
                  return;
                }
                mFilePathCallback.onReceiveValue(new Uri[]{uri});
                mFilePathCallback = null;
              } else {
                resetFileCallbacks();
              }
            });
  }


  private Uri getResultUri (Intent data){
    Uri result = null;
    // An ACTION_IMAGE_CAPTURE result usually carries no data URI because the photo went to
    // EXTRA_OUTPUT, so the stored camera path is used; a gallery pick returns its content URI in
    // the data string.
    if (data == null || TextUtils.isEmpty(data.getDataString())){
      if (mCameraPhotoPath != null) {
        result = Uri.parse(mCameraPhotoPath);
      }
    } else {
      result = Uri.parse(data.getDataString());
    }
    return result;
  }

  // 첨부파일 다운로드
  public void downloadQnaImage(String fileName, String qnaImageUrl) {
    try {
      File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
      // The name is joined to the Pictures folder and resolved; a name such as "../x" resolves
      // outside it and is rejected before any download is queued.
      if (!isInsideDirectory(picturesDir, new File(picturesDir, fileName + ".jpg"))) {
        throw new IllegalArgumentException("Invalid file name: " + fileName);
      }
      DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
      Uri imageUri = Uri.parse(qnaImageUrl);
      DownloadManager.Request request = new DownloadManager.Request(imageUri);

      // Set download options
      request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
              .setAllowedOverRoaming(false)
              .setTitle(fileName)
              .setMimeType(TYPE_IMAGE)
              .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
              .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, File.separator + fileName + ".jpg");
      downloadManager.enqueue(request);
      Toast.makeText(this, "Image download started.", Toast.LENGTH_SHORT).show();
    } catch (Exception e) {
      Toast.makeText(this, "Image download failed.", Toast.LENGTH_SHORT).show();
    }
  }

  private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
    // Appending the separator stops a sibling folder that shares the prefix, such as "Pictures2",
    // from counting as inside "Pictures".
    String basePath = baseDir.getCanonicalPath() + File.separator;
    return target.getCanonicalPath().startsWith(basePath);
  }

  // 바코드 스캔
  public void excuteBarcode (String callback){
    // The callback name is stored for onActivityResult, which calls it once the scan returns
    // content.
    barcodeCallback = callback;
    Log.d(TAG, "barcodeCallbakc: " + barcodeCallback);
    IntentIntegrator intentIntegrator = new IntentIntegrator(this);
    intentIntegrator.setOrientationLocked(false);
    intentIntegrator.setCaptureActivity(BarcodeActivity.class);
    intentIntegrator.initiateScan();
  }

  // 조회 디바이스 ID
  public void getDeviceId (String callback){
    // The token is read from shared preferences and sent as {"token": value}; the JavaScript call
    // is run on the UI thread because WebView methods must be called there.
    String token = CustomSharedPreference.getPreferenced(CustomSharedPreference.TOKEN_ID, null);
    JsonObject obj = new JsonObject();
    obj.addProperty("token", token);
    Log.d(TAG, "sending: " + obj.toString());
    runOnUiThread(() -> {
      Log.d(TAG, "getDeviceId: " + callback + obj.toString());
      // The JSON is placed inside single quotes without escaping, unlike the barcode result.
      mWebView.loadUrl("javascript:" + callback + "('" + obj.toString() + "')");
    });
  }

  // 세션 저장
  public void setSessionId(String sessionId) {
    CustomSharedPreference.setPreferenced(CustomSharedPreference.SESSION_ID, sessionId);
  }

  // 세션 조회
  public void getSessionId(String callback) {
    // Returns the session id stored by setSessionId as {"sessionId": value} to the named page
    // function, on the UI thread.
    String session = CustomSharedPreference.getPreferenced(CustomSharedPreference.SESSION_ID, null);
    JsonObject obj = new JsonObject();
    obj.addProperty("sessionId", session);
    runOnUiThread(() -> {
      mWebView.loadUrl("javascript:" + callback + "('" + obj.toString() + "')");
    });
  }

  // 외부 브라우져 실행
  public void externalBrowser (String url){
    Log.v(TAG, "====> : " + url);
    try {
      // Failures, such as no app being able to open the URL, are caught and the call simply does
      // nothing.
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (NullPointerException e) {
      e.printStackTrace();
    } catch (Exception ignored) {
    }
  }

  public void checkPermission () {
    // On SDK 34 and above, the camera plus at least one of the two image permissions is enough to
    // open the picker.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // sdk 34
      if (checkSelfPermission(READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(CAMERA) == PackageManager.PERMISSION_GRANTED) {
        selectImage();
      } else if ((checkSelfPermission(READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(READ_MEDIA_VISUAL_USER_SELECTED) != PackageManager.PERMISSION_GRANTED) || checkSelfPermission(CAMERA) != PackageManager.PERMISSION_GRANTED) {
        if (shouldShowRequestPermissionRationale(READ_MEDIA_IMAGES) || shouldShowRequestPermissionRationale(READ_MEDIA_VISUAL_USER_SELECTED)) {
          if (shouldShowRequestPermissionRationale(CAMERA)) {
            Toast.makeText(this, "이미지를 가져오기 위해서 카메라 및 저장소 접근 권한이 필요합니다.", Toast.LENGTH_SHORT).show();
          }
        }
        requestPermissions(new String[]{READ_MEDIA_IMAGES, READ_MEDIA_VISUAL_USER_SELECTED, CAMERA}, 5000);
      } else {
        selectImage();
      }
    } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
      // sdk 33
      if (checkSelfPermission(READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(CAMERA) != PackageManager.PERMISSION_GRANTED) {
        if (shouldShowRequestPermissionRationale(READ_MEDIA_IMAGES) || shouldShowRequestPermissionRationale(CAMERA)) {
          Toast.makeText(this, "이미지를 가져오기 위해서 카메라 및 저장소 접근 권한이 필요합니다.", Toast.LENGTH_SHORT).show();
        }
        requestPermissions(new String[]{READ_MEDIA_IMAGES, CAMERA}, 5000);
      } else {
        imageChooser();
      }
    } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
      // sdk 32 이하 버전
      if (checkSelfPermission(READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(CAMERA) != PackageManager.PERMISSION_GRANTED) {
        if (shouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(CAMERA)) {
          Toast.makeText(this, "이미지를 가져오기 위해서 카메라 및 저장소 접근 권한이 필요합니다.", Toast.LENGTH_SHORT).show();
        }
        requestPermissions(new String[]{READ_EXTERNAL_STORAGE, CAMERA}, 5000);
      } else {
        imageChooser();
      }
    }

  }

  // 퍼미션 요청
  public void checkImagePermission (String base64String) throws IOException {
    this.base64String = base64String;
    Log.d(TAG, "이미지다운로드 : "+this.base64String);

    // From Android 10 an app can add its own images through MediaStore without storage permission,
    // so the save runs at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      Log.d(TAG, "이미지다운로드 : 실행" );
      downloadImg();
    } else {
      // Below Android 10 only storage permission is requested, with code 4000;
      // onRequestPermissionsResult then saves using the stored base64String.
      if (checkSelfPermission(WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(CAMERA) != PackageManager.PERMISSION_GRANTED) {
        //퍼미션을 승인 안해서 토스트메세지가 발생
        if (shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE)) {
          Toast.makeText(this, "매장영수증을 저장하기 위해서 저장소 접근 권한이 필요합니다.", Toast.LENGTH_SHORT).show();
        }
        requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, 4000);
      } else {
        downloadImg();
      }
    }


  }

}
