/*
 * Checks the rules that the messaging SDK's background work rests on, each test driving it through
 * MessagingHost's helpers. The tests cover how the notification style shapes the tray, how push
 * payloads are parsed, and when registration is due. They also cover how stored logs survive
 * server errors and get trimmed, and how a service in a fresh process recovers the saved
 * configuration. Each test uses its own app id, from r1 to r6. Tests that count notifications
 * start from a cleared tray.
 */
package jp.co.privonia.sdk.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import java.util.Collections;

import jp.co.privonia.sdk.TestSupport;
import jp.co.privonia.sdk.messaging.PrivoniaMessaging.Configuration;
import jp.co.privonia.sdk.messaging.PrivoniaMessaging.Configuration.NotificationOption;
import jp.co.privonia.sdk.messaging.PrivoniaMessaging.Configuration.NotificationStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the messaging jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MessagingRulesTest extends MessagingHost {

    /**
     * Reads the active notifications through the NotificationManager API itself, so cancelAll and
     * overwrites by id show in the count.
     */
    StatusBarNotification[] shown() {
        return app.getSystemService(NotificationManager.class).getActiveNotifications();
    }

    /**
     * Clears the tray and re-initializes with the given style, so the counts asserted afterwards
     * come only from pushes a and b.
     */
    void pushTwiceWith(NotificationStyle style) {
        app.getSystemService(NotificationManager.class).cancelAll();
        PrivoniaMessaging.initialize(app, "r1", new Configuration().setNotificationStyle(style));
        receivePush("a", "message", "one");
        receivePush("b", "message", "two");
    }

    @Test
    public void theNotificationStyleDecidesHowPushesShow() {
        pushTwiceWith(new NotificationStyle().setNotificationOption(NotificationOption.NONE));
        assertEquals(0, shown().length);

        // MULTIPLE must give each push its own notification id; equal ids would fold them into one
        // entry.
        pushTwiceWith(new NotificationStyle().setNotificationOption(NotificationOption.MULTIPLE));
        assertEquals(2, shown().length);
        assertNotEquals(shown()[0].getId(), shown()[1].getId());

        // OVERWRITE keeps a single notification, and it must carry the latest message.
        pushTwiceWith(new NotificationStyle().setNotificationOption(NotificationOption.OVERWRITE));
        assertEquals(1, shown().length);
        assertEquals("two", text(shown()[0].getNotification()));

        // STACK folds a, b and the extra c into one notification. The %d in the summary pattern
        // becomes the count, so "%d new" reads "3 new" as both text and summary, with one text
        // line per message.
        pushTwiceWith(new NotificationStyle().setNotificationOption(NotificationOption.STACK)
                .setSummaryForStackedNotifications("%d new"));
        receivePush("c", "message", "three");
        assertEquals(1, shown().length);
        Notification stacked = shown()[0].getNotification();
        assertEquals("3 new", text(stacked));
        assertEquals("3 new", String.valueOf(stacked.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)));
        assertEquals(3, stacked.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
    }

    @Test
    public void pushPayloadsTakeMessageIdBeforeScheduleIdAndNeedAMessage() {
        // A message_id key that is present wins even with an empty value, while parseScheduleId
        // still reads 9 from schedule_id. messageId falls back to schedule_id only when message_id
        // is absent, as the next payload shows.
        PushMessage both = new PushMessage("{\"message_id\":\"\",\"schedule_id\":\"9\",\"message\":\"x\"}");
        assertEquals("", both.messageId);
        assertEquals(9, both.parseScheduleId());
        assertEquals("9", new PushMessage("{\"schedule_id\":\"9\",\"message\":\"x\"}").messageId);
        // A schedule id that is not all digits, such as 12a, parses to 0 instead of throwing.
        assertEquals(0, new PushMessage("{\"schedule_id\":\"12a\",\"message\":\"x\"}").parseScheduleId());
        // A payload without a message is rejected at construction.
        assertThrows(IllegalStateException.class, () -> new PushMessage("{\"schedule_id\":\"9\"}"));

        PrivoniaMessaging.initialize(app, "r2", recording());
        // So a push that arrives through the listener with only a title must leave the tray empty.
        receivePush("no-message", "title", "only a title");
        assertEquals(0, shown().length);
    }

    @Test
    public void registrationIsNeededForNoViewerThenAnUnsentTokenThenAChangedAdId() throws Exception {
        PrivoniaMessaging.initialize(app, "r3");
        RegistrationPrefs prefs = SdkManager.getRegistrationPrefs();
        AdTrackingId adTrackingId = SdkManager.getAdTrackingId();
        // Waits for the advertising info before savePreviousAtid, so the saved previous id matches
        // the current one. That leaves only the viewer-id and sent-flag rules in play.
        TestSupport.await(() -> adTrackingId.getAdvertisingInfo() != null);
        adTrackingId.savePreviousAtid();
        prefs.setRegistrationSent(true);
        // With no viewer id, registration is due even though the sent flag is set.
        assertTrue(RegistrationHelper.needsRegistration());

        prefs.setViewerId("v1");
        // A viewer id whose registration hasn't been marked sent still needs registration.
        prefs.setRegistrationSent(false);
        assertTrue(RegistrationHelper.needsRegistration());

        prefs.setRegistrationSent(true);
        // Viewer id present, registration sent, ad id unchanged: the only case here that needs
        // none.
        assertFalse(RegistrationHelper.needsRegistration());

        // Overwrites the saved previous ad id in the SDK's own preferences file; a mismatch with
        // the current id makes registration due again.
        app.getSharedPreferences("jp.co.privonia.sdk.messaging.atid", Context.MODE_PRIVATE).edit().putString("prev_atid", "old").commit();
        assertTrue(RegistrationHelper.needsRegistration());
    }

    @Test
    public void logsWaitForAViewerIdAndStayAfterAServerError() throws Exception {
        PrivoniaMessaging.initialize(app, "r4", recording());
        MessageLogDatabase stored = new MessageLogDatabase(app);
        // Sent before any viewer id exists, so the log can only be stored, which the wait for one
        // stored row confirms.
        PrivoniaMessaging.sendPageView("before");
        TestSupport.await(() -> stored.getAllLogIds().size() == 1);

        String viewerId = register("r4", recording());
        // From here every back-end request is answered with 503.
        backend.setOutage(503);
        try {
            PrivoniaMessaging.sendPageView("during");
            // Both stored rows are tried, and both are kept.
            TestSupport.await(() -> Collections.frequency(backend.requests(), "POST /native_sdk/r4/" + viewerId + "/pageview 503") == 2);
        } finally {
            // Cleared in finally, so a failed wait doesn't leave later requests meeting 503.
            backend.setOutage(0);
        }
        PrivoniaMessaging.sendPageView("after");
        // After recovery, one send posts all three stored rows and empties the store, with the
        // oldest ("before") posted first.
        TestSupport.await(() -> logs(viewerId, "pageview").size() == 3 && stored.getAllLogIds().isEmpty());
        assertEquals("before", logs(viewerId, "pageview").get(0).body.getString("screen"));
    }

    @Test
    public void storedLogsAreTrimmedToTheNewest1000() throws Exception {
        PrivoniaMessaging.initialize(app, "r5");
        MessageLogDatabase stored = new MessageLogDatabase(app);
        // Puts 1005 rows straight into the store, n = 0 to 1004, without going through the SDK's
        // send path.
        for (int i = 0; i < 1005; i++) {
            stored.insertLog(TrackingEvent.EventType.PAGEVIEW.getCode(), "{\"n\":" + i + "}");
        }
        PrivoniaMessaging.sendPageView("newest");
        // With no viewer id nothing is posted, so the send only adds a row (1006 in all). Trimming
        // to 1000 drops n = 0 to 5, leaving n = 6 as the oldest.
        TestSupport.await(() -> stored.getAllLogIds().size() == 1000);
        assertEquals("{\"n\":6}", stored.getLogById(stored.getAllLogIds().get(0)).second);
    }

    @Test
    public void aServiceInAProcessThatWasNotInitializedRestoresTheSavedConfiguration() throws Exception {
        PrivoniaMessaging.initialize(app, "r6", new Configuration().setNotificationStyle(
                new NotificationStyle().setNotificationTitle("Saved").setNotificationOption(NotificationOption.OVERWRITE)));
        // From here the SDK has only what initialize saved; the pushes below must still honour the
        // title and the overwrite option.
        TestSupport.newProcess();

        receivePush("a", "message", "one");
        receivePush("b", "message", "two");
        assertEquals(1, shown().length);
        assertEquals("Saved", String.valueOf(shown()[0].getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)));

        TestSupport.newProcess();
        // A token arriving in yet another fresh process must register under the saved app id r6.
        Robolectric.buildService(FcmNotificationTokenService.class).create().get().onNewToken("token-r6");
        TestSupport.await(() -> backend.devices("r6").size() == 1);
        assertEquals("r6", SdkManager.getConfiguration().getAppId());
    }
}
