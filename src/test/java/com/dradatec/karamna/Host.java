package com.dradatec.karamna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.IdentityHashMap;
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
    private final Map<String, byte[]> served = java.util.Collections.synchronizedMap(new HashMap<>());
    private final java.util.Set<String> slow = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** The intents that the app handed to bindService, each with the number of binds not yet skipped. */
    private final Map<Intent, Integer> bound = new IdentityHashMap<>();
    private HttpServer server;
    private int startId;

    Host() throws IOException {
        recordBinds();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bindable(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
        bindable(AudioCacheService.class, "com.dradatec.karamna.AudioCache.action.START");
        // Another run on this machine may hold the port for a while.
        for (long end = System.currentTimeMillis() + 300000; server == null; ) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                sleep(200);
            }
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            InputStream file = Host.class.getResourceAsStream("/server" + path);
            byte[] body = served.containsKey(path) ? served.get(path) : file != null ? file.readAllBytes() : null;
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/plain");
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; body != null && i < body.length; i += 1024) {
                    out.write(body, i, Math.min(1024, body.length - i));
                    out.flush();
                    if (slow.contains(path)) {
                        sleep(100);
                    }
                }
            }
        });
        server.start();
    }

    /** Serves this body at the path instead of the resource file; null answers 404. */
    void serve(String path, String body) {
        served.put(path, body != null ? body.getBytes(java.nio.charset.StandardCharsets.UTF_8) : null);
    }

    /** Sends the file at the path a kilobyte each tenth of a second. */
    void slow(String path) {
        slow.add(path);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Ends the app's process: its services are destroyed and their worker threads finish. The app's
     * singletons are cleared, as a new process would have them.
     */
    void close() {
        try {
            end();
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private void end() throws ReflectiveOperationException, InterruptedException {
        server.stop(0);
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
            if (controller.get() instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                ((Looper) looper.get(controller.get())).getThread().join(5000);
            }
        }
        Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcastManager.setAccessible(true);
        broadcastManager.set(null, null);
        Field caches = AudioCacheService.class.getDeclaredField("cachesByName");
        caches.setAccessible(true);
        caches.set(null, null);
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

    /**
     * Robolectric lists the intent of each bindService among the started services, though a device
     * starts no service for a bind. The intents handed to bindService are noted here, as Robolectric
     * looks up their binder, so that run() delivers only the intents of startService.
     */
    @SuppressWarnings("unchecked")
    private void recordBinds() {
        try {
            Object instrumentation = org.robolectric.shadow.api.Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
            field.setAccessible(true);
            Map<Object, Object> binders = new HashMap<Object, Object>((Map<Object, Object>) field.get(instrumentation)) {
                @Override
                public Object getOrDefault(Object key, Object fallback) {
                    synchronized (bound) {
                        bound.merge(((Intent.FilterComparison) key).getIntent(), 1, Integer::sum);
                    }
                    return super.getOrDefault(key, fallback);
                }
            };
            field.set(instrumentation, binders);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** True, once for each bind, for an intent that the app handed to bindService. */
    private boolean wasBound(Intent intent) {
        synchronized (bound) {
            Integer binds = bound.get(intent);
            if (binds == null) {
                return false;
            }
            if (binds > 1) {
                bound.put(intent, binds - 1);
            } else {
                bound.remove(intent);
            }
            return true;
        }
    }

    /** bindService with an intent of one of these actions gets the running service's binder. */
    private void bindable(Class<? extends Service> type, String... actions) {
        Service service = service(type);
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, type), new ComponentName(app, type), service.onBind(null));
        }
    }

    /** Delivers the intents of started services and the main thread's messages until both are done. */
    void run() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (wasBound(intent)) {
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

    /**
     * Runs the app until the condition holds, for at most a minute: on a busy machine one run() can
     * take more than ten seconds.
     */
    void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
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
