/*
 * Tests what the main screen does once the launch has loaded MAIN_PAGE: the JavaScript bridge,
 * saving receipts and images, barcode scanning, file choosing, links to other apps, the
 * certificate app round trip, popups, JS dialogs and the back button. Before each test, reachMain
 * keeps the MainActivity, its WebView and the bridge. Tests call the WebView's clients and the
 * bridge directly, as the engine or a page would. They count started intents through seen, and
 * register resolvable activities and installed packages with the shadow package manager.
 */
package kr.or.garrovik.shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.LongStream;

import kr.or.garrovik.shop.util.CustomSharedPreference;
import kr.or.garrovik.shop.web.OmJavaScriptInterface;
import kr.or.garrovik.shop.web.OmWebChromeClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private AppDriver app;
    private MainActivity main;
    private WebView web;
    private OmJavaScriptInterface bridge;
    /** How many of the app's started intents a test has looked at. */
    private int seen;
    /**
     * Collects what the file chooser callbacks deliver, in order: the string "null" for a null
     * array, otherwise the first Uri.
     */
    private final List<Object> fileAnswers = new ArrayList<>();

    @Before
    public void reachMain() throws Exception {
        // Granted before launch so that no permission request gets in the way of reaching the main
        // page.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app = new AppDriver().launch();
        app.runUntil(() -> AppDriver.MAIN_PAGE.equals(app.mainUrl()), 30000);
        main = app.current(MainActivity.class);
        web = main.findViewById(R.id.main_wv);
        // Fetches the object that pages reach under the name garrovik, so tests can call its
        // methods on the test thread without a page.
        bridge = (OmJavaScriptInterface) shadowOf(web).getJavascriptInterface("garrovik");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private String lastUrl() {
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The one activity the app started since the last call; fails if it started none or more. */
    private Intent startedOnce() {
        // Runs 100 ms of app clock first so that the started intents get collected. For example,
        // with seen 5 and size 6 the check passes, index 5 is returned and seen becomes 6.
        app.runFor(100);
        assertEquals(1, app.started.size() - seen);
        seen = app.started.size();
        return app.started.get(seen - 1);
    }

    private void assertStartedView(String url) {
        Intent intent = startedOnce();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /** An activity of another app that the package manager resolves. */
    private ResolveInfo activity(String packageName, String name) {
        // Sets packageName on the activity and on its applicationInfo; the shadow package manager
        // resolves intents to this entry.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = name;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        return info;
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Installs the package in the shadow package manager, so lookups by that name now find it.
        shadowOf(main.getPackageManager()).installPackage(info);
    }

    @Test
    public void bridgeCallsReachTheApp() {
        // Counts only the intents started from here on.
        seen = app.started.size();
        bridge.showToast("{}");
        assertEquals("show Toast", ShadowToast.getTextOfLatestToast());
        // setSessionId stores the value it finds under callbackFunc, here S-1, and getSessionId
        // returns that value as JSON to onSession inside a javascript: URL.
        bridge.setSessionId("{\"callbackFunc\":\"S-1\"}");
        bridge.getSessionId("{\"callbackFunc\":\"onSession\"}");
        assertEquals("javascript:onSession('{\"sessionId\":\"S-1\"}')", lastUrl());
        bridge.getDeviceId("{\"callbackFunc\":\"onToken\"}");
        String token = CustomSharedPreference.getPreferenced(CustomSharedPreference.TOKEN_ID, null);
        assertEquals("javascript:onToken('{\"token\":\"" + token + "\"}')", lastUrl());
        // An external link must leave the app as a single ACTION_VIEW intent.
        bridge.externalBrowser("{\"url\":\"https://news.example.org/c\"}");
        assertStartedView("https://news.example.org/c");
        bridge.closeView();
        assertTrue(main.isFinishing());
    }

    @Test
    public void receiptsAndImagesAreSaved() throws Exception {
        // The public Downloads and Pictures folders must exist. AppDriver placed external storage
        // so that both resolve under it.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // A string: prefixed data URL carrying a base64 PDF. The saved file must hold exactly the
        // decoded bytes.
        byte[] pdf = "%PDF-1.4 receipt".getBytes(StandardCharsets.US_ASCII);
        bridge.getBase64FromBlobData("string:data:application/pdf;filename=generated.pdf;base64,"
                + Base64.encodeToString(pdf, Base64.NO_WRAP));
        File[] saved = downloads.listFiles();
        // Exactly one file appears in Downloads; its name is not checked.
        assertEquals(1, saved.length);
        assertArrayEquals(pdf, Files.readAllBytes(saved[0].toPath()));
        // Notification id 1 opens the saved file through the app's FileProvider authority.
        Notification done = shadowOf(main.getSystemService(NotificationManager.class)).getNotification(1);
        Uri opens = shadowOf(done.contentIntent).getSavedIntent().getData();
        assertEquals("kr.or.garrovik.shop.provider", opens.getAuthority());
        assertEquals("매장 영수증 다운로드가 완료됐습니다.", ShadowToast.getTextOfLatestToast());

        // A PNG data URL goes to MediaStore rather than to a file. The first insert targets
        // external images, with a display name ending in .png.
        bridge.getBase64FromImgBlobData("string:data:image/png;base64,iVBORw0KGgo=");
        ShadowContentResolver.InsertStatement insert = shadowOf(main.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertTrue(insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith(".png"));
        assertEquals("매장영수증이 저장되었습니다.", ShadowToast.getTextOfLatestToast());

        DownloadManager downloadManager = main.getSystemService(DownloadManager.class);
        bridge.downloadImageNew("12", "qna12");
        // The id the download manager assigned is not known, so ids 0 to 999 are probed for the
        // first request found.
        DownloadManager.Request request = LongStream.range(0, 1000).mapToObj(shadowOf(downloadManager)::getRequest)
                .filter(Objects::nonNull).findFirst().get();
        // The id is appended to shopping/is/qna/ on the shop host, and the file is saved in
        // Pictures as the name plus .jpg, here qna12.jpg.
        assertEquals(Uri.parse("https://shop.coopmarket.example/shopping/is/qna/12"), shadowOf(request).getUri());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "qna12.jpg"),
                new File(shadowOf(request).getDestination().getPath()));
        // A name with ../ is refused with a toast. The request count staying at 1 shows that
        // nothing was queued for it.
        bridge.downloadImageNew("13", "../qna13");
        assertEquals("Image download failed.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(downloadManager).getRequestCount());
    }

    @Test
    public void barcodeScanAnswersThePage() {
        bridge.excuteBarcode("{\"callbackFunc\":\"onScan\"}");
        // The extra 500 ms lets the scanner lay out, so the view heights read below are set.
        app.runUntil(() -> app.current(BarcodeActivity.class) != null, 10000).runFor(500);
        BarcodeActivity scanner = app.current(BarcodeActivity.class);
        DecoratedBarcodeView view = scanner.findViewById(R.id.zxing_barcode_scanner);
        // decodeMode is private in the barcode view, so it is read by reflection and compared by
        // its name.
        Object decodeMode = ReflectionHelpers.getField(view.getBarcodeView(), "decodeMode");
        assertEquals("SINGLE", decodeMode.toString());
        // The two borders sit symmetrically around the middle of barcode_ll, 125 dp above and
        // below. For example, a height of 1000, an image of 20 and an offset of 250 give top
        // margins of 240 and 740.
        int middle = scanner.findViewById(R.id.barcode_ll).getHeight() / 2;
        ImageView up = scanner.findViewById(R.id.barcode_border_up);
        ImageView down = scanner.findViewById(R.id.barcode_border_down);
        int offset = BarcodeActivity.convertDpToPixel(125f, scanner);
        assertEquals(middle - up.getHeight() / 2 - offset, ((RelativeLayout.LayoutParams) up.getLayoutParams()).topMargin);
        assertEquals(middle - down.getHeight() / 2 + offset, ((RelativeLayout.LayoutParams) down.getLayoutParams()).topMargin);
        // The back button finishes the scanner without sending a result; the result is then
        // delivered by hand.
        scanner.findViewById(R.id.backBtn).performClick();
        assertTrue(scanner.isFinishing());

        Intent scan = app.started.stream().filter(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(BarcodeActivity.class.getName())).findFirst().get();
        // The scan result is delivered to MainActivity against the original scan intent, so its
        // request code matches.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "Kim's 50%"));
        // In the JSON, the apostrophe is escaped as \' and % becomes %25, so Kim's 50% arrives as
        // Kim\'s 50%25.
        assertEquals("javascript:onScan('{\"data\":\"Kim\\'s 50%25\"}')", lastUrl());
    }

    private void chooseFile() {
        ValueCallback<Uri[]> callback = uris -> fileAnswers.add(uris == null ? "null" : uris[0]);
        // Calls the chrome client's file chooser as the WebView would for a file input, with null
        // chooser params.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
    }

    @Test
    public void fileInputAsksForPermissionsThenPicks() {
        // The permissions the chooser is expected to request, in this order.
        String[] permissions = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED, Manifest.permission.CAMERA};
        chooseFile();
        assertArrayEquals(permissions, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // Request code 5000 with every permission denied (-1) answers the page's callback with
        // null.
        main.onRequestPermissionsResult(5000, permissions, new int[]{-1, -1, -1});
        assertEquals(Collections.singletonList("null"), fileAnswers);

        // Once the permissions are granted, the image picker opens instead of a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        for (int resultCode : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            chooseFile();
            app.runUntil(() -> app.current(gun0912.tedimagepicker.TedImagePickerActivity.class) != null, 10000);
            // The picker is finished by hand and its result is delivered to the ProxyActivity that
            // launched it. The newest picker intent is used, because each pass starts a new one.
            app.current(gun0912.tedimagepicker.TedImagePickerActivity.class).finish();
            Activity proxy = app.current(com.gun0912.tedonactivityresult.ProxyActivity.class);
            Intent pick = app.started.stream().filter(i -> i.getComponent() != null && i.getComponent().getClassName()
                    .equals(gun0912.tedimagepicker.TedImagePickerActivity.class.getName())).reduce((a, b) -> b).get();
            shadowOf(proxy).receiveResult(pick, resultCode, new Intent().putExtra("EXTRA_SELECTED_URI", picked));
            app.runFor(200);
        }
        // RESULT_OK yields the picked Uri and RESULT_CANCELED yields null, after the earlier
        // denied request's null.
        assertEquals(List.of("null", picked, "null"), fileAnswers);

        // the camera and gallery chooser, as SDK 33 and below open it; the camera writes through the app's provider
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                activity("com.example.camera", "com.example.camera.Capture"));
        // The callback is set directly on the activity's field, because imageChooser is called
        // without going through onShowFileChooser.
        main.mFilePathCallback = uris -> fileAnswers.add(uris[0]);
        main.imageChooser();
        app.runFor(100);
        Intent chooser = app.started.get(app.started.size() - 1);
        // The capture intent is offered as an initial intent of the chooser, and its output Uri
        // goes through the app's provider.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("kr.or.garrovik.shop.provider", output.getAuthority());
        // The chooser's result data Uri is handed on to the callback unchanged.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, fileAnswers.get(fileAnswers.size() - 1));
    }

    private WebResourceRequest request(String url) {
        // A minimal main-frame GET request with a user gesture and no headers, which is enough for
        // shouldOverrideUrlLoading.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private boolean open(String url) {
        // Calls the WebView client as the engine would for a navigation. True means the app took
        // the URL over.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url));
    }

    @Test
    public void linksGoToTheirApps() {
        seen = app.started.size();
        // tel: becomes ACTION_DIAL and mailto: becomes ACTION_SENDTO. market: and a PDF link both
        // leave as ACTION_VIEW intents.
        open("tel:0212345678");
        assertEquals(Intent.ACTION_DIAL, startedOnce().getAction());
        open("mailto:help@coopmarket.example");
        assertEquals(Intent.ACTION_SENDTO, startedOnce().getAction());
        open("market://details?id=com.example.pay");
        assertStartedView("market://details?id=com.example.pay");
        open("https://shop.coopmarket.example/r/receipt.pdf");
        assertStartedView("https://shop.coopmarket.example/r/receipt.pdf");

        open("intent://pay#Intent;scheme=kpay;package=com.example.pay;end");
        assertStartedView("market://details?id=com.example.pay");
        open("intent://pay#Intent;scheme=kpay;end");
        assertStartedView("kpay://pay");
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.pay"), activity("com.example.pay", "com.example.pay.Main"));
        // Once the package has a launcher activity, the scheme URL is opened instead of the store.
        open("intent://pay#Intent;scheme=kpay;package=com.example.pay;end");
        assertStartedView("kpay://pay");

        open("ispmobile://TID=1");
        // Without the ISP app installed, ispmobile: opens the address in request_format_isp_link.
        // After installing the app, the URL itself is opened.
        assertStartedView(main.getString(R.string.request_format_isp_link));
        install("kvp.jjy.MispAndroid320");
        open("ispmobile://TID=1");
        assertStartedView("ispmobile://TID=1");

        assertTrue(open("kakaopay://pay?id=3"));
        assertStartedView("kakaopay://pay?id=3");
        assertTrue(open("kb-acp://pay?srCode=77"));
        assertStartedView("kb-acp://pay?srCode=77&kb-acp://");

        // A shop page returns false and starts nothing, so the WebView loads it itself.
        assertFalse(open("https://shop.coopmarket.example/goods.do"));
        app.runFor(100);
        assertEquals(seen, app.started.size());

        // the app is there, but nothing of it takes the link
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric throws when no activity takes the intent. The app
        // is expected to catch this and return false.
        assertFalse(open("intent://pay#Intent;scheme=kpay;package=com.example.pay;end"));
    }

    /**
     * A certificate app link with requestCode 8, rtnParam onCert, and a URL-encoded retURL for
     * sending the result back.
     */
    private static final String CERT = "fendetra://com.fendetra.android?requestCode=8&rtnParam=onCert"
            + "&retURL=https%3A%2F%2Fshop.coopmarket.example%2Fcert%2Fret.do";

    private Intent certResult() {
        // The extras the certificate app returns: rtnParam as a String array, sidCheck 0 and
        // result OK1.
        return new Intent().putExtra("rtnParam", new String[]{"onCert"}).putExtra("sidCheck", "0").putExtra("result", "OK1");
    }

    @Test
    public void certificateAppRoundTrip() throws Exception {
        // A result for request code 8 that arrives before any link was opened goes to the onCert
        // JavaScript callback.
        main.onActivityResult(8, Activity.RESULT_OK, certResult());
        assertEquals("javascript:onCert('true', 'OK1')", lastUrl());

        // With the app not installed, the link is still taken, and its package's market page is
        // started for result.
        assertTrue(open(CERT));
        assertEquals("market://details?id=com.fendetra.android", shadowOf(main).getNextStartedActivityForResult().intent.getDataString());

        install("com.fendetra.android");
        assertTrue(open(CERT));
        // With the app installed, requestCode arrives as an int extra and rtnParam as a String
        // array.
        Intent cert = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(8, cert.getIntExtra("requestCode", 0));
        assertArrayEquals(new String[]{"onCert"}, cert.getStringArrayExtra("rtnParam"));
        shadowOf(main).receiveResult(cert, Activity.RESULT_OK, certResult());
        // The result comes back by loading retURL, with result and rtnParam added as query
        // parameters.
        Uri back = Uri.parse(lastUrl());
        assertEquals("https://shop.coopmarket.example/cert/ret.do", back.buildUpon().clearQuery().build().toString());
        assertEquals("OK1", back.getQueryParameter("result"));
        assertEquals("onCert", back.getQueryParameter("rtnParam"));

        // several rtnParam values, and a character that java.net.URI refuses
        assertTrue(open(CERT + "&rtnParam=two&item=A|B"));
        // Repeated rtnParam values are gathered into one array, and item keeps the | character as
        // given.
        Intent both = shadowOf(main).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[]{"onCert", "two"}, both.getStringArrayExtra("rtnParam"));
        assertEquals("A|B", both.getStringExtra("item"));

        // with a procURL, the result is posted there first
        List<String> posted = new ArrayList<>();
        // A local server on a free port records each request's method and query. It is stopped in
        // finally, even if delivering the result throws.
        HttpServer proc = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        proc.createContext("/proc", exchange -> {
            posted.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        proc.start();
        try {
            open(CERT + "&procURL=http%3A%2F%2Flocalhost%3A" + proc.getAddress().getPort() + "%2Fproc");
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, certResult());
        } finally {
            proc.stop(0);
        }
        // Exactly one POST carries the result in its query string, and after it retURL loads with
        // no query added.
        assertEquals(1, posted.size());
        assertTrue(posted.get(0), posted.get(0).startsWith("POST ") && posted.get(0).contains("result=OK1"));
        assertEquals("https://shop.coopmarket.example/cert/ret.do", lastUrl());
    }

    /** Opens a shop-site link in a new window, as window.open does; the popup WebView, handed to the opener. */
    private WebView openPopup(OmWebChromeClient chrome) {
        // The hit test result supplies the link: an anchor pointing to pop.do.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE,
                "https://shop.coopmarket.example/pop.do"));
        WebView.WebViewTransport transport = web.new WebViewTransport();
        // onCreateWindow adds a popup WebView as the frame's second child and hands it back
        // through the transport in the message.
        assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView popup = (WebView) ((FrameLayout) main.findViewById(R.id.webview_frame)).getChildAt(1);
        assertSame(popup, transport.getWebView());
        return popup;
    }

    @Test
    public void popupsAndDialogs() {
        OmWebChromeClient chrome = (OmWebChromeClient) shadowOf(web).getWebChromeClient();
        FrameLayout frame = main.findViewById(R.id.webview_frame);
        WebView popup = openPopup(chrome);
        assertEquals("https://shop.coopmarket.example/pop.do", shadowOf(popup).getLastLoadedUrl());
        WebViewClient popupClient = shadowOf(popup).getWebViewClient();
        seen = app.started.size();
        // Pages on the shop host, and the cert.example.org address, stay in the popup and start
        // nothing.
        popupClient.onPageStarted(popup, "https://shop.coopmarket.example/pop2.do", null);
        popupClient.onPageStarted(popup, "https://cert.example.org/check", null);
        app.runFor(100);
        assertEquals(seen, app.started.size());
        // Any other host opens as an outside ACTION_VIEW intent, and the popup closes itself with
        // window.close().
        popupClient.onPageStarted(popup, "https://news.example.org/d", null);
        assertStartedView("https://news.example.org/d");
        assertEquals("javascript:window.close();", shadowOf(popup).getLastLoadedUrl());
        // onCloseWindow removes the popup, leaves only the main WebView in the frame and clears
        // isPopUpOpen.
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertEquals(1, frame.getChildCount());
        assertFalse(chrome.isPopUpOpen);

        List<Boolean> confirmed = new ArrayList<>();
        JsResult.ResultReceiver receiver = result -> confirmed.add(result.getResult());
        // The three true results come from the empty alert, the pressed alert and the accepted
        // confirm. The declined confirm is recorded only as cancelled.
        chrome.onJsAlert(web, AppDriver.MAIN_PAGE, "", new JsResult(receiver));
        chrome.onJsAlert(web, AppDriver.MAIN_PAGE, "hello", new JsResult(receiver));
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // An alert offers only a positive button.
        assertEquals(View.GONE, alert.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        app.press(alert, AlertDialog.BUTTON_POSITIVE);
        JsResult declined = new JsResult(receiver);
        chrome.onJsConfirm(web, AppDriver.MAIN_PAGE, "sure?", declined);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A confirm's negative button shows text_no, and pressing it cancels the JsResult.
        assertEquals(main.getString(R.string.text_no), confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        app.press(confirm, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shadowOf(declined).wasCancelled());
        chrome.onJsConfirm(web, AppDriver.MAIN_PAGE, "sure?", new JsResult(receiver));
        app.press((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(true, true, true), confirmed);
    }

    @Test
    public void backLeavesFromTheMainPageOnlyOnASecondPress() {
        // On the main page, the first back press only shows a toast, and the second one finishes
        // the activity.
        main.onBackPressed();
        assertEquals("한번 더 누르면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backElsewhereClosesAPopupThenGoesBackThenHome() {
        // Loads another page first, so that back is not handled as it is on the main page.
        web.loadUrl("https://shop.coopmarket.example/goods.do");
        OmWebChromeClient chrome = (OmWebChromeClient) shadowOf(web).getWebChromeClient();
        WebView popup = openPopup(chrome);
        // An open popup is closed first, through window.close(), before any history step.
        main.onBackPressed();
        assertEquals("javascript:window.close();", shadowOf(popup).getLastLoadedUrl());
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);

        shadowOf(web).setCanGoBack(true);
        // When the WebView can go back, back goes back one step. Otherwise it loads MAIN_PAGE and
        // keeps the activity open.
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        main.onBackPressed();
        assertEquals(AppDriver.MAIN_PAGE, lastUrl());
        assertFalse(main.isFinishing());
    }
}
