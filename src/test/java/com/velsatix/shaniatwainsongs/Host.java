package com.velsatix.shaniatwainsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part, as Android would do it, for the tests and the start example: one object per
 * service class, started intents delivered to it, bound services bound to the real object,
 * AsyncTasks and IntentService workers run to the end, and the main looper idled.
 */
final class Host {
    /** Length of every track, as the media player reports it. */
    static final int TRACK_MILLIS = 3000;

    private static Application app;
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static final List<Runnable> tasks = new ArrayList<>();
    private static int startId;

    private Host() {
    }

    static Application app() {
        Application current = RuntimeEnvironment.getApplication();
        if (current != app) {
            app = current;
            services.clear();
            tasks.clear();
            ShadowPausedAsyncTask.overrideExecutor(tasks::add);
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        }
        return app;
    }

    static <T extends Service> T service(Class<T> serviceClass) {
        app();
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /** Starts Audio235126 as the launcher does, with AudioService bound to its real object. */
    static ActivityController<Audio235126> launch() {
        app();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
        ActivityController<Audio235126> controller = Robolectric.buildActivity(Audio235126.class).setup();
        run();
        return controller;
    }

    /** Runs everything the app has handed to the host until nothing new comes. */
    static void run() {
        for (boolean busy = true; busy; ) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                busy = true;
                deliver(intent);
            }
            while (!tasks.isEmpty()) {
                busy = true;
                tasks.remove(0).run();
            }
            idleWorkers();
            // What a worker posted to the main thread at the end (a broadcast) is something new too.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    /** The class of the service an intent names. */
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void deliver(Intent intent) {
        Class<? extends Service> serviceClass = serviceClass(intent);
        Service service = service(serviceClass);
        int id = ++startId;
        service.onStartCommand(intent, 0, id);
        idleWorkers();
        ShadowService shadow = shadowOf(service);
        // A service that stopped itself is destroyed, unless the screen keeps it bound.
        if ((shadow.isStoppedBySelf() || shadow.getStopSelfId() == id) && !(service instanceof AudioService)) {
            service.onDestroy();
            services.remove(serviceClass);
        }
    }

    /** Hands the started intents to their services without waiting for worker threads, so a test can act while one runs. */
    static void startWithoutWaiting() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Stops a service as the system does (onDestroy); the next start makes a new object. */
    static void stop(Class<? extends Service> serviceClass) {
        Service service = services.remove(serviceClass);
        if (service != null) service.onDestroy();
    }

    /** Lets the worker threads (IntentService) finish what they were given. */
    static void idleWorkers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** The broadcasts sent so far with the action. */
    static List<Intent> broadcasts(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) result.add(intent);
        }
        return result;
    }
}
