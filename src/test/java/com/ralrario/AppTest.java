/*
 * Robolectric tests of app start-up and module registration, sharing one Host whose backend is
 * stopped after each test. The first stores a login and a legacy notification channel and then
 * runs onCreate. It checks that the incoming channel gets high importance, the outgoing one low,
 * that the legacy channel is deleted, and that the backend receives a ping. The second collects
 * the names of every native module the React host made and checks that none repeats and that each
 * expected name is there.
 */
package com.ralrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.facebook.react.bridge.NativeModule;
import com.ralrario.receiver.state.StateManagerState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /** Channels built, the legacy one gone, and AppCreated pings for a logged-in user. */
    @Test
    public void appStartBuildsCallChannelsAndPings() throws Exception {
        host.backend();
        UUID cc = UUID.randomUUID();
        UUID user = UUID.randomUUID();
        // The login is stored before onCreate runs, so start-up finds a user to ping for.
        new StateManagerState(host.app).userLoggedIn(cc, user);
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        String legacy = "com.ralrario.service.CallService.NOTIFICATION_CHANNEL_ID";
        // The test creates this channel itself, so the later null proves that start-up deleted it,
        // not merely that it was never made.
        notifications.createNotificationChannel(new NotificationChannel(legacy, "old", NotificationManager.IMPORTANCE_HIGH));

        host.app.onCreate();
        host.pump();

        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                notifications.getNotificationChannel("com.ralrario.service.CallService.NOTIFICATION_CHANNEL_ID_INCOMING_NEW").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                notifications.getNotificationChannel("com.ralrario.service.CallService.NOTIFICATION_CHANNEL_ID_OUTGOING_NEW").getImportance());
        assertNull(notifications.getNotificationChannel(legacy));
        // The ping arrives asynchronously, so the test polls. A matching registration key begins
        // with cc, then user, each followed by a slash.
        host.await("the ping", () -> host.backend.registrations.keySet().stream().anyMatch(k -> k.startsWith(cc + "/" + user + "/")));
    }

    /** The React host gets every module of RalrarioApp's packages, with unique names. */
    @Test
    public void reactHostRegistersEveryModuleOnce() {
        List<String> names = new ArrayList<>();
        for (NativeModule module : ((RalrarioApp) host.app).getReactNativeHost().getReactInstanceManager().getNativeModules()) {
            names.add(module.getName());
        }
        // A list and a set of the same size mean that no two modules share a name.
        assertEquals(names.size(), new HashSet<>(names).size());
        for (String name : new String[]{"RNStateManagerModule", "RNActivityManagerModule", "RNNotificationListener",
                "RNSharedPreferencesModule", "RNUtilitiesModule", "RNLoggerModule", "RNFileUtil", "RNBigInt", "RNDns", "RNID"}) {
            assertTrue(name, names.contains(name));
        }
    }
}
