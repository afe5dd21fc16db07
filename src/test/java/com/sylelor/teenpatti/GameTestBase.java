package com.sylelor.teenpatti;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.sun.net.httpserver.HttpServer;
import com.sylelor.nativestub.NativeCalls;

import java.io.IOException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launches GameInstance as Android does and plays the game's part around it. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    private static HttpServer server;
    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());

    protected ActivityController<GameInstance> controller;
    protected GameInstance activity;
    protected StandInBillingService billing;

    @Before
    public void launch() throws Exception {
        setStatic(PurchaseIabHelper.class, "instance_", null);
        controller = start();
        activity = controller.get();
        calls();
        REQUESTS.clear();
    }

    /** Launches a new GameInstance from the launcher intent. */
    protected ActivityController<GameInstance> start() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(GameInstance.class, intent).setup();
    }

    /** The host's part: the Play billing stand-in answers the bind to the Play Store's billing service. */
    protected void registerBilling() {
        billing = new StandInBillingService(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
    }

    /** Starts the game again, so that its billing setup meets the stand-in. */
    protected void relaunch() throws Exception {
        setStatic(PurchaseIabHelper.class, "instance_", null);
        controller = start();
        activity = controller.get();
    }

    /** Native calls until one contains text: billing answers from its own thread. */
    protected String await(String text) throws Exception {
        String all = "";
        for (int i = 0; i < 200 && !all.contains(text); i++) {
            all += calls();
            Thread.sleep(10);
        }
        return all;
    }

    /** Runs what waits on the GL thread and the main looper. */
    protected void idle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            activity.runOnGLThread(latch::countDown);
            latch.await(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The native calls the game received since the last look, one line each. */
    protected String calls() throws InterruptedException {
        idle();
        return NativeCalls.takeCalls();
    }

    /** Calls a method by name and argument count, private ones too, as JNI does. */
    protected static Object call(Class<?> type, Object target, String name, Object... args) throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return access(method).invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        access(field).set(null, value);
    }

    private static <T extends AccessibleObject> T access(T member) {
        member.setAccessible(true);
        return member;
    }

    /** A URL on the local test server, which answers 200 to everything and keeps each request. */
    protected static synchronized String serverUrl(String path) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
                byte[] body = exchange.getRequestBody().readAllBytes();
                if (body.length > 0) {
                    line += " " + new String(body, StandardCharsets.UTF_8);
                }
                REQUESTS.add(line);
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    protected static List<String> requests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }

    /** Waits up to 10 s for n requests, running the main looper meanwhile. */
    protected static List<String> awaitRequests(int n) throws InterruptedException {
        for (int i = 0; i < 100 && requests().size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return requests();
    }
}
