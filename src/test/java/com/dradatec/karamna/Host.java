package com.dradatec.karamna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the device's part for the app under Robolectric: it runs the services that the app
 * starts (one instance per class, as Android keeps), hands the real binders to bindService, gives
 * MediaPlayer the media info of every source, and serves the remote files that the resources
 * point at (127.0.0.1:18089) from the test resources' server folder.
 */
final class Host {
    static final int PORT = 18089;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private int startId;

    Host() throws Exception {
        // Each test starts the app afresh: the broadcast manager of an earlier test, which holds
        // the receivers of that test's screens, is dropped with them.
        Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcastManager.setAccessible(true);
        broadcastManager.set(null, null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        bindable(AudioService.class);
        bindable(AudioCacheService.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            InputStream file = Host.class.getResourceAsStream("/server" + exchange.getRequestURI().getPath());
            byte[] body = file != null ? file.readAllBytes() : new byte[0];
            exchange.getResponseHeaders().add("Content-Type", exchange.getRequestURI().getPath().endsWith(".mp3") ? "audio/mpeg" : "text/plain");
            exchange.sendResponseHeaders(file != null ? 200 : 404, file != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    void close() {
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    private void bindable(Class<? extends Service> type) {
        Service service = service(type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioService.ACTION_START, null, app, type), new ComponentName(app, type), service.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(null));
    }

    /** Delivers the intents of started services and the main thread's messages until both are done. */
    void run() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Robolectric lists the intents of bindService among the started ones. The screens
            // bind to AudioService with its START action, which a device does not start it with.
            if (AudioService.ACTION_START.equals(intent.getAction())) {
                continue;
            }
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                service(type.asSubclass(Service.class));
                ((ServiceController<?>) services.get(type)).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the app until the condition holds, for at most ten seconds. */
    void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
