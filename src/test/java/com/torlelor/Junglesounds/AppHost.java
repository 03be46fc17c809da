/*
 * Drives the app under Robolectric for the tests. It creates services lazily and keeps one
 * controller per class, hands the app's bind intents the real binders, and replays every intent
 * the app starts through the matching service. A test builds a fresh host first: the constructor
 * clears static state left by the previous test and registers the bind answers before any activity
 * binds. After that, `start` launches an activity, and `settle` loops over started services,
 * IntentService worker loopers and the main looper until three passes in a row find nothing to do.
 */
package com.torlelor.Junglesounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's host under Robolectric, which starts and binds no service by itself: binds go to real
 * service instances, and every intent the app starts (directly or through a PendingIntent) is run
 * through the real service. `settle` runs the app until it is quiet.
 */
public final class AppHost {
    /**
     * Every intent, binder, asset lookup and shadow query in the host goes through this
     * application.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one created controller per service class, so `service` calls and replayed intents
     * reach the same instance. An entry is dropped and destroyed only when a service other than
     * AudioService or AudioCacheService stops itself.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Pre-incremented before each onStartCommand, so the first start id this host hands out is 1
     * and every later start gets a new one.
     */
    private int startId;
    /**
     * Robolectric lists bind intents among the started ones; these are only ever bound.
     */
    private final List<Intent> bindOnly = new ArrayList<>();

    /**
     * Makes the bound services' binders answer the app's bind intents.
     */
    public AppHost() {
        // Statics outside the framework outlive a test: start each with none of the last one's.
        try {
            // Resets LocalBroadcastManager's private singleton by reflection, so receivers
            // registered against an earlier test's application never see this test's broadcasts.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Clearing the static current playlist makes the activity load its own playlist again
        // instead of reusing the last test's.
        Audio225691_PlaylistManager.setCurrentPlaylist(null);
        // AudioService answers binds with both actions, but only START is marked bind-only; a
        // started PLAY intent still goes through onStartCommand.
        bindOnly.add(bindable(AudioService.class, "com.torlelor.Junglesounds.audio.action.START"));
        bindable(AudioService.class, "com.torlelor.Junglesounds.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.torlelor.Junglesounds.AudioCache.action.START");
        // With a null action, this intent matches a bind to AudioCacheService by its component
        // alone.
        bindOnly.add(bindable(AudioCacheService.class, null));
    }

    /**
     * Creates the service if needed, asks it for a binder for this exact intent, and has
     * Robolectric return that binder to any bindService whose intent equals this one. The intent
     * is returned so the caller can mark it bind-only.
     */
    private Intent bindable(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(action, null, app, cls);
        IBinder binder = service(cls).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
        return intent;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            // onCreate runs once per class; later calls return the same instance until
            // runStartedServices destroys it.
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /**
     * Gives Robolectric's MediaPlayer the media info of the app's three asset tracks: `duration`
     * milliseconds each, prepared at once. Any other data source fails to play.
     */
    public void addTrackMedia(int duration) throws IOException {
        for (String name : new String[] {"jungle_drums.ogg", "rain_forest.ogg", "parrot_calls.ogg"}) {
            // The info is keyed by a DataSource built from each asset's descriptor under
            // Audio225691/; try-with-resources closes the descriptor once it is registered.
            try (AssetFileDescriptor afd = app.getAssets().openFd("Audio225691/" + name)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(duration, 0));
            }
        }
    }

    public <T extends android.app.Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start, resume and visible; the settle that
        // follows lets the services it started or bound finish before the caller asserts.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return controller;
    }

    /**
     * Runs started services, their worker threads and the main looper until nothing is left to do,
     * for ten seconds at most.
     */
    public void settle() {
        // The wall-clock deadline ends the loop even if work never stops arriving.
        long end = System.currentTimeMillis() + 10000;
        // Counts consecutive idle passes. Three are needed because one pass's work can post
        // messages or start services that only show up on a later pass.
        int quiet = 0;
        while ((quiet < 3) && (System.currentTimeMillis() < end)) {
            boolean busy = runStartedServices();
            for (ServiceController<? extends Service> controller : services.values()) {
                // Every IntentService worker looper is drained on each pass, not only right after
                // a start, so work queued there by another thread still runs. Worker work does not
                // mark the pass busy.
                if (controller.get() instanceof IntentService) {
                    idleWorker((IntentService) controller.get());
                }
            }
            // The pass is busy if the main looper had pending tasks before being idled.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            // For example, passes that are busy, idle, idle, idle end the loop after the fourth
            // pass; any busy pass resets the count to 0.
            quiet = busy ? 0 : quiet + 1;
            try {
                // The short sleep gives real threads, such as HTTP downloads, time to post their
                // results before the next pass.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns at once, leaving any remaining work
                // unrun.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private boolean runStartedServices() {
        boolean ran = false;
        Intent intent;
        // Pulls intents until Robolectric's started-service queue is empty. Skipped bind-only
        // intents still count as work, so another pass follows.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ran = true;
            if (isBindOnly(intent)) {
                continue;
            }
            try {
                // The class comes from the intent's component, so every intent replayed here must
                // name its component explicitly.
                Class<? extends Service> cls =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = service(cls);
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService) {
                    // Draining the worker right away runs onHandleIntent for this intent before
                    // the next queued intent is delivered.
                    idleWorker((IntentService) service);
                }
                // A self-stopped service is destroyed and forgotten, so the next start creates a
                // fresh instance. AudioService and AudioCacheService are exempt because the
                // binders given to the app belong to these instances.
                if (shadowOf(service).isStoppedBySelf() && !(service instanceof AudioService)
                        && !(service instanceof AudioCacheService)) {
                    services.remove(cls).destroy();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return ran;
    }

    private boolean isBindOnly(Intent intent) {
        for (Intent bind : bindOnly) {
            // filterEquals compares action, data, type, class and categories and ignores extras,
            // so bind-only intents match whatever extras they carry.
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    private static void idleWorker(IntentService service) {
        try {
            // The IntentService's private worker looper is reached by reflection, and everything
            // queued on it is run; that is the thread where onHandleIntent executes.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            shadowOf((Looper) field.get(service)).idle();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
