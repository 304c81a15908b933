package com.dralerio.lagureggaecoverterbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of running the app in Robolectric: it binds the audio and cache services, runs each service
 * that the app starts, and lets the main looper run until nothing is left to do.
 */
final class Host {
    /**
     * One instance of each bound service serves the whole test, so state set through a bind is
     * seen by every later start of that service.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
    /** Robolectric records a bindService intent among the started ones; a bind starts nothing. */
    private final Intent audioBindIntent =
            new Intent("com.example.lagureggaecoverterbaru.audio.action.START", null, app, AudioService.class);
    private final Intent cacheBindIntent = new Intent(app, AudioCacheService.class);
    private int startId;

    /**
     * Registers each service's binder for its bind intent, so the app's bindService calls connect
     * to these same instances.
     */
    Host() {
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(audioBindIntent,
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(cacheBindIntent,
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /** Runs started services and the main looper until neither has work left. */
    void run() {
        // Caps the rounds so an app that keeps starting services fails the test instead of looping
        // forever.
        for (int round = 0; round < 200; round++) {
            // Idling first lets posted work and binds run, and those may start the next service.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            start(intent);
        }
        throw new AssertionError("the app keeps starting services");
    }

    /** Hands one intent to its service, as the system would, and waits for an IntentService's worker. */
    void start(Intent intent) {
        // filterEquals ignores extras, so a start with the same action, data and component as a
        // bind intent is skipped as well.
        if (intent.filterEquals(audioBindIntent) || intent.filterEquals(cacheBindIntent)) {
            return;
        }
        // Only explicit intents are handled; an intent without a component throws a
        // NullPointerException here.
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            // startId counts up across every service, so each start gets a fresh id.
            audioService.onStartCommand(intent, 0, ++startId);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cacheService.onStartCommand(intent, 0, ++startId);
        } else {
            Service service;
            try {
                // Other services get a new instance for each intent, created and started with it.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                        .create().startCommand(0, ++startId).get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (service instanceof IntentService) {
                // An IntentService handles its intent on its own worker looper; idling it runs
                // that work before the next round, and onDestroy then quits the looper.
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
                service.onDestroy();
            }
        }
    }
}
