package com.norvirix.souratalkahf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Does the host's part of a start, as Android does it on a device: mounts external storage,
 * starts the player activity in Robolectric, and runs each service the app starts or binds, and
 * each activity Intent it sends, until none is left. Run as a test, it prints what the screen
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<?>> services = new HashMap<>();
    final List<Activity> opened = new ArrayList<>();
    private final List<Intent> bindings = new ArrayList<>();
    ActivityController<Audioplayer_1605883570_247a4e28df> player;
    private int startId;

    @Test
    public void start() {
        String screen = screen(startPlayer().getWindow().getDecorView());
        System.out.println(screen);
        assertTrue(screen.contains("Part 1"));
    }

    /**
     * A host as in a new process: no cache registered, no receivers, no playlist loaded, storage
     * mounted.
     */
    public AppHost() {
        try {
            // Static fields outlive a test in the same JVM, so the cache registry and the
            // broadcast manager singleton are cleared for each new host.
            Field caches = AudioCacheService.class.getDeclaredField("cacheInstances");
            caches.setAccessible(true);
            caches.set(null, null);
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The static playlists are also reset, so no playlist from an earlier test is seen.
        Audioplayer_1605883570_247a4e28df_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1605823385_74233d009d_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Starts the player activity with its services bound.
     */
    Audioplayer_1605883570_247a4e28df startPlayer() {
        // Bindings are registered before the activity starts, so its bindService calls connect to
        // these same service instances.
        for (Class<? extends Service> cls : List.of(AudioCacheService.class, AudioService.class)) {
            Intent binding = new Intent(app, cls);
            // Remembered so that deliver can skip the start that Robolectric records for each
            // bind.
            bindings.add(binding);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(binding,
                    binding.getComponent(), service(cls).onBind(binding));
        }
        player = Robolectric.buildActivity(Audioplayer_1605883570_247a4e28df.class).setup();
        settle();
        return player.get();
    }

    /**
     * The one instance of a service, created on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // Keyed by class name, because deliver looks controllers up by the Intent's component
        // class name.
        return (T) services.computeIfAbsent(cls.getName(),
                name -> Robolectric.buildService(cls).create()).get();
    }

    /**
     * Hands each started service its Intent, without waiting for the work it queues. Robolectric
     * lists a binding as a start too; it is no start.
     */
    boolean deliver() {
        boolean any = false;
        // any is set after each pass through the loop body, skipped bindings included, so a
        // binding alone also reports work done.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; any = true) {
            if (bindings.stream().anyMatch(intent::filterEquals)) {
                continue;
            }
            try {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // startId grows with each delivery, so every start gets its own id.
            services.get(intent.getComponent().getClassName()).withIntent(intent)
                    .startCommand(0, ++startId);
        }
        return any;
    }

    /**
     * Runs started services, their workers, background tasks, main-thread messages and activity
     * Intents until none is left.
     */
    void settle() {
        // Three quiet passes in a row are required, since work on one queue can post to another
        // after that queue was checked.
        for (int quiet = 0; quiet < 3; ) {
            // Read before idle, which empties the queue.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= deliver();
            for (ServiceController<?> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    // An IntentService handles its Intents on its own looper, which idling the
                    // main looper does not run.
                    shadowOf(worker((IntentService) controller.get())).idle();
                }
            }
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                open(intent);
                busy = true;
            }
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            // AsyncTasks run on real pool threads, so active or queued tasks keep the loop going
            // until they finish and post back.
            busy |= tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            try {
                // Gives the pool threads time to run between passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Looper worker(IntentService service) {
        try {
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            return (Looper) looper.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void open(Intent intent) {
        // An Intent for the player goes to the running activity as a new Intent instead of
        // creating a second instance.
        if (player != null && intent.getComponent().getClassName().equals(player.get().getClass().getName())) {
            player.newIntent(intent);
            return;
        }
        try {
            opened.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The text of each visible text view, one a line.
     */
    static String screen(View view) {
        // A hidden or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Buttons and other TextView subclasses are read here as a single line each.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(screen(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
