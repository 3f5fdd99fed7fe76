/*
 * Runs one Robolectric application for a test and moves its work forward. The constructor readies
 * the lock screen, the ringtone and the connectivity receiver, and backend() points settings at a
 * new Backend. pump and await idle the main looper and deliver each started service and activity
 * through controllers kept in the services and activities maps, and they destroy activities that
 * are finishing. Tests read the results through the recorded intents and the lookups by class or
 * module name, and they call stop afterwards so the backend shuts down.
 */
package com.ralrario;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.ralrario.backend.Backend;
import com.ralrario.module.sharedpreferences.SharedHandler;
import com.ralrario.state.MessagingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the tests: runs the main looper, delivers started services to the one
 * running instance of each (an IntentService that stopped itself is destroyed), launches started
 * activities (or hands a running one its new intent), and delivers pushes to MessagingService.
 */
class Host {

    /**
     * The single application Robolectric made for this test; every helper works on it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every activity intent pump has taken, in order. Tests clear it so that only later intents
     * are counted.
     */
    final List<Intent> startedActivities = new ArrayList<>();
    /**
     * Every service intent delivered, in order, including intents for services that were later
     * destroyed.
     */
    final List<Intent> startedServices = new ArrayList<>();
    /**
     * One live controller per service class, made on the first start, so later starts reach the
     * same instance.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    final Map<Class<?>, ActivityController<? extends Activity>> activities = new HashMap<>();
    Backend backend;
    /**
     * Grows by one for each delivered start and is compared with the id the service passed to
     * stopSelf.
     */
    private int startId;

