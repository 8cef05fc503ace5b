package kr.or.garrovik.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {

    private AppDriver app;

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void launchReachesTheMainPage() throws Exception {
        app = new AppDriver().launch();
        app.runUntil(() -> AppDriver.MAIN_PAGE.equals(app.mainUrl()), 30000);
        assertNotNull(app.current(MainActivity.class));
        assertEquals(1, app.server.devices.size());
    }
}
