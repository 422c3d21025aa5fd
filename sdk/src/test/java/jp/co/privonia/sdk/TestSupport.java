package jp.co.privonia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.components.ComponentDiscoveryService;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import jp.co.privonia.stubs.BackendStandIn;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

/**
 * What the SDK's tests share: the back-end stand-in for each test class, a new process for each
 * test, and waiting on the SDK's threads.
 */
public abstract class TestSupport {
    protected static BackendStandIn backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStandIn.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void startProcess() throws Exception {
        newProcess();
    }

    /**
     * Robolectric keeps static fields from one test to the next: puts the SDK's singletons back as a
     * new process has them.
     */
    public static void newProcess() throws Exception {
        // Each test opens the SDK's databases anew and leaves the old handles open.
        dalvik.system.CloseGuard.setEnabled(false);
        reset("jp.co.privonia.sdk.messaging.SdkManager", "instance");
        reset("jp.co.privonia.sdk.dmp.TrackerCore", "INSTANCE");
        setUpFirebase();
    }

    /**
     * The host app's Firebase set-up: the registrar entry that its merged manifest carries, and its
     * default FirebaseApp (made-up values in their valid forms), made anew as in a new process.
     */
    private static void setUpFirebase() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceInfo discovery = new ServiceInfo();
        discovery.packageName = app.getPackageName();
        discovery.name = ComponentDiscoveryService.class.getName();
        discovery.metaData = new Bundle();
        discovery.metaData.putString("com.google.firebase.components:com.google.firebase.installations.FirebaseInstallationsRegistrar",
                "com.google.firebase.components.ComponentRegistrar");
        shadowOf(app.getPackageManager()).addOrUpdateService(discovery);
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setApplicationId("1:123456789:android:0123456789abcdef")
                .setApiKey("AIza0123456789ABCDEFGHIJ0123456789abcde")
                .setProjectId("privonia-test")
                .setGcmSenderId("123456789")
                .build());
    }

    private static void reset(String className, String field) throws Exception {
        Class<?> type = Class.forName(className);
        Field singleton = type.getDeclaredField(field);
        singleton.setAccessible(true);
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object fresh = constructor.newInstance();
        for (Field f : type.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(singleton.get(null), f.get(fresh));
            }
        }
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        await(10000, condition);
    }

    public static void await(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the SDK");
            }
            Thread.sleep(20);
        }
    }
}
