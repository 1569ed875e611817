/*
 * Runs the app's services and their background work to completion inside one Robolectric test. The
 * constructor resets static state, and service keeps one created instance per service class.
 * deliver passes queued startService intents to those instances, and run alternates idling the
 * IntentService worker loopers and the main looper with deliver until no new start appears. Tests
 * start intents on app and then call run, which returns every intent it delivered.
 */
package com.telnenia.classicalmusicoffline;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the tests: one instance of each service the app starts, each start
 * handed to onStartCommand at once, then the IntentService workers and the main thread run until
 * nothing is left. AsyncTasks run their background part at once.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();

    /** Clears what the app keeps in statics, as a new process would. */
    Host() throws Exception {
        // AsyncTask background work now runs on the calling thread, so it finishes inside the
        // looper idle that posted it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
        cacheMaps.setAccessible(true);
        cacheMaps.set(null, null);
        Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcastManager.setAccessible(true);
        broadcastManager.set(null, null);
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Created lazily through Robolectric's service controller, which calls onCreate, and
        // cached so that every later start of the same class reaches the same instance.
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Binds AudioCacheService for whoever asks, as Android does. */
    Host serveCacheBinding() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(null));
        return this;
    }

    /** Hands each start the app made to its service's onStartCommand; false when there was none. */
    boolean deliver(List<Intent> started) throws Exception {
        boolean delivered = false;
        Intent intent;
        // Drains the shadow application's queue of started services. The service class is taken
        // from the intent's component, so every started intent must name its component explicitly.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            // startId is the running count of intents delivered in this run, so the first one gets
            // 1.
            service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                    .onStartCommand(intent, 0, started.size());
            delivered = true;
        }
        return delivered;
    }

    /** Lets the IntentService workers and the main thread run, and delivers what they start, until all is quiet. */
    List<Intent> run() throws Exception {
        List<Intent> started = new ArrayList<>();
        // Each IntentService handles its intents on its own looper, read here by reflection so
        // that it can be idled.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        do {
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    shadowOf((Looper) looper.get(service)).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (deliver(started));
        return started;
    }
}
