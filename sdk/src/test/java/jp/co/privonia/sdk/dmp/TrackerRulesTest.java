package jp.co.privonia.sdk.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;

import jp.co.privonia.sdk.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the DMP jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class TrackerRulesTest extends TrackerHost {

    @Test
    public void queriesAreEncodedAndLeaveEmptyValuesOut() {
        PayloadRequest.QueryBuilder query = new PayloadRequest.QueryBuilder();
        query.append("name", "a b&c=d");
        query.append("empty", "");
        query.append("missing", null);
        query.append("lang", "ja");
        assertEquals("name=a+b%26c%3Dd&lang=ja", query.toString());
    }

    static PurchaseData purchase(String state, String price) {
        Intent intent = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"purchaseState\":\"" + state + "\",\"productId\":\"gem\"}");
        Bundle details = new Bundle();
        details.putStringArrayList("DETAILS_LIST", new ArrayList<>(Collections.singletonList(
                "{\"price\":\"" + price + "\",\"price_currency_code\":\"JPY\"}")));
        return PurchaseData.parse(intent, details);
    }

    @Test
    public void onlyACompletedPurchaseReadsItsPriceDigits() {
        assertEquals("1234.50", purchase("0", "1,234.50円").getPrice());
        PurchaseData cancelled = purchase("1", "1,234.50円");
        assertFalse(cancelled.isPurchased());
        assertNull(cancelled.getPrice());
        assertNull(cancelled.getPriceCurrencyCode());
    }

    @Test
    public void theRemoteConfigIsFetchedOnceAndCached() {
        CachedConfig cached = new CachedConfig("t", "jp.co.privonia.sdk");
        RemoteConfig config = cached.getConfig();
        assertEquals(Boolean.TRUE, config.appCheck.available);
        assertEquals(Long.valueOf(1), config.appCheck.interval);
        assertEquals("https://dmp.sdk-vendor.example/counter", config.conversionTracking.cookie.counter);
        cached.getConfig();
        assertEquals(Collections.singletonList("jp.co.privonia.sdk"), backend.configRequests());

        assertNull(new CachedConfig("t", "com.example.unknown").getConfig().appCheck.available);
    }

    @Test
    public void aLostNetworkKeepsRowsAndAClientErrorDropsThem() throws Exception {
        PrivoniaTracker.initialize(app, "r1");
        TestSupport.await(() -> events("r1", "install").size() == 1);
        PayloadStore stored = new PayloadStore(app);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        shadowOf(connectivity).setActiveNetworkInfo(null);
        PrivoniaTracker.pushEvent("kept");
        TestSupport.await(() -> stored.getRowIds().size() == 1);
        shadowOf(connectivity).setActiveNetworkInfo(network);

        backend.setOutage(400);
        try {
            PrivoniaTracker.pushEvent("dropped");
            TestSupport.await(() -> Collections.frequency(backend.requests(), "POST /api/v1/store 400") == 2 && stored.getRowIds().isEmpty());
        } finally {
            backend.setOutage(0);
        }
        PrivoniaTracker.pushEvent("after");
        TestSupport.await(() -> events("r1", "event").size() == 1 && stored.getRowIds().isEmpty());
        assertEquals("after", events("r1", "event").get(0).get("event"));
    }
}
