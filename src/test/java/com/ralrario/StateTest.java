/*
 * Checks how the state manager keeps the backend's push-token registration in step with the
 * logged-in user, against a Backend that records each request line and the registrations it holds.
 * Before each test the backend is started, the launcher activity is brought up and the module is
 * fetched; after each test the Host is stopped. Registration keys are the first id, user id and
 * app id joined by slashes, and each value is the token and an in-call flag, so asserts compare
 * against strings of that form. Backend work arrives asynchronously, so asserts on it go through
 * host.await, and marker() gives a point by which earlier requests have arrived.
 */
package com.ralrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.ralrario.backend.Backend;
import com.ralrario.receiver.state.StateManagerState;
import com.ralrario.state.HttpStateUpdater;
import com.ralrario.state.MessagingService;
import com.ralrario.state.RNStateManagerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class StateTest {

    private final Host host = new Host();
    /**
     * The id and token are read once and rebuilt into the keys and values the backend is expected
     * to hold.
     */
    private final String appId = FirebaseInstanceId.getInstance().getId();
    private final String token = FirebaseInstanceId.getInstance().getToken();
    private final UUID cc = UUID.randomUUID();
    private final UUID user = UUID.randomUUID();
    private Backend backend;
    private RNStateManagerModule state;

    @Before
    public void start() throws Exception {
        backend = host.backend();
        host.launcher();
        state = host.module("RNStateManagerModule");
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /**
     * For example, a random first id, user id and this app's id give a key like first/user/appId.
     */
    private String key(UUID cc, UUID user) {
        return cc + "/" + user + "/" + appId;
    }

    /**
     * Only a pump runs before the check, so the promise must already hold true.
     */
    private void login(UUID cc, UUID user) {
        Host.Result result = new Host.Result();
        state.login(cc.toString(), user.toString(), "Agent", result);
        host.pump();
        assertEquals(true, result.value);
    }

    /**
     * Sets the active network to connected or disconnected WiFi, which is what the app reads to
     * decide whether it is online.
     */
    private void setOnline(boolean online) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    /** Sends a token refresh and waits for its ping: requests sent before it have arrived by then. */
    private void marker() throws InterruptedException {
        // Counts requests first, so only a request arriving after this call ends the wait.
        int before = backend.requests.size();
        host.app.startService(new Intent(FirebaseMessagingService.NEW_TOKEN).setClass(host.app, MessagingService.class).putExtra("token", "t"));
        host.await("the marker ping", () -> backend.requests.size() > before);
    }

    /** Login registers, another user's login revokes the first, the same user only pings, logout revokes and clears. */
    @Test
    public void loginRevokesOtherUserAndLogoutClears() throws Exception {
        login(cc, user);
        // A new registration holds the token and false, meaning not in a call.
        host.await("the registration", () -> (token + "/false").equals(backend.registrations.get(key(cc, user))));

        UUID other = UUID.randomUUID();
        // Another user on the same first id: the first registration is deleted, and the DELETE
        // reaches the backend before the new POST.
        login(cc, other);
        host.await("the second registration", () -> backend.registrations.containsKey(key(cc, other)));
        assertFalse(backend.registrations.containsKey(key(cc, user)));
        assertTrue(backend.requests.indexOf("DELETE /firebase/token/delete/" + key(cc, user))
                < backend.requests.indexOf("POST /firebase/token/update/" + key(cc, other) + "/" + token + "/false"));

        // The same user logging in again sends only an update POST, no delete.
        backend.requests.clear();
        login(cc, other);
        host.await("the ping", () -> !backend.requests.isEmpty());
        assertTrue(backend.requests.get(0).startsWith("POST "));

        Host.Result result = new Host.Result();
        // Logout deletes the registration, forgets the stored user id and sets the badge to zero.
        state.logout(cc.toString(), other.toString(), result);
        host.pump();
        host.await("the revoke", backend.registrations::isEmpty);
        assertNull(new StateManagerState(host.app).getUserId());
        assertEquals(0, host.badge());
    }

    /** A logout while offline is queued, and delivered when connectivity comes back (to the receiver the app registered). */
    @Test
    public void offlineLogoutRevokesWhenOnlineAgain() throws Exception {
        login(cc, user);
        host.await("the registration", () -> backend.registrations.containsKey(key(cc, user)));
        // While offline, the logout's revoke is queued in StateManagerState instead of being sent.
        setOnline(false);
        state.logout(cc.toString(), user.toString(), new Host.Result());
        host.pump();
        assertEquals(1, new StateManagerState(host.app).revokeOnAvailable().size());

        setOnline(true);
        // Back online, the connectivity broadcast delivers the queued revoke and empties the
        // queue.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.await("the queued revoke", backend.registrations::isEmpty);
        assertTrue(new StateManagerState(host.app).revokeOnAvailable().isEmpty());
    }

    /** An id that is not a UUID rejects the promise and changes nothing. */
    @Test
    public void loginWithBadIdRejects() {
        Host.Result result = new Host.Result();
        state.login(cc.toString(), "not-a-uuid", "Agent", result);
        host.pump();
        // The rejected login leaves no user id stored.
        assertEquals("EUNSPECIFIED", result.code);
        assertNull(new StateManagerState(host.app).getUserId());
    }

    /** Token refresh, server pings, boot and phone-state broadcasts ping; connectivity while online does nothing. */
    @Test
    public void eventsPingOrRevoke() throws Exception {
        login(cc, user);
        host.await("the registration", () -> backend.registrations.containsKey(key(cc, user)));

        backend.requests.clear();
        // While already online, a connectivity broadcast sends nothing: after the marker, the only
        // request left is the marker's own update POST.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.pump();
        marker();
        assertEquals(List.of("POST /firebase/token/update/" + key(cc, user) + "/" + token + "/false"), backend.requests);

        UUID stranger = UUID.randomUUID();
        // A ping naming another user makes the device revoke that user's key under its own app id,
        // not the old-app id the ping lists.
        backend.registrations.put(cc + "/" + stranger + "/old-app", "x/false");
        // The ping's appId field is a JSON array given as a string.
        host.push("message", "ping", "ccId", cc.toString(), "userId", stranger.toString(), "appId", "[\"old-app\"]");
        host.await("the stranger's revoke", () -> backend.requests.contains("DELETE /firebase/token/delete/" + cc + "/" + stranger + "/" + appId));

        backend.requests.clear();
        // A ping for the logged-in user and this app id is answered with an update POST.
        host.push("message", "ping", "ccId", cc.toString(), "userId", user.toString(), "appId", "[\"" + appId + "\"]");
        host.await("the ping", () -> !backend.requests.isEmpty());
        assertTrue(backend.requests.get(0).startsWith("POST /firebase/token/update/" + key(cc, user)));

        // The call state is set on the shadow and broadcast together; once off hook, the
        // registration's flag turns true.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        host.await("the in-call ping", () -> (token + "/true").equals(backend.registrations.get(key(cc, user))));

        shadowOf(host.app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Back to idle, a boot broadcast pings again and the flag returns to false.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.await("the boot ping", () -> (token + "/false").equals(backend.registrations.get(key(cc, user))));
    }

    /** App id, SIM number, battery-optimisation state and the system prompt (once only the first time). */
    @Test
    public void deviceFactsForJavaScript() throws Exception {
        Host.Result result = new Host.Result();
        state.getAppId(result);
        assertEquals(appId, result.value);

        TelephonyManager telephony = host.app.getSystemService(TelephonyManager.class);
        // With no SIM present, the number reads as the empty string.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        state.readSimNumber(result);
        assertEquals("", result.value);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setLine1Number("+15550100");
        state.readSimNumber(result);
        assertEquals("+15550100", result.value);

        // MainActivity is up and the started list is cleared, so any settings prompt below is the
        // only started activity.
        host.app.startActivity(MainActivity.createIntent(host.app));
        host.pump();
        host.startedActivities.clear();
        PowerManager power = host.app.getSystemService(PowerManager.class);
        // When the app already ignores optimisations, the request starts nothing.
        shadowOf(power).setIgnoringBatteryOptimizations(host.app.getPackageName(), true);
        state.isIgnoringAndroidOpts(result);
        assertEquals(true, result.value);
        state.requestIgnoreAndroidOpts();
        host.pump();
        assertTrue(host.startedActivities.isEmpty());

        shadowOf(power).setIgnoringBatteryOptimizations(host.app.getPackageName(), false);
        // Called twice while optimisations apply, the first-time request starts the prompt only
        // once, with a package URI for this app.
        state.requestIgnoreAndroidOptsFirstTime();
        state.requestIgnoreAndroidOptsFirstTime();
        host.pump();
        assertEquals(1, host.startedActivities.size());
        Intent prompt = host.startedActivities.get(0);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.getAction());
        assertEquals("package:com.ralrario", prompt.getDataString());
    }

    /** A rejected call reaches the backend with its five path parts. */
    @Test
    public void rejectCallReachesBackend() throws Exception {
        UUID session = UUID.randomUUID();
        // The five parts arrive as first id, user, session, task string and queue, joined by
        // slashes.
        HttpStateUpdater.rejectCall(host.app, session, "t1", user, cc, "queue");
        host.await("the reject", () -> backend.rejects.equals(new ArrayList<>(List.of(cc + "/" + user + "/" + session + "/t1/queue"))));
    }
}
