/*
 * Tests the launch path from the splash screen to the main WebView. Each test builds an AppDriver,
 * with server settings given as key=value pairs, launches the app, then moves the app's clock
 * forward until a condition holds. The assertions read what the local ShopApiServer recorded
 * (requests, devices, push reads), the dialogs the app shows and the intents it started. Cases
 * cover splash image and duration, token registration, forced and recommended updates, network
 * failures, push taps, deep links, WebView setup and resuming a stopped splash.
 */
package kr.or.garrovik.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import java.util.Collections;

import kr.or.garrovik.shop.util.CustomSharedPreference;
import kr.or.garrovik.shop.web.OmJavaScriptInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {

    /**
     * A PNG from the app's resources, read by a path relative to the module directory. The server
     * is told to serve it as the splash image.
     */
    private static final String IMAGE = "src/main/res/drawable/barcode_border.png";
    /**
     * Set by each test. It stays null if a test fails before building a driver, and tearDown
     * checks for that.
     */
    private AppDriver app;
    /**
     * Holds the dialog that dialog() last returned, so the next call waits for a different one.
     */
    private AlertDialog shown;

    @After
    public void tearDown() {
        // A test that replaces app stops the earlier driver itself, so only the last driver is
        // stopped here.
        if (app != null) {
            app.stop();
        }
    }

    private Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private void reachMain() {
        // Accepts any loaded URL, including a javascript: callback. The 30000 is wall-clock time,
        // during which the app's clock moves 50 ms per step.
        app.runUntil(() -> app.current(MainActivity.class) != null && app.mainUrl() != null, 30000);
    }

    /** The next dialog that the app shows. */
    private AlertDialog dialog() {
        // getLatestAlertDialog keeps returning the last dialog shown, so comparing it with shown
        // is what tells a new dialog apart from the old one.
        app.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != shown, 30000);
        shown = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return shown;
    }

    /** Clicks the dialog's button that shows that text. */
    private void click(AlertDialog dialog, int text) {
        // Buttons are matched by their label rather than their position, so the helper works
        // whichever side a label is on. contentEquals compares the String with the button's
        // CharSequence text.
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            if (context().getString(text).contentEquals(dialog.getButton(which).getText())) {
                app.press(dialog, which);
                return;
            }
        }
        // Reached only when neither the positive nor the negative button shows the text.
        throw new AssertionError("no button " + context().getString(text));
    }

    private boolean startedView(String url) {
        return app.started.stream().anyMatch(i -> Intent.ACTION_VIEW.equals(i.getAction()) && Uri.parse(url).equals(i.getData()));
    }

    /** How long the splash stays between the splash answer and the version check, in ms of the app's clock. */
    private long splashWait() {
        // Once the splash request has been made, SplashActivity is up and its step handler can be
        // read.
        app.runUntil(() -> app.server.requests.contains("GET /api/splash"), 10000);
        // Reads SplashActivity's private step Handler. A pending message with what 0 is taken as
        // the splash wait.
        Handler steps = ReflectionHelpers.getField(app.current(SplashActivity.class), "mProcessHandler");
        app.runUntil(() -> steps.hasMessages(0), 10000);
        // uptimeMillis follows Robolectric's main looper clock, which AppDriver moves 50 ms per
        // step, so the result is app time, not wall time. For example, duration=2 gives about
        // 2000.
        long start = SystemClock.uptimeMillis();
        app.runUntil(() -> !steps.hasMessages(0), 20000);
        long waited = SystemClock.uptimeMillis() - start;
        // Waiting for the device request makes sure the wait really ended in the version check,
        // not in some other step.
        app.runUntil(() -> app.server.requests.contains("POST /api/device"), 10000);
        return waited;
    }

    private void assertWait(long seconds, long waited) {
        // Allows 100 ms either way, which is two of AppDriver's 50 ms steps. For example, seconds
        // 3 accepts any wait from 2900 to 3100.
        assertTrue("waited " + waited, Math.abs(seconds * 1000 - waited) <= 100);
    }

    @Test
    public void launchReachesTheMainPage() throws Exception {
        // With no settings, the server's default answers are expected to lead exactly to
        // MAIN_PAGE.
        app = new AppDriver().launch();
        app.runUntil(() -> AppDriver.MAIN_PAGE.equals(app.mainUrl()), 30000);
        assertNotNull(app.current(MainActivity.class));
    }

    @Test
    public void splashShowsTheServersImageForItsDuration() throws Exception {
        // duration=2 asks for two seconds. The image setting makes the server name an image, which
        // the app then fetches with GET /api/splash/image.
        app = new AppDriver("image=" + IMAGE, "duration=2").launch();
        assertWait(2, splashWait());
        assertTrue(app.server.requests.contains("GET /api/splash/image"));
        ImageView splash = app.current(SplashActivity.class).findViewById(R.id.splash_iv);
        // The drawable is set after the image arrives, so the test waits for it instead of
        // checking at once.
        app.runUntil(() -> splash.getDrawable() != null, 10000);
    }

    @Test
    public void splashFallsBackToTheBundledImageAndThreeSeconds() throws Exception {
        app = new AppDriver().launch();
        assertWait(3, splashWait());
        ImageView splash = app.current(SplashActivity.class).findViewById(R.id.splash_iv);
        app.runUntil(() -> splash.getDrawable() != null, 10000);
        // Stopped here before app is replaced, because tearDown stops only the last driver.
        app.stop();

        // an answer that can't be read: the bundled image and 3 seconds, though it names an image
        app = new AppDriver("image=" + IMAGE, "duration=\"soon\"").launch();
        // A quoted string cannot be read as a number of seconds. The test expects the whole answer
        // to be dropped, so the named image is never requested.
        assertWait(3, splashWait());
        assertFalse(app.server.requests.contains("GET /api/splash/image"));
    }

    @Test
    public void pushTokenIsStoredAndRegistered() throws Exception {
        app = new AppDriver().launch();
        reachMain();
        // Reads the token through the app's preference helper. The next assertions check that the
        // server recorded it under the device type ANDROID.
        String token = CustomSharedPreference.getPreferenced(CustomSharedPreference.TOKEN_ID, null);
        assertNotNull(token);
        assertEquals("ANDROID", app.server.devices.get(token));
        // Reads the same key straight from the named preference file, so the helper and the file
        // must agree on where the token is stored.
        assertEquals(token, context().getSharedPreferences(context().getString(R.string.preference_file_key),
                Context.MODE_PRIVATE).getString(CustomSharedPreference.TOKEN_ID, null));
        NotificationManager notifications = context().getSystemService(NotificationManager.class);
        // A notification channel with the default id must exist once the launch has reached the
        // main page.
        assertNotNull(notifications.getNotificationChannel(context().getString(R.string.default_notification_channel_id)));
    }

    @Test
    public void forcedUpdateOnlyOpensTheStore() throws Exception {
        // The installed version is 1.0.0, so 1.0.1 is newer, and Y marks the update as forced.
        app = new AppDriver("lastAppVer=1.0.1", "forcUploadYn=Y").launch();
        AlertDialog dialog = dialog();
        assertEquals(context().getString(R.string.text_must_update_app), shadowOf(dialog).getMessage().toString());
        // A forced update leaves only the confirm button visible, so the user cannot skip it.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        click(dialog, R.string.text_confirm);
        assertTrue(startedView("market://details?id=kr.or.garrovik.shop"));
        // After confirming, the splash has finished. Even 3 more seconds of app clock bring up no
        // MainActivity.
        assertNull(app.current(SplashActivity.class));
        app.runFor(3000);
        assertNull(app.current(MainActivity.class));
    }

    @Test
    public void recommendedUpdateOpensTheStoreOrGoesOn() throws Exception {
        // N turns the same newer version into a recommended update, which the user can decline.
        app = new AppDriver("lastAppVer=1.0.1", "forcUploadYn=N").launch();
        AlertDialog dialog = dialog();
        assertEquals(context().getString(R.string.text_update_app), shadowOf(dialog).getMessage().toString());
        // Cancelling the recommended update lets the launch go on to the main page.
        click(dialog, R.string.text_cancel);
        reachMain();
        // Stopped before app is replaced, because tearDown stops only the last driver.
        app.stop();

        // a two-part version against the installed 1.0.0
        app = new AppDriver("lastAppVer=1.1", "forcUploadYn=N").launch();
        // 1.1 must still compare as newer than 1.0.0, even though it has only two parts.
        click(dialog(), R.string.text_confirm);
        assertTrue(startedView("market://details?id=kr.or.garrovik.shop"));
        assertNull(app.current(SplashActivity.class));
    }

    @Test
    public void networkErrorsAskToTryAgain() throws Exception {
        ConnectivityManager connectivity = context().getSystemService(ConnectivityManager.class);
        // Keeps the shadow's connected network so it can be restored before the next case. A null
        // active network is what NetWorkUtil reads as offline.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app = new AppDriver().launch();
        AlertDialog dialog = dialog();
        assertEquals(context().getString(R.string.network_check), shadowOf(dialog).getMessage().toString());
        click(dialog, R.string.text_cancel);
        assertNull(app.current(SplashActivity.class));
        // The server saw no request at all, so the connectivity check runs before any call.
        assertTrue(app.server.requests.isEmpty());
        app.stop();
        // Restored before the next case, because the ConnectivityManager shadow is shared across
        // the whole test.
        shadowOf(connectivity).setActiveNetworkInfo(connected);

        // a failed call
        app = new AppDriver();
        // stop() shuts the server and clears shop.api.url, so the launch falls back to BASE_URL.
        // The test expects that call to fail and the retry dialog to appear.
        app.stop();
        app.launch();
        assertEquals(context().getString(R.string.network_check), shadowOf(dialog()).getMessage().toString());

        // an empty lastAppVer
        app = new AppDriver("lastAppVer=").launch();
        // An empty lastAppVer is answered with the same network_check dialog as a failed call.
        assertEquals(context().getString(R.string.network_check), shadowOf(dialog()).getMessage().toString());
        app.stop();

        // empty bodies (the server answers 404); confirm starts again from the splash request
        app = new AppDriver();
        // Points the app at a path where the server answers 404. The address is restored before
        // confirming, so the retry reaches the real endpoints.
        System.setProperty("shop.api.url", app.server.url() + "missing/");
        app.launch();
        dialog = dialog();
        System.setProperty("shop.api.url", app.server.url());
        click(dialog, R.string.text_confirm);
        reachMain();
        // Confirming starts over from the splash request, which this time succeeds.
        assertTrue(app.server.requests.contains("GET /api/splash"));
    }

    private Intent push(String url) {
        // The extras a tapped push notification carries to SplashActivity. The pushId P7 shows up
        // in the server's pushReads as P7/token.
        return new Intent(context(), SplashActivity.class).putExtra("pushUrl", url).putExtra("pushId", "P7");
    }

    @Test
    public void pushTapOpensItsPage() throws Exception {
        // Granted up front so the launch does not stop at a permission request. The next test
        // leaves it out on purpose.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app = new AppDriver().launch(push("https://shop.coopmarket.example/event.do"));
        app.runUntil(() -> "https://shop.coopmarket.example/event.do".equals(app.mainUrl()), 30000);
        String token = CustomSharedPreference.getPreferenced(CustomSharedPreference.TOKEN_ID, null);
        // The read report pairs the push id with the token stored during this launch.
        app.runUntil(() -> app.server.pushReads.contains("P7/" + token), 10000);
        app.stop();

        // A host that only begins with the shop's host, with .org appended, must be opened as an
        // outside ACTION_VIEW intent instead of in the WebView.
        app = new AppDriver().launch(push("https://shop.coopmarket.example.org/a"));
        app.runUntil(() -> startedView("https://shop.coopmarket.example.org/a"), 30000);
    }

    @Test
    public void pushTapAsksForTheNotificationPermission() throws Exception {
        app = new AppDriver().launch(push("https://shop.coopmarket.example/event.do"));
        reachMain();
        // Without the permission granted, MainActivity asks for it with request code 3000.
        assertEquals(3000, shadowOf(app.current(MainActivity.class)).getLastRequestedPermission().requestCode);
    }

    @Test
    public void deepLinkGoesThroughTheSplashToItsPage() throws Exception {
        // The page to open travels in the linkUrl query parameter, and the intent targets
        // MainActivity directly.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("hansalimapp://open?linkUrl=https://shop.coopmarket.example/goods.do"))
                .setClass(context(), MainActivity.class);
        app = new AppDriver().launch(link);
        app.runUntil(() -> "https://shop.coopmarket.example/goods.do".equals(app.mainUrl()), 30000);
        // Index 0 is the link itself, so SplashActivity at index 1 shows that MainActivity routed
        // the link through the splash first.
        assertTrue(app.started.get(1).getComponent().getClassName().endsWith("SplashActivity"));
        app.stop();

        // Reuses the same intent with a non-shop host, which should end in an outside view intent.
        link.setData(Uri.parse("hansalimapp://open?linkUrl=https://shop.coopmarket.example.org/b"));
        app = new AppDriver().launch(link);
        app.runUntil(() -> startedView("https://shop.coopmarket.example.org/b"), 30000);
    }

    @Test
    public void mainScreenSetsUpTheWebView() throws Exception {
        app = new AppDriver().launch();
        app.runUntil(() -> AppDriver.MAIN_PAGE.equals(app.mainUrl()), 30000);
        WebView web = app.current(MainActivity.class).findViewById(R.id.main_wv);
        WebSettings settings = web.getSettings();
        // The user agent gains the garrovikApp suffix, JavaScript is on, and the bridge is exposed
        // to pages under the name garrovik.
        assertTrue(settings.getUserAgentString().endsWith(" garrovikApp"));
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(shadowOf(web).getJavascriptInterface("garrovik") instanceof OmJavaScriptInterface);
        String token = CustomSharedPreference.getPreferenced(CustomSharedPreference.TOKEN_ID, null);
        // MainActivity logs each callback under its class name as a tag. The logged JSON must
        // carry the stored token.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.equals("getDeviceId: callback{\"token\":\"" + token + "\"}")));
    }

    @Test
    public void stopAndResumeRunsTheLastStepAgain() throws Exception {
        app = new AppDriver("duration=2").launch();
        // Lets 500 ms pass after the splash request, so the splash is waiting in its step when it
        // gets stopped.
        app.runUntil(() -> app.server.requests.contains("GET /api/splash"), 10000).runFor(500);
        ActivityController<SplashActivity> splash = controllerOf(SplashActivity.class);
        // Pausing and stopping the splash halts its steps: four more seconds produce no device
        // request.
        splash.pause().stop();
        app.runFor(4000);
        assertFalse(app.server.requests.contains("POST /api/device"));
        splash.restart().resume();
        reachMain();
        // Resuming repeats the splash request, so GET /api/splash appears exactly twice before the
        // main page is reached.
        assertEquals(2, Collections.frequency(app.server.requests, "GET /api/splash"));
    }

    @SuppressWarnings("unchecked")
    private <T extends android.app.Activity> ActivityController<T> controllerOf(Class<T> type) {
        // Returns the first controller whose activity matches, which is the oldest one, unlike
        // AppDriver.current, which returns the newest unfinished one. get() throws
        // NoSuchElementException when no controller matches.
        return (ActivityController<T>) app.controllers.stream().filter(c -> type.isInstance(c.get())).findFirst().get();
    }
}
