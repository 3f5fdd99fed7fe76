/*
 * End-to-end Robolectric tests of the calling flow, all run against the test Backend. A push goes
 * to MessagingService, and the app posts a ringing notification whose full-screen intent opens
 * CallActivity. The screen's buttons then drive answer, hold, resume, release, mute, speaker, DTMF
 * and transfer. Each result is checked both on the screen and in what the Backend received. Before
 * every test a user is logged in and CallService's static active-call flag is cleared, and Host
 * pumps the main looper and delivers started services and activities between steps. A shadow
 * TelecomManager records when the app ends a GSM call.
 */
package com.ralrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ralrario.backend.Backend;
import com.ralrario.module.RNActivityManagerModule;
import com.ralrario.receiver.state.StateManagerState;
import com.ralrario.service.CallService;
import com.ralrario.webRTC.CallLegId;
import com.ralrario.webRTC.PeerConnectionObserver;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.RtpSender;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallTest.EndCallTelecomManager.class)
public class CallTest {

    /** Android's telecom service, recording that a GSM call was ended. */
    @Implements(TelecomManager.class)
    public static class EndCallTelecomManager extends ShadowTelecomManager {
        /**
         * Set by endCall; gsmCallsBlockedAndDialled reads it through Shadow.extract on the
         * application's telecom service.
         */
        boolean ended;

        @Implementation
        @Override
        public boolean endCall() {
            ended = true;
            // It reports success, as the real service does when a call was ended.
            return true;
        }
    }

    private final Host host = new Host();
    private final UUID cc = UUID.randomUUID();
    private final UUID user = UUID.randomUUID();
    private Backend backend;

