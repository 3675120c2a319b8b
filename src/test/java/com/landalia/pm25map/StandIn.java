/*
 * JUnit rule that serves the stub site for each test. before starts the server on a free port,
 * points the JVM's HTTP proxy at it and clears the singletons. Tests then call startMain and
 * waitFor, and after closes the app, releases held requests, stops the server and restores the
 * proxy settings. The answering and refusing flags are shared between the test thread and the
 * server's threads.
 */
package com.landalia.pm25map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.landalia.pm25map.data.AirQualityManager;
import com.landalia.pm25map.data.ForecastImageManager;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;

import stubs.SiteStandIn;

/**
 * Runs the site stand-in on a free port with the JVM's proxy setting pointing at it, and gives
 * each test new singletons, as a new start of the app would. It answers only while waitFor lets
 * the main looper rest, so that a screen is up before its data arrives, as with a real network.
 */
public final class StandIn extends ExternalResource {
    public final File dataDir;
    private HttpServer server;
    /**
     * These are volatile because server threads read them while the test thread writes them.
     */
    private volatile boolean answering, refusing;
    private ActivityController<MainActivity> main;
    private String oldHost, oldPort;

    /** Serves a copy of stubs/data, which a test may change. */
    public StandIn() {
        try {
            dataDir = Files.createTempDirectory("site").toFile();
            // Each test gets its own copy, so writeCities or a deletion does not touch stubs/data.
            for (File file : new File("stubs/data").listFiles()) {
                Files.copy(file.toPath(), new File(dataDir, file.getName()).toPath());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Writes cities.txt with n made-up cities of rising AQI. */
    public void writeCities(int n) throws IOException {
        StringBuilder cities = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            // For example, n = 2 writes "城市1,3,PM10,…" and "城市2,6,PM10,…", so the AQI is 3 times
            // the city's number.
            cities.append("城市").append(i).append(',').append(i * 3).append(",PM10,1,2,0.3,4,5,6,7\n");
        }
        Files.write(new File(dataDir, "cities.txt").toPath(), cities.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected void before() throws Throwable {
        // Port 0 lets the system pick a free port. Each request parks in 1 ms steps until
        // answering is set.
        server = SiteStandIn.start(0, exchange -> {
            while (!answering) LockSupport.parkNanos(1000000);
            // A refused request is closed without a reply, so the app sees a failed connection.
            if (refusing) exchange.close();
            else SiteStandIn.serve(exchange, dataDir);
        });
        oldHost = System.getProperty("http.proxyHost");
        oldPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        resetSingletons();
    }

    /** Starts the app; its screens are closed after the test, so that they leave no work behind. */
    public MainActivity startMain() {
        // A second start in one test first closes the previous activity, so only one stays live.
        closeMain();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    private void closeMain() {
        // Pausing lets screens such as ForecastFragment unregister from EventBus before the next
        // test.
        if (main != null) main.pause().stop().destroy();
        main = null;
    }

    @Override
    protected void after() {
        closeMain();
        // Both flags are set, so parked handlers wake and close their exchanges instead of
        // waiting.
        refusing = answering = true; // lets go of held requests
        server.stop(0);
        restore("http.proxyHost", oldHost);
        restore("http.proxyPort", oldPort);
    }

    private static void restore(String key, String value) {
        if (value == null) System.clearProperty(key);
        else System.setProperty(key, value);
    }

    /** Each request through the proxy fails: the connection closes unanswered. */
    public void unreachable() {
        refusing = true;
    }

    /** Forgets the singletons, as after a restart. */
    public static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{AirQualityManager.class, ForecastImageManager.class}) {
            // Each static field is cleared by reflection, so the next getInstance builds a fresh
            // object.
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** Runs the main looper until the condition holds (worker threads run meanwhile). */
    public void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round first runs queued main-thread work and checks the condition. Only then does
        // it open the gate for 20 ms, so replies arrive while the main looper is resting, as with
        // a real network.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            answering = true;
            Thread.sleep(20);
            answering = false;
        }
        // This fails the test after 15 seconds without the condition holding.
        assertTrue("timed out", false);
    }
}
