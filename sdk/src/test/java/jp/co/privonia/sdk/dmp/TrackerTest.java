package jp.co.privonia.sdk.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import jp.co.privonia.sdk.TestSupport;
import jp.co.privonia.sdk.messaging.MaNotificationListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each of PrivoniaTracker's jobs as a host app meets it, with the back-end stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest extends TrackerHost {

    @Test
    public void aFirstRunSendsTheInstallEventOnceAndLaterRunsSendAtOnce() throws Exception {
        PrivoniaTracker.initialize(app, "d1");
        TestSupport.await(() -> events("d1", "install").size() == 1 && new PayloadStore(app).getRowIds().isEmpty());
        long installTime = TrackerCore.getPrefs().getInstallTime();
        assertEquals(String.valueOf(installTime / 1000), events("d1", "install").get(0).get("time"));

        TestSupport.newProcess();
        PrivoniaTracker.initialize(app, "d1");
        PrivoniaTracker.pushEvent("later");
        TestSupport.await(() -> events("d1", "event").size() == 1);
        assertEquals(1, events("d1", "install").size());
        assertEquals(installTime, TrackerCore.getPrefs().getInstallTime());
    }

    @Test
    public void settingsMayComeBeforeOrAfterInitialize() throws Exception {
        PrivoniaTracker.initialize(app, "d2");
        TestSupport.newProcess();
        PrivoniaTracker.setLocationAfterCVTracking("https://app.example/after");
        PrivoniaTracker.initialize(app, "d2", new PrivoniaTracker.Configuration());
        PrivoniaTracker.setLocationAfterCVTracking(null);
        PrivoniaTracker.setInstalledAppsCollectionEnabled(true);
        assertEquals("https://app.example/after", TrackerCore.getConfiguration().getLocationAfterCVTracking());
        assertTrue(TrackerCore.getConfiguration().isInstalledAppsCollectionEnabled());
    }

    @Test
    public void eventsArePostedWithTheDeviceFieldsOldestFirst() throws Exception {
        Robolectric.buildService(MaNotificationListenerService.class).create().get().onNewToken("token-d3");
        PrivoniaTracker.initialize(app, "d3");
        PrivoniaTracker.pushEvent("first", Collections.singletonMap("plan", "pro & more"));
        PrivoniaTracker.pushEvent("second");
        TestSupport.await(() -> events("d3", "event").size() == 2);

        Map<String, String> first = events("d3", "event").get(0);
        assertEquals("first", first.get("event"));
        assertEquals("{\"plan\":\"pro & more\"}", first.get("attributes"));
        assertEquals("android", first.get("os"));
        assertEquals("1.2.1", first.get("sdk-version"));
        assertEquals("jp.co.privonia.sdk", first.get("app-id"));
        assertEquals("token-d3", first.get("device-token"));
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), first.get("target"));
        assertEquals("0", first.get("lat"));
        assertEquals("second", events("d3", "event").get(1).get("event"));
        assertFalse(events("d3", "event").get(1).containsKey("attributes"));
        assertEquals("install", backend.events("d3").get(0).get("type"));
    }

    @Test
    public void aPurchaseIsPostedWithItsProductPriceAndCurrency() throws Exception {
        PrivoniaTracker.initialize(app, "d4");
        Intent purchase = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"purchaseState\":\"0\",\"productId\":\"gem_pack\"}");
        Bundle details = new Bundle();
        details.putStringArrayList("DETAILS_LIST", new ArrayList<>(Collections.singletonList(
                "{\"price\":\"¥1,200\",\"price_currency_code\":\"JPY\"}")));
        PrivoniaTracker.pushPurchase(purchase, details);
        TestSupport.await(() -> events("d4", "purchase").size() == 1);
        Map<String, String> event = events("d4", "purchase").get(0);
        assertEquals("gem_pack", event.get("product-id"));
        assertEquals("1200", event.get("product-price"));
        assertEquals("JPY", event.get("product-currency"));
        // A comma before the cents is the decimal separator; the dot groups thousands.
        details.putStringArrayList("DETAILS_LIST", new ArrayList<>(Collections.singletonList(
                "{\"price\":\"1.234,50 €\",\"price_currency_code\":\"EUR\"}")));
        PrivoniaTracker.pushPurchase(purchase, details);
        TestSupport.await(() -> events("d4", "purchase").size() == 2);
        assertEquals("1234.50", events("d4", "purchase").get(1).get("product-price"));
    }

    @Test
    public void activeAndInactiveEventsFollowTheAppsActivities() throws Exception {
        PrivoniaTracker.initialize(app, "d5");
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        TestSupport.await(() -> events("d5", "active").size() == 1);
        Thread.sleep(100);
        // A second instance of the same activity class keeps the app active when the first stops.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        activity.pause().stop();
        Thread.sleep(1000);
        assertTrue(events("d5", "inactive").isEmpty());
        second.pause().stop();
        TestSupport.await(() -> events("d5", "inactive").size() == 1);
        assertTrue(Long.parseLong(events("d5", "inactive").get(0).get("active-time")) >= 100);
    }

    static void install(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void installedAppsAreReportedOncePerInterval() throws Exception {
        install("com.example.game", 0);
        install("com.android.preinstalled", ApplicationInfo.FLAG_SYSTEM);
        PrivoniaTracker.initialize(app, "d6", new PrivoniaTracker.Configuration().setInstalledAppsCollectionEnabled(true));
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        TestSupport.await(() -> events("d6", "app").size() == 1);
        Map<String, String> report = events("d6", "app").get(0);
        assertEquals("com.example.game", report.get("installed-apps"));
        assertTrue(Arrays.asList(report.get("preinstalled-apps").split(",")).contains("com.android.preinstalled"));

        activity.pause().stop();
        TestSupport.await(() -> events("d6", "inactive").size() == 1);
        Robolectric.buildActivity(Activity.class).setup();
        TestSupport.await(() -> events("d6", "active").size() == 2);
        Thread.sleep(300);
        assertEquals(1, events("d6", "app").size());
    }

    @Test
    public void aFirstRunWithALocationOpensTheConversionPageAndFlushesAMinuteLater() throws Exception {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        for (String scheme : new String[] {"http", "https"}) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        }
        PrivoniaTracker.initialize(app, "d7", new PrivoniaTracker.Configuration().setLocationAfterCVTracking("https://app.example/home"));
        TestSupport.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Uri page = shadowOf(app).getNextStartedActivity().getData();
        assertEquals("dmp.sdk-vendor.example", page.getHost());
        assertEquals("/counter", page.getPath());
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), page.getQueryParameter("target"));
        assertEquals("android", page.getQueryParameter("os"));
        assertEquals("jp.co.privonia.sdk", page.getQueryParameter("app-id"));
        assertEquals("0", page.getQueryParameter("lat"));
        assertEquals("https://app.example/home", page.getQueryParameter("app-url"));

        PrivoniaTracker.pushEvent("held");
        Thread.sleep(1000);
        assertTrue(backend.events("d7").isEmpty());
        TestSupport.await(70000, () -> events("d7", "install").size() == 1 && events("d7", "event").size() == 1);
    }
}
