package jp.co.privonia.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.Collections;

import jp.co.privonia.sdk.dmp.PrivoniaTracker;
import jp.co.privonia.sdk.messaging.PrivoniaMessaging;
import jp.co.privonia.stubs.BackendStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Boots ExampleApplication under Robolectric, which stands for the device, with the back-end
 * stand-in up; starts one activity, sends a page view and an event as the app's code would, and
 * prints the callbacks and what the back end received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExampleRun {
    private static BackendStandIn backend;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStandIn.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        waitFor("a viewer id", () -> !backend.devices("example-app").isEmpty());

        PrivoniaMessaging.sendPageView("home");
        PrivoniaTracker.pushEvent("tutorial_complete", Collections.singletonMap("step", "3"));
        waitFor("the page view and the event", () -> backend.logs().stream().anyMatch(log -> log.kind.equals("pageview"))
                && backend.events("example-tracking").stream().anyMatch(event -> "event".equals(event.get("type"))));

        System.out.println("back end received:");
        System.out.println("  devices of example-app: " + backend.devices("example-app"));
        for (BackendStandIn.Log log : backend.logs()) {
            System.out.println("  " + log.kind + " log of viewer " + log.viewerId + ": " + log.body);
        }
        for (Object event : backend.events("example-tracking")) {
            System.out.println("  DMP event: " + event);
        }
    }

    private static void waitFor(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the example got no " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
