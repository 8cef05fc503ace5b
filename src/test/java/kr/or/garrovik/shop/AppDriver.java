package kr.or.garrovik.shop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import kr.or.garrovik.shop.util.CustomSharedPreference;

import shopapi.ShopApiServer;

/**
 * Runs the app under Robolectric as Android would: the shop's API stand-in on this machine, the
 * manifest's providers created, each started activity brought up and each finished one taken down.
 */
public class AppDriver {

    public static final String MAIN_PAGE = "https://shop.coopmarket.example/shopping/spMain.do";

    public final ShopApiServer server;
    /** Every intent the app started, in order. */
    public final List<Intent> started = new ArrayList<>();
    public final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    /** With a stand-in server of its own, each setting as key=value. */
    public AppDriver(String... settings) throws Exception {
        this(new ShopApiServer(ShopApiServer.settings(settings)));
    }

    /** With a server of its own, or with none: then the shop.api.url setting names the server. */
    public AppDriver(ShopApiServer server) throws Exception {
        this.server = server;
        if (server != null) {
            System.setProperty("shop.api.url", server.url());
        }
        // as on a device: the public folders lie in the external storage, and the providers start
        // with the process (FileProvider keeps its paths, and the app its preferences, for the process)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ReflectionHelpers.setStaticField(CustomSharedPreference.class, "pref", null);
        Application application = RuntimeEnvironment.getApplication();
        for (ProviderInfo info : application.getPackageManager().getPackageInfo(application.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            ContentProvider provider = (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance();
            provider.attachInfo(application, info);
        }
    }

    /** Starts the launcher activity, as the home screen does. */
    public AppDriver launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        return launch(intent);
    }

    public AppDriver launch(Intent intent) {
        bringUp(intent);
        return this;
    }

    /** Lets the app run (its clock, its network calls, the activities it starts) until the condition holds. */
    public AppDriver runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in " + timeoutMillis + " ms; started: " + started);
            }
            step();
        }
        return this;
    }

    /** Lets the app run for a while of its own clock. */
    public AppDriver runFor(long millis) {
        for (long ran = 0; ran < millis; ran += 50) {
            step();
        }
        return this;
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            bringUp(next);
        }
        for (ActivityController<? extends Activity> controller : controllers) {
            Activity activity = controller.get();
            if (activity.isFinishing() && !activity.isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private void bringUp(Intent intent) {
        started.add(intent);
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            controllers.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses a dialog's button and lets the app handle it. */
    public void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        runFor(100);
    }

    /** The newest activity of that type that is still up, or null. */
    public <T extends Activity> T current(Class<T> type) {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            Activity activity = controllers.get(i).get();
            if (type.isInstance(activity) && !activity.isFinishing()) {
                return type.cast(activity);
            }
        }
        return null;
    }

    /** The address the main WebView last loaded, or null before MainActivity is up. */
    public String mainUrl() {
        MainActivity main = current(MainActivity.class);
        return main == null ? null : shadowOf((WebView) main.findViewById(R.id.main_wv)).getLastLoadedUrl();
    }

    public void stop() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty("shop.api.url");
    }
}
