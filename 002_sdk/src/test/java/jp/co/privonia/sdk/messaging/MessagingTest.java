package jp.co.privonia.sdk.messaging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import jp.co.privonia.sdk.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void notificationsEnabledIsKeptAcrossInitialize() {
        PrivoniaMessaging.initialize(app, "app1");
        assertTrue(PrivoniaMessaging.isNotificationsEnabled());
        PrivoniaMessaging.setNotificationsEnabled(false);
        PrivoniaMessaging.initialize(app, "app1", new PrivoniaMessaging.Configuration().setNotificationEnabled(true));
        assertFalse(PrivoniaMessaging.isNotificationsEnabled());
    }
}