    @Before
    public void start() throws Exception {
        backend = host.backend();
        // hasActiveCall is static, so an earlier test can leave it true. That would make a GSM
        // call get ended and would keep ended() false.
        CallService.hasActiveCall.set(false);
        // The login is stored before any push. Without a login a push opens no socket, as
        // callEndsOnDismissOrServerRelease shows.
        new StateManagerState(host.app).userLoggedIn(cc, user);
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private void push(UUID session, String tag) {
        // Sends an IncomingCall message whose auth is built from the tag, so t1 gives auth-t1, as
        // the first test checks in the leg the backend gets. The media JSON carries this device's
        // Firebase instance id.
        host.push("message", "IncomingCall", "sessionId", session.toString(), "tag", tag, "auth", "auth-" + tag,
                "media", "{\"__tpe\":\"FireBase\",\"appId\":\"" + FirebaseInstanceId.getInstance().getId() + "\"}");
    }

    private Notification callNotification() {
        // The first call's notification has id 1; a second live leg's notification appears as id 2
        // in callScreenControls.
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    private CallActivity screen() {
        // Null when no CallActivity runs, including after Host has destroyed a finishing one.
        return host.activity(CallActivity.class);
    }

    private String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // Pumps after each click, so the intents and services the click starts are delivered
        // before the caller checks anything.
        screen().findViewById(id).performClick();
        host.pump();
    }

    private boolean ended() {
        // A call counts as ended only when all three hold: the static flag is cleared, the call
        // screen is gone and notification 1 has been removed.
        return !CallService.hasActiveCall.get() && screen() == null && callNotification() == null;
    }

    /** An incoming call, ringing on the screen opened by its notification's full-screen intent. */
    private Backend.Call ringingCall(UUID session, String name) throws Exception {
        // Passes false here; the outgoing test passes true.
        Backend.Call call = backend.addCall(session, name, false);
        // Sales has a priority the app knows, so it is the one skill the connected screen shows.
        call.skills.put(new JSONObject().put("id", "s1").put("label", "Sales").put("colorScheme", 7).put("priority", "Normal").put("shape", "circle"));
        // A priority that this version does not know drops that skill alone.
        call.skills.put(new JSONObject().put("id", "s2").put("label", "Vip").put("colorScheme", 1).put("priority", "Urgent").put("shape", "circle"));
        push(session, "t1");
        // Polls until notification 1 exists and its text is the name given to addCall.
        host.await("the ringing call", () -> callNotification() != null && name.equals(String.valueOf(callNotification().extras.getCharSequence(Notification.EXTRA_TEXT))));
        // Host locks the keyguard, so the test fires the full-screen intent by hand; the pump that
        // follows then launches CallActivity.
        callNotification().fullScreenIntent.send();
        host.pump();
        return call;
    }

    private Backend.Call connectedCall(UUID session, String name) throws Exception {
        Backend.Call call = ringingCall(session, name);
        // While ringing, the left button answers; once the call is connected its label reads Hold.
        click(R.id.left_image_button);
        host.await("the connected call", () -> call.connected != null && text(R.id.left_text_view).equals("Hold"));
        return call;
    }

    /** The intent that opened the main screen; the call screen may have been refreshed meanwhile. */
    private Intent mainScreen() {
        // Throws if no MainActivity was started since the caller last cleared startedActivities,
        // which fails the test.
        return host.startedActivities.stream().filter(i -> i.getComponent().getClassName().equals(MainActivity.class.getName())).findFirst().orElseThrow();
    }

    private RtpSender sender(UUID session) {
        // CallService keeps its WebRTC state in a private static field. Reflection reaches the
        // peer connection of the leg tagged t1 through it.
        Object webRTCState = ReflectionHelpers.getStaticField(CallService.class, "webRTCState");
        Map<CallLegId, PeerConnectionObserver> observers = ReflectionHelpers.getField(webRTCState, "mPeerConnectionObservers");
        // Takes the leg's first sender, so the leg must already have one; the mute and DTMF checks
        // read its track and tone queue.
        return observers.get(new CallLegId(session, "t1")).getPeerConnection().getSenders().get(0);
    }

    /** Push, notification, socket, ringing screen; answer, hold, unhold and release from the screen. */
    @Test
    public void incomingCallIsAnsweredHeldAndReleased() throws Exception {
        UUID session = UUID.randomUUID();
        Backend.Call call = ringingCall(session, "Alice");
        // The first leg the backend got carries the logged-in ids together with the push's
        // session, its tag and the auth derived from that tag.
        assertEquals(Map.of("user_id", user.toString(), "cc_id", cc.toString(), "session_id", session.toString(),
                "leg_tag", "t1", "auth_id", "auth-t1"), call.legs.get(0));
        Notification notification = callNotification();
        assertEquals("Reject", notification.actions[0].title.toString());
        assertEquals("Answer", notification.actions[1].title.toString());
        assertEquals("Alice", text(R.id.other_party));
        assertEquals("Answer", text(R.id.left_text_view));

        click(R.id.left_image_button);
        host.await("the connected call", () -> call.connected != null && text(R.id.left_text_view).equals("Hold"));
        // AnswerCall must be the very next message after WebRTCSdpOffer among those the backend
        // received.
        assertEquals(call.received.indexOf("WebRTCSdpOffer") + 1, call.received.indexOf("AnswerCall"));
        assertEquals("Hang up", text(R.id.right_text_view));
        // The duration is shown as minutes and seconds, two digits each, for example 00:03.
        assertTrue(text(R.id.call_duration).matches("\\d\\d:\\d\\d"));
        // One child, because the skill with priority Urgent was dropped.
        assertEquals(1, ((android.view.ViewGroup) screen().findViewById(R.id.call_skills)).getChildCount());

        click(R.id.left_image_button);
        host.await("the held call", () -> text(R.id.left_text_view).equals("Resume"));
        click(R.id.left_image_button);
        // A call.held back at null means the backend has seen the resume.
        host.await("the resumed call", () -> call.held == null && text(R.id.left_text_view).equals("Hold"));

        // Kept so that its clock can still be checked after the screen closes.
        CallActivity closed = screen();
        click(R.id.right_image_button);
        host.await("the released call", () -> call.released && ended());
        assertTrue(call.received.contains("ReleaseCall"));
        // The closed screen's clock stops.
        TextView duration = closed.findViewById(R.id.call_duration);
        duration.setText("gone");
        // Two seconds more on the main looper would let a clock that is still running overwrite
        // the text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("gone", duration.getText().toString());
    }

    /** A DismissCall push and a release by the server end the call; without a login no socket opens and no call stays. */
    @Test
    public void callEndsOnDismissOrServerRelease() throws Exception {
        UUID first = UUID.randomUUID();
        ringingCall(first, "Alice");
        // The tag t1 matches the leg that is ringing.
        host.push("message", "DismissCall", "sessionId", first.toString(), "tag", "t1");
        host.await("the dismissed call", this::ended);

        // Dismissed before call control knows it, the call's screen closes once, for a call that is done.
        UUID unknown = UUID.randomUUID();
        // This session was never added to the backend, yet its notification still opens a call
        // screen.
        push(unknown, "t1");
        callNotification().fullScreenIntent.send();
        host.pump();
        // Cleared so that only the services started by the dismiss are counted below.
        host.startedServices.clear();
        host.push("message", "DismissCall", "sessionId", unknown.toString(), "tag", "t1");
        host.await("the dismissed unknown call", this::ended);
        // Exactly one CALL_SCREEN_CLOSED start followed the dismiss, and it carried callDone set
        // to true.
        assertEquals(List.of(true), host.startedServices.stream().filter(i -> CallService.CALL_SCREEN_CLOSED.equals(i.getAction())).map(i -> i.getBooleanExtra("callDone", false)).toList());

        UUID second = UUID.randomUUID();
        ringingCall(second, "Bob");
        // Here the release comes from the backend side, not from a push or from the screen.
        backend.release(second);
        host.await("the call released by the server", this::ended);

        // After logout, a push for a call the backend knows must neither join a leg nor leave any
        // call state behind.
        new StateManagerState(host.app).userLoggedOut();
        UUID third = UUID.randomUUID();
        Backend.Call refused = backend.addCall(third, "Eve", false);
        push(third, "t1");
        host.await("the call refused without a login", this::ended);
        // No leg means the app never connected for this call.
        assertTrue(refused.legs.isEmpty());
    }

    /** An outgoing call rings with only the release button; its push opens the socket and RequestMedia makes the offer. */
    @Test
    public void outgoingCallMakesOfferOnRequestMedia() throws Exception {
        UUID session = UUID.randomUUID();
        // The React module opens the outgoing screen before the backend knows the session, which
        // is only added afterwards.
        host.<RNActivityManagerModule>module("RNActivityManagerModule").outgoingCall(session.toString(), "Dave");
        host.pump();
        assertEquals("Dave", text(R.id.other_party));
        assertEquals(View.INVISIBLE, screen().findViewById(R.id.left_button_layout).getVisibility());
        assertEquals("Hang up", text(R.id.right_text_view));

        Backend.Call call = backend.addCall(session, "Dave", true);
        // The tag is i here, so the leg the backend records must carry i and not t1.
        push(session, "i");
        host.await("the offer", () -> call.received.contains("WebRTCSdpOffer"));
        assertEquals("i", call.legs.get(0).get("leg_tag"));
        click(R.id.right_image_button);
        host.await("the released call", () -> call.released && ended());
    }

    /** Mute, speaker, DTMF, transfer (to the main screen, then to another live leg) and "to app". */
    @Test
    public void callScreenControls() throws Exception {
        UUID session = UUID.randomUUID();
        Backend.Call call = connectedCall(session, "Alice");

        click(R.id.mic_button);
        // Muting disables the audio track on the leg's sender; the sender itself stays in place.
        host.await("the mute", () -> !sender(session).track().enabled());
        // The button's drawable switches to the muted microphone resource.
        assertEquals(R.drawable.ic_ico_32_microphone_muted, shadowOf(((ImageButton) screen().findViewById(R.id.mic_button)).getDrawable()).getCreatedFromResId());
        click(R.id.mic_button);
        host.await("the unmute", () -> sender(session).track().enabled());

        click(R.id.speaker_button);
        // The speaker state is read back from the system AudioManager.
        host.await("the speaker", () -> host.app.getSystemService(AudioManager.class).isSpeakerphoneOn());

        ((EditText) screen().findViewById(R.id.dtmf_input)).append("5");
        host.await("the tone", () -> sender(session).dtmf().tones().equals("5"));

        // Cleared so that mainScreen finds the MainActivity started by this click.
        host.startedActivities.clear();
        click(R.id.transfer_button);
        // With no other live leg, transfer opens the main screen carrying this session as
        // transferId, and it also puts the call on hold.
        assertEquals(session.toString(), mainScreen().getStringExtra("transferId"));
        host.await("the held call", () -> call.held != null);

        UUID other = UUID.randomUUID();
        backend.addCall(other, "Carol", false);
        // A second incoming call with tag t2 gives another live leg, posted as notification 2.
        push(other, "t2");
        host.await("the second leg's state", () -> {
            Notification second = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(2);
            return second != null && "Carol".equals(String.valueOf(second.extras.getCharSequence(Notification.EXTRA_TEXT)));
        });
        // The first call, held by the earlier transfer, is resumed before the second transfer.
        click(R.id.left_image_button);
        host.await("the resumed call", () -> call.held == null && text(R.id.left_text_view).equals("Hold"));
        click(R.id.transfer_button);
        // With another live leg, transfer shows a dialog that lists the other parties by name.
        // Picking Carol sends a transfer to her session.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Carol", dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog).clickOnItem(0);
        host.await("the consult transfer", () -> other.toString().equals(call.transferTo));

        host.startedActivities.clear();
        click(R.id.to_app_button);
        // To-app opens the main screen with no extras, unlike the transfer intent, which carries
        // transferId.
        assertNull(mainScreen().getExtras());
    }

    /** A ringing GSM call is ended only during an app call; a GSM call is dialled only with a ready SIM. */
    @Test
    public void gsmCallsBlockedAndDialled() {
        // This is the shadow installed through @Config, so its ended flag is the one the app's
        // endCall sets.
        EndCallTelecomManager telecom = Shadow.extract(host.app.getSystemService(TelecomManager.class));
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        // No app call is active yet, so the ringing GSM call is left alone.
        host.app.sendBroadcast(ringing);
        host.pump();
        assertFalse(telecom.ended);
        // The flag is set directly, without placing a real call.
        CallService.hasActiveCall.set(true);
        host.app.sendBroadcast(ringing);
        host.pump();
        assertTrue(telecom.ended);

        RNActivityManagerModule activities = host.module("RNActivityManagerModule");
        Host.Result result = new Host.Result();
        // With a ready SIM, outgoingGSMCall resolves true and starts an ACTION_CALL activity for
        // tel:123.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        activities.outgoingGSMCall("123", result);
        host.pump();
        assertEquals(true, result.value);
        assertEquals(Intent.ACTION_CALL, host.startedActivities.get(0).getAction());
        assertEquals("tel:123", host.startedActivities.get(0).getDataString());

        shadowOf(host.app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // The same Result is reused and its value becomes false. No pump comes before the assert,
        // so with an absent SIM the promise is answered during the call itself.
        activities.outgoingGSMCall("123", result);
        assertEquals(false, result.value);
    }
}
