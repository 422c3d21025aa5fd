package jp.co.privonia.sdk.dmp;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.privonia.sdk.TestSupport;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** The host app's part for the DMP tests: a new process and the back-end stand-in. */
public abstract class TrackerHost extends TestSupport {
    Application app;

    @Before
    public void setUp() throws Exception {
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
