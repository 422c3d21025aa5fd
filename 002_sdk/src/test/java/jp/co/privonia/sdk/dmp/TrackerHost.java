package jp.co.privonia.sdk.dmp;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.privonia.sdk.TestSupport;
import jp.co.privonia.stubs.BackendStandIn;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

/** The host app's part for the DMP tests: a new process and the back-end stand-in. */
public abstract class TrackerHost {
    static BackendStandIn backend;
    Application app;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStandIn.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
    }

    /** The events the stand-in stored for the tracking id with this type, oldest first. */
    List<Map<String, String>> events(String trackingId, String type) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> event : backend.events(trackingId)) {
            if (type.equals(event.get("type"))) {
                found.add(event);
            }
        }
        return found;
    }
}
