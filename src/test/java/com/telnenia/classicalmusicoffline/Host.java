package com.telnenia.classicalmusicoffline;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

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

    Host() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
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

    /** Hands each start the app made to its service's onStartCommand; returns the IntentServices. */
    List<IntentService> deliver(List<Intent> started) throws Exception {
        List<IntentService> workers = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, started.size());
            if (service instanceof IntentService) {
                workers.add((IntentService) service);
            }
        }
        return workers;
    }

    /** Delivers what was started and broadcast until all is quiet; returns the starts. */
    List<Intent> run() throws Exception {
        List<Intent> started = new ArrayList<>();
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<IntentService> workers = deliver(started);
            if (workers.isEmpty()) {
                return started;
            }
            for (IntentService worker : workers) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(worker)).idle();
            }
        }
        throw new AssertionError("the app keeps starting services");
    }
}
