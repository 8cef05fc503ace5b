package kr.or.garrovik.shop;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import shopapi.ShopApiServer;

/**
 * Starts the app under Robolectric against the server that the shop.api.url setting names, logging
 * to the console until MainActivity loads a page, the app opens another app, or a dialog waits for
 * the user. From the launcher activity; launch.link starts it by a deep link instead, and
 * launch.pushUrl with launch.pushId as a tapped push. Not a test: scripts/start.sh runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        AppDriver app = new AppDriver((ShopApiServer) null);
        String link = System.getProperty("launch.link");
        String pushUrl = System.getProperty("launch.pushUrl");
        if (link != null) {
            app.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        } else if (pushUrl != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            app.launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                    .putExtra("pushUrl", pushUrl).putExtra("pushId", System.getProperty("launch.pushId", "1")));
        } else {
            app.launch();
        }
        app.runUntil(() -> (app.mainUrl() != null && !app.mainUrl().startsWith("javascript:"))
                || app.started.stream().anyMatch(AppLauncher::outside)
                || ShadowAlertDialog.getLatestAlertDialog() != null, 60000).runFor(200);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("The app asks: " + shadowOf(dialog).getMessage() + " " + label(dialog, AlertDialog.BUTTON_POSITIVE)
                    + label(dialog, AlertDialog.BUTTON_NEGATIVE));
        }
        app.started.stream().filter(AppLauncher::outside).forEach(i -> System.out.println("The app opens " + i));
        System.out.println("MainActivity loaded " + app.mainUrl());
    }

    /** An intent for another app (not this app's screens, nor a permission request). */
    private static boolean outside(Intent intent) {
        return intent.getComponent() == null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction());
    }

    private static String label(AlertDialog dialog, int which) {
        Button button = dialog.getButton(which);
        return button.getVisibility() == Button.VISIBLE ? "[" + button.getText() + "]" : "";
    }
}
