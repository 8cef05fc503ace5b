package kr.or.garrovik.shop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import shopapi.ShopApiServer;

/**
 * Starts the app under Robolectric from its launcher activity against the server that the
 * shop.api.url setting names, logging to the console until MainActivity loads the main page.
 * Not a test: scripts/start.sh runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        AppDriver app = new AppDriver((ShopApiServer) null).launch();
        app.runUntil(() -> AppDriver.MAIN_PAGE.equals(app.mainUrl()), 60000);
        System.out.println("MainActivity loaded " + app.mainUrl());
    }
}
