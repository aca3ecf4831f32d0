/*
 * A test harness that stands in for the Android system under Robolectric. The constructor clears
 * the app's static state, fakes media durations, routes AsyncTasks into a paused executor and
 * registers binders for the services the app binds to. Tests then call launch or run. run
 * alternates between the main looper, the queued tasks and the queue of started services until all
 * three are empty, and fails after 200 rounds.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part under Robolectric: started intents go to real service instances (an
 * IntentService is created for its intents and destroyed once its queue is empty, as Android
 * does), binds are answered with the real services' binders, AsyncTasks run when the host runs,
 * and the media player knows every data source as a track of TRACK_MILLIS.
 */
final class AndroidHost {
    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    final PausedExecutorService tasks = new PausedExecutorService();
    /**
     * One instance per service class, shared by binds and by starts of services that are not
     * IntentServices, and kept for the life of the host.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Grows across every delivery, so each onStartCommand gets a new id counting up from 1.
     */
    private int startId;

    AndroidHost() {
        // A new host starts a new process: the singletons and statics the app keeps start empty.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(Audio602584_PlaylistManager.class, "loadedPlaylist", null);
        ReflectionHelpers.setStaticField(Audio602586_PlaylistManager.class, "currentPlaylist", null);
        ReflectionHelpers.setStaticField(AudioService.class, "runningService", null);
        // Every data source reports TRACK_MILLIS of audio and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // AsyncTasks wait in tasks until run calls runAll, so run alone decides their order
        // against the looper.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // Registering the binds creates the services, so it comes after the statics above are
        // cleared.
        bindable(AudioCacheService.class, "com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.action.START");
        bindable(AudioService.class, "com.mivorio.didikempotdoryambyar.ilyasmusik.audio.action.START",
                "com.mivorio.didikempotdoryambyar.ilyasmusik.audio.action.PLAY");
    }

    /** The bound service of that class, created the first time it is asked for. */
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /** Answers a bind with each of these actions with the service's own binder. */
    private void bindable(Class<? extends Service> type, String... actions) {
        for (String action : actions) {
            // One registration per action, since the app's bind intents can differ in their action
            // alone.
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service(type).onBind(intent));
        }
    }

    /** Starts a screen as the launcher does and runs the host until it settles. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        // A launcher intent, so the screen starts as it would from the home screen.
        intent.setClass(app, screen).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        run();
        return controller;
    }

    /**
     * Delivers every started intent to its service and runs the main looper and the AsyncTasks
     * until nothing is left to do. Intents started together for one IntentService reach one
     * instance, in order.
     */
    void run() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Finished tasks may have posted results to the main looper, so the round starts over
            // before looking at services.
            if (tasks.runAll() > 0)
                continue;
            // LinkedHashMap keeps the workers in the order their first intent came, so they run in
            // that order.
            Map<Class<? extends Service>, Service> workers = new LinkedHashMap<>();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            // Every intent already started is delivered before any worker runs, so all the intents
            // for one IntentService queue on one instance.
            for (; intent != null; intent = shadowOf(app).getNextStartedService()) {
                Class<? extends Service> type = typeOf(intent);
                Service service = IntentService.class.isAssignableFrom(type)
                        ? workers.computeIfAbsent(type, t -> Robolectric.buildService(t).create().get())
                        : service(type);
                // For an IntentService this only queues the intent on its worker looper, and the
                // work happens in the loop below.
                service.onStartCommand(intent, 0, ++startId);
            }
            for (Service worker : workers.values()) {
                // This is the IntentService's private looper; idling it runs onHandleIntent for
                // each queued intent, in order.
                Looper looper = ReflectionHelpers.getField(worker, "mServiceLooper");
                shadowOf(looper).idle();
                // A later intent for the same class gets a new instance, as a new start of an
                // IntentService does on a device.
                worker.onDestroy();
            }
        }
        throw new AssertionError("the app did not settle");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> typeOf(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