    Host() {
        // The lock screen shows, with a default ringtone that plays.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // Duration 1000 ms and preparation delay 0, so MediaPlayer can prepare and play the
        // default ringtone at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Android hands a broadcast that names its receiver's class to the manifest's receiver alone; Robolectric
        // to every registered receiver of that class. So the receiver that the app registered for connectivity
        // listens through one of another class.
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            // Only a receiver for CONNECTIVITY_ACTION is replaced; the replacement keeps the
            // original filter and forwards every intent to the original receiver.
            if (registered.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                app.unregisterReceiver(registered.broadcastReceiver);
                app.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        registered.broadcastReceiver.onReceive(context, intent);
                    }
                }, registered.intentFilter);
            }
        }
    }

    /** Starts the backend stand-in and points the staging URIs at it. */
    Backend backend() throws Exception {
        // Each call makes a new Backend and keeps it in the field, so that stop can shut it down.
        backend = new Backend();
        SharedHandler settings = SharedHandler.instance(app);
        settings.putExtra("staging", true);
        settings.putExtra("stagingUri", backend.httpUri());
        settings.putExtra("stagingWsUri", backend.wsUri());
        return backend;
    }

    /** Installs a launcher that takes badge counts by broadcast, as ShortcutBadger's default badger sends them. */
    void launcher() {
        // A home activity and a badge receiver are registered under one package, so ShortcutBadger
        // finds a home screen that accepts badge broadcasts.
        ComponentName home = new ComponentName("fr.neamar.kiss", "fr.neamar.kiss.MainActivity");
        ComponentName badges = new ComponentName("fr.neamar.kiss", "fr.neamar.kiss.BadgeReceiver");
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(home);
        packages.addIntentFilterForActivity(home, homeFilter);
        packages.addReceiverIfNotPresent(badges);
        packages.addIntentFilterForReceiver(badges, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        // ShortcutBadger caches in static fields whether badges work and which badger to use.
        // Clearing both makes it look again and find the launcher just installed.
        ReflectionHelpers.setStaticField(ShortcutBadger.class, "sIsBadgeCounterSupported", null);
        ReflectionHelpers.setStaticField(ShortcutBadger.class, "sShortcutBadger", null);
    }

    /** The launcher badge last set. */
    int badge() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Scans from the newest broadcast back, so the last count wins; it gives -1 if that
        // broadcast lacks badge_count.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i).getIntExtra("badge_count", -1);
            }
        }
        throw new AssertionError("No badge set");
    }

    void stop() throws Exception {
        if (backend != null) {
            backend.stop();
        }
    }

    /** The module of that name, as the React host made it from RalrarioApp's packages. */
    @SuppressWarnings("unchecked")
    <T extends NativeModule> T module(String name) {
        // Returns the first module whose getName matches. The cast is unchecked, so a wrong T
        // fails only where the caller uses the result.
        for (NativeModule module : ((RalrarioApp) app).getReactNativeHost().getReactInstanceManager().getNativeModules()) {
            if (module.getName().equals(name)) {
                return (T) module;
            }
        }
        throw new AssertionError("No module " + name);
    }

    void push(String... keysAndValues) {
        // Keys and values alternate: push("message", "DismissCall") puts message=DismissCall. An
        // odd number of arguments throws ArrayIndexOutOfBoundsException on the last key.
        Intent intent = new Intent(FirebaseMessagingService.MESSAGING_EVENT).setClass(app, MessagingService.class);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Under Robolectric, startService only records the intent; the pump that follows delivers
        // it.
        app.startService(intent);
        pump();
    }

    /** Runs what is due on the main looper and delivers what was started, until nothing is left. */
    void pump() {
        // At most 200 rounds, so services that keep starting each other cannot hang a test. Each
        // round handles one item: a service first, otherwise an activity, otherwise one finishing
        // activity. It returns once none is left.
        for (int i = 0; i < 200; i++) {
            // Idling first runs posted work, which may start more services or activities.
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app).getNextStartedService();
            // An activity is taken only when no service is waiting, so services are always
            // delivered before activities.
            Intent activity = service == null ? shadowOf(app).getNextStartedActivity() : null;
            if (service != null) {
                deliverService(service);
            } else if (activity != null) {
                startedActivities.add(activity);
                launch(activity);
            } else if (!finishActivities()) {
                return;
            }
        }
    }

    /** Pumps until the condition holds, for at most ten seconds. */
    void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Checks every 20 ms of wall time, pumping before each check so that work other threads
        // posted during the sleep is run.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("Timed out waiting for " + what);
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T activity(Class<T> cls) {
        ActivityController<? extends Activity> controller = activities.get(cls);
        // Null once pump has destroyed a finishing activity of this class.
        return controller == null ? null : (T) controller.get();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        return controller == null ? null : (T) controller.get();
    }

    private void deliverService(Intent intent) {
        startedServices.add(intent);
        Class<? extends Service> cls = classOf(intent);
        // create runs only on the first start; later intents reach the same instance through
        // onStartCommand.
        ServiceController<? extends Service> controller = services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create());
        controller.withIntent(intent).startCommand(0, ++startId);
        if (controller.get() instanceof IntentService) {
            // An IntentService handles intents on its own looper, so idling that looper runs
            // onHandleIntent before this method returns.
            shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
            // Android destroys an IntentService that stopped itself with the latest start id.
            if (shadowOf(controller.get()).getStopSelfId() == startId) {
                // Removed so that the next start creates a fresh instance.
                services.remove(cls).destroy();
            }
        }
    }

    private void launch(Intent intent) {
        // Intents with no component or for another package, such as ACTION_CALL for tel:123, are
        // recorded by pump but not launched.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            return;
        }
        Class<? extends Activity> cls = classOf(intent);
        ActivityController<? extends Activity> running = activities.get(cls);
        if (running != null) {
            // A running activity gets the new intent and is resumed, so each class keeps a single
            // instance.
            running.newIntent(intent).resume();
        } else {
            // setup takes a new activity through create, start, postCreate, resume and visible.
            activities.put(cls, Robolectric.buildActivity(cls, intent).setup());
        }
    }

    private boolean finishActivities() {
        // Returns after removing one entry, because removing while iterating would break the loop;
        // pump calls it again for any others.
        for (Map.Entry<Class<?>, ActivityController<? extends Activity>> entry : activities.entrySet()) {
            if (entry.getValue().get().isFinishing()) {
                entry.getValue().pause().stop().destroy();
                activities.remove(entry.getKey());
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> classOf(Intent intent) {
        try {
            // The intent must name a component, or getComponent() is null and this line throws.
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Keeps what a module's promise got, as JavaScript would. */
    static class Result implements Promise {
        /**
         * Left unchanged by a reject, so a reused Result keeps the last resolved value.
         */
        Object value;
        String code;
        /**
         * Never reset, so a reused Result stays true after its first answer.
         */
        boolean settled;

        @Override
        public void resolve(Object value) {
            this.value = value;
            settled = true;
        }

        @Override
        public void reject(String code, String message) {
            this.code = code;
            settled = true;
        }

        @Override
        public void reject(String code, Throwable throwable) {
            // Only the message is kept; the throwable itself is dropped.
            reject(code, throwable.getMessage());
        }

        @Override
        public void reject(Throwable throwable) {
            // A reject without a code records EUNSPECIFIED as its code.
            reject("EUNSPECIFIED", throwable.getMessage());
        }
    }
}
