/*
 * Runs call legs as an Android service and ties together their state, notifications, ringing and
 * the full-screen call screen. Static helpers at the bottom build intents. onStartCommand passes
 * each intent through ServiceHandler to onHandleIntent, whose switch on the action calls one
 * handler per action. Handlers read and change shared state: the activeCalls map of leg to
 * SingleCallState, the leg shown full screen, whether that screen is displayed, and the mute and
 * speaker flags. Adding the first leg starts foreground mode and call audio, and removing the last
 * leg stops them and resets the shared state. State changes then reach the notification and, when
 * that leg is shown full screen, CallActivity.
 */
package com.ralrario.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.telecom.TelecomManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ralrario.CallActivity;
import com.ralrario.R;
import com.ralrario.receiver.state.StateManagerState;
import com.ralrario.state.WebRTCState;
import com.ralrario.state.call.CallStateActions;
import com.ralrario.state.call.ClientCallState;
import com.ralrario.state.call.SingleCallState;
import com.ralrario.state.call.WebRTCMediaSource;
import com.ralrario.util.DrawableUtils;
import com.ralrario.util.RalrarioLogger;
import com.ralrario.webRTC.CallLegId;
import com.ralrario.webRTC.RTCAudioManager;
import com.ralrario.webRTC.ScreenOnOff;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class CallService extends Service {

    private static final String TAG = "CallService";

    /**
     * Public flag that other components can read: set when the first leg is added and cleared when
     * the last leg is removed.
     */
    public static AtomicBoolean hasActiveCall = new AtomicBoolean(false);

    /**
     * Static, so one WebRTCState is shared by every instance of this service in the process;
     * onCreate only builds it when it is still null.
     */
    private static WebRTCState webRTCState;
    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;
    /**
     * Every live call leg, keyed by its CallLegId. Its size decides first-call setup, foreground
     * notification reuse and whether ringing or a call-waiting tone is used.
     */
    private Map<CallLegId, SingleCallState> activeCalls = new HashMap<>();
    private RTCAudioManager rtcAudioManager = null;
    /**
     * Mute and speaker flags apply to all legs together; addActiveCall resets both to false when
     * the first leg arrives.
     */
    private Boolean muteMic = false;
    private Boolean speakerphone = false;
    /**
     * Leg whose state is pushed to CallActivity; updateActivity ignores updates for any other leg.
     */
    private CallLegId fullScreenCall = null;
    /**
     * True while the call screen is believed visible; updateActivity only refreshes the screen
     * when this is set or the call is released.
     */
    private boolean activityDisplayed = false;
    private ScreenOnOff screenOnOff = null;


    private static Method telephonyEndCall = null;
    private static Object telephonyObject = null;


    private static AudioManager audioManager = null;
    private static Vibrator vibrator = null;
    private static TelecomManager telecomManager = null;
    private Ringtone ringtone = null;
    private NotificationManager notificationManager = null;
    /**
     * Id 1 is kept for the notification that holds the service in the foreground, and extra legs
     * count up from 2. Example: the first leg gets 1, the second 2 and the third 3, and after the
     * last leg is removed the counter goes back to 2.
     */
    private final Integer foregroundNotification = 1;
    private Integer nextNotificationId = foregroundNotification + 1;

    private final static String NOTIFICATION_CHANNEL_ID_INCOMING_NEW = "com.ralrario.service.CallService.NOTIFICATION_CHANNEL_ID_INCOMING_NEW";
    private final static String NOTIFICATION_CHANNEL_ID_OUTGOING_NEW = "com.ralrario.service.CallService.NOTIFICATION_CHANNEL_ID_OUTGOING_NEW";
    private final static String NOTIFICATION_CHANNEL_ID = "com.ralrario.service.CallService.NOTIFICATION_CHANNEL_ID";


    /**
     * Needs to run before notifications are posted on Android O and later, because
     * createNotification only sets a channel id there. Both channels share the same name and
     * description. Incoming uses high importance so its full-screen intent and actions show, and
     * outgoing uses low importance. The channel under NOTIFICATION_CHANNEL_ID is deleted.
     */
    public static void buildChannel(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = ctx.getString(R.string.call_incoming_channel_name);
            String description = ctx.getString(R.string.call_incoming_channel_desc);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel incomingChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_INCOMING_NEW, name, importance);
            incomingChannel.setDescription(description);


            NotificationChannel outgoingChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_OUTGOING_NEW, name, NotificationManager.IMPORTANCE_LOW);
            outgoingChannel.setDescription(description);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(incomingChannel);
                notificationManager.createNotificationChannel(outgoingChannel);
                notificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID);
            }
        }
    }

    private void setUpTelephony() {
        if (telephonyEndCall == null || telephonyObject == null) {
            try {
                Class clazz = Class.forName("com.android.internal.telephony.ITelephony");
                Class[] classes = clazz.getClasses();
                Class<?> stubClass = classes[0];
                Class<?> serviceManagerClass = Class
                        .forName("android.os.ServiceManager");
                Class<?> serviceManagerNativeClass = Class
                        .forName("android.os.ServiceManagerNative");
                Method getService =
                        serviceManagerClass.getMethod("getService",
                                String.class);
                Method tempInterfaceMethod = serviceManagerNativeClass
                        .getMethod("asInterface", IBinder.class);
                Binder tmpBinder = new Binder();
                tmpBinder.attachInterface(null, "fake");
                Object serviceManagerObject = tempInterfaceMethod
                        .invoke(null, tmpBinder);
                IBinder retbinder = (IBinder) getService.invoke(
                        serviceManagerObject, "phone");

                Method serviceMethod = stubClass.getMethod("asInterface",
                        IBinder.class);

                telephonyObject = serviceMethod.invoke(null, retbinder);
                telephonyEndCall = clazz.getMethod("endCall");
            } catch (Exception e) {
                RalrarioLogger.error(TAG, "Unable to create telephonyObject and/or telephonyEndCall");
                e.printStackTrace();
            }
        }
    }


    /**
     * Each system service is only fetched when its field is still null. The HandlerThread must be
     * started before its looper is read, and the handler has to exist before onStartCommand runs.
     */
    @Override
    public void onCreate() {
        if (webRTCState == null) {
            webRTCState = new WebRTCState(this);
        }
        if (rtcAudioManager == null) {
            rtcAudioManager = RTCAudioManager.create(this);
        }
        if (screenOnOff == null) {
            screenOnOff = ScreenOnOff.create(this);
        }
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        HandlerThread thread = new HandlerThread("CallService-thread");
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new CallService.ServiceHandler(mServiceLooper);
        setupMedia();
        setUpTelephony();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startId and the intent ride in the message; the handler only reads msg.obj.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.handleMessage(msg);
        // START_NOT_STICKY: the system does not recreate the service with a null intent after it
        // is killed, so onHandleIntent never sees a null intent from a restart.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the HandlerThread created in onCreate.
        mServiceLooper.quit();
    }

    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);

        }

        @Override
        public void handleMessage(Message msg) {
            onHandleIntent((Intent) msg.obj);
        }
    }

    /**
     * Each action reads its own extras: legs as a Serializable CallLegId, the outgoing callId as a
     * Serializable UUID, and the notification sessionId as a String parsed with UUID.fromString,
     * which throws on a malformed value.
     */
    private void onHandleIntent(Intent intent) {
        RalrarioLogger.info(TAG, "handleIntent: " + intent.getAction() + " data: " + intent.getExtras().toString());
        switch (intent.getAction()) {
            case CALL_NOTIFICATION:
                newCall(
                        UUID.fromString(intent.getStringExtra("sessionId")),
                        intent.getStringExtra("tag"),
                        intent.getStringExtra("auth"),
                        intent.getStringExtra("media")
                );
                break;
            case CANCEL_CALL:
                cancelCall(
                        (CallLegId) intent.getSerializableExtra("legId"),
                        intent.getBooleanExtra("fromActivity", false)
                );
                break;
            case CALL_STATE_ACTION:
                stateAction(
                        (CallLegId) intent.getSerializableExtra("legId"),
                        (CallStateActions.Action) intent.getSerializableExtra("action")
                );
                break;
            case CALL_SCREEN_RESUMED:
                activityResumed(
                        (CallLegId) intent.getSerializableExtra("legId"),
                        intent.getLongExtra("lastReceived", -1L)
                );
                break;
            case CALL_SCREEN_CLOSED:
                callScreenClosed(
                        (CallLegId) intent.getSerializableExtra("legId")
                );
                break;
            case TOGGLE_SPEAKER:
                // Speaker and mic toggles flip a global flag and push it to the full-screen leg.
                // If fullScreenCall is null, getCallState returns null and updateFullscreenCall
                // sends a null state to CallActivity.
                speakerphone = !speakerphone;
                rtcAudioManager.setSpeakerphoneOn(speakerphone);
                updateFullscreenCall(getCallState(fullScreenCall), fullScreenCall, false);
                break;
            case TOGGLE_MIC:
                // The UI is refreshed with the new mute flag before WebRTC applies it to the given
                // leg.
                muteMic = !muteMic;
                updateFullscreenCall(getCallState(fullScreenCall), fullScreenCall, false);
                webRTCState.setMicrophoneMute(muteMic, (CallLegId) intent.getSerializableExtra("legId"));
                break;
            case OUTGOING_CALL:
                outgoingCall(
                        (UUID) intent.getSerializableExtra("callId"),
                        intent.getStringExtra("otherParty")
                );
                break;
            case CALL_SHOW_CALL:
                showCall(
                        (CallLegId) intent.getSerializableExtra("legId")
                );
                break;
            default:
                RalrarioLogger.info(TAG, "Unknown Intent received in CallService" + intent.getAction());
                break;
        }
    }

    /**
     * With both a state and a leg, the proximity on/off sensor starts when the call is outgoing or
     * not ringing. The state is then shown, and fullScreenCall is cleared once the state is
     * released. A null state releases CallActivity through callFullscreen(null, null, true). A
     * non-null state with a null leg does nothing.
     */
    private void updateFullscreenCall(ClientCallState clientCallState, CallLegId legId, Boolean forceDisplay) {
        if (clientCallState != null && legId != null) {
            if (!clientCallState.isRingingCall() || clientCallState.outgoing) {
                // if call is not ringing, i.e. is ongoing => attempt to enabled screenOnOff sensor.
                // That is not ruled out by any event, but just verify again
                screenOnOff.start();
            }
            callFullscreen(clientCallState, legId, forceDisplay);
            if (clientCallState.released) {
                fullScreenCall = null;
            }
        } else if (clientCallState == null) {
            // release any Call activity bound to this one
            callFullscreen(null, null, true);
        }
    }

    /**
     * Returns null both for an unknown leg and for a known leg that has no client state yet.
     * HashMap allows a null key, so a null leg also gives null.
     */
    private ClientCallState getCallState(CallLegId legId) {
        SingleCallState sessionState = activeCalls.get(legId);

        ClientCallState newClientCallState = null;
        if (sessionState != null) {
            newClientCallState = sessionState.getClientCallState();
        }
        return newClientCallState;
    }

    /**
     * Only acts when nowId is the current full-screen leg. Even then the screen is refreshed only
     * if it is displayed or the call is released, so a released call still reaches CallActivity
     * after the screen was hidden.
     */
    private void updateActivity(ClientCallState newClientCallState, CallLegId nowId, Boolean forceDisplay) {
        RalrarioLogger.info(TAG, "updateActivity, fullScreenCall: " + this.fullScreenCall + " nowId " + nowId);
        if (this.fullScreenCall != null && this.fullScreenCall.equals(nowId)) {
            if (activityDisplayed || newClientCallState.released) { // since CALL_SCREEN_CLOSED is not guaranteed to be produced.
                RalrarioLogger.info(TAG, "updateFullScreenCall");
                updateFullscreenCall(newClientCallState, nowId, forceDisplay);
            }
        }
    }

    /**
     * Routes one action to the leg's SingleCallState. Action types not listed below are ignored
     * without a log.
     */
    private void stateAction(CallLegId legId, CallStateActions.Action action) {
        SingleCallState sessionState = activeCalls.get(legId);

        RalrarioLogger.info(TAG, "Call service processing an action for leg: " + legId + " action: " + action.toString());

        if (sessionState != null) {
            if (action instanceof CallStateActions.WebRTCEvent) {
                handleWebRTCEvent(sessionState, (CallStateActions.WebRTCEvent) action);
            } else if (action instanceof CallStateActions.UpdateCallState) {
                updateCallClientState(sessionState, ((CallStateActions.UpdateCallState) action).newState, false);
            } else if (action instanceof CallStateActions.SdpOffered) {
                sessionState.sdpOffered((CallStateActions.SdpOffered) action);
            } else if (action instanceof CallStateActions.CallCommandAction) {
                CallStateActions.CallCommandAction actionCommand = (CallStateActions.CallCommandAction) action;
                if (actionCommand.command == CallStateActions.CallCommandAction.CallCommand.ANSWER) {
                    // Answering makes this leg the full-screen, displayed one before the command
                    // runs. Later state updates for it then pass the check in updateActivity.
                    this.fullScreenCall = legId;
                    activityDisplayed = true;
                }
                sessionState.callCommandAction(actionCommand);
            } else if (action instanceof CallStateActions.SdpReady) {
                sessionState.webRTCSdpReady();
            }
        } else {
            RalrarioLogger.error(TAG, "Session for action not found " + legId.toString() + " : " + action);
        }
    }

    /**
     * Merges the new state with the old one, then updates the notification, the screen, release
     * and ringing in that order.
     */
    private void updateCallClientState(SingleCallState sessionState, ClientCallState newClientCallState, boolean forceDisplay) {

        ClientCallState oldClientCallState = sessionState.getClientCallState();

        ClientCallState updatedCallState =
                newClientCallState.updateConnected(oldClientCallState);

        // Read before the state is applied, because updateActivity and releaseCall can clear
        // fullScreenCall.
        boolean wasFullscreenCallBefore = sessionState.getLegId().equals(fullScreenCall);
        
        // on older devices, the only call becomes the fullscreen call when it appears or gets connected
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            // Below O_MR1 a leg becomes full screen when it first gets a state or first becomes
            // connected, and only while it is the sole active leg.
            if ((oldClientCallState == null ||
                    (!oldClientCallState.isConnectedCall() && updatedCallState.isConnectedCall()))
                    && activeCalls.size() == 1) {
                activityDisplayed = true;
                fullScreenCall = sessionState.getLegId();
            }
        }

        // True only when a call goes from not connected, or no state at all, to connected and no
        // SDP has been offered. Example: old state ringing, new state connected, getSdpOffered
        // false gives true; if the old state was already connected it gives false.
        boolean triggerFullscreen = !(oldClientCallState != null &&
                oldClientCallState.isConnectedCall()) && newClientCallState.isConnectedCall() && !sessionState.getSdpOffered();


        // The leg's state must be stored before the notification is rebuilt, because
        // updateNotification reads it back through getClientCallState.
        sessionState.callStateUpdated(updatedCallState);

        updateNotification(sessionState, sessionState.getLegId());
        updateActivity(updatedCallState, sessionState.getLegId(), triggerFullscreen);

        // Release runs after the notification and screen have seen the released state; removing
        // the leg then cancels that notification.
        if (newClientCallState.released) {
            releaseCall(sessionState, forceDisplay, wasFullscreenCallBefore);
        }

        // The first state of an incoming, unconnected leg starts ringing, or the call-waiting tone
        // when other legs exist or a phone call is in progress; see startVrrr.
        if (oldClientCallState == null && !newClientCallState.isConnectedCall() && !newClientCallState.outgoing) {
            startVrrr(); // start ringing if new ringing incoming call was scheduled
        }
        if (newClientCallState.isConnectedCall()) {
            calmDown(); // stop ringing if call is answered.
        }
    }

    /**
     * MediaClosed ends the leg. With a client state it goes through a released state so the
     * notification and screen update first; without one the leg is released directly. Every other
     * event goes to the leg itself.
     */
    private void handleWebRTCEvent(SingleCallState sessionState, CallStateActions.WebRTCEvent action) {
        switch (action.eventTpe) {
            case MediaClosed:
                if (sessionState.getClientCallState() != null) {
                    ClientCallState clientCallState = sessionState.getClientCallState();
                    ClientCallState updatedCallState = clientCallState.releaseCall();
                    updateCallClientState(sessionState, updatedCallState, false);
                } else {
                    releaseCall(sessionState, false, sessionState.getLegId().equals(fullScreenCall));
                }
                break;

            default:
                sessionState.processWebRTCEvent(action);
        }
    }


    /**
     * Also stops ringing when the released leg was the full-screen one, because calmDown is not
     * reached through updateCallClientState on this path for a connected call.
     */
    private void releaseCall(SingleCallState sessionState, boolean forceDisplay, boolean wasFullscreenCallBefore) {
        sessionState.releaseCall(forceDisplay);
        removeActiveCall(sessionState.getLegId());
        if (wasFullscreenCallBefore) {
            calmDown();
        }
    }

    /**
     * A leg is identified by sessionId plus tag, so a repeated notification for the same leg
     * reuses its SingleCallState instead of adding another. The new leg is added, with its
     * notification and first-call setup, before checking that a user is signed in.
     */
    private void newCall(UUID sessionId, String tag, String auth, String media) {
        CallLegId legId = new CallLegId(sessionId, tag);
        SingleCallState sessionState = activeCalls.get(legId);
        final boolean newLeg = sessionState == null;

        if (sessionState == null) {
            sessionState = new SingleCallState(this, webRTCState, FirebaseInstanceId.getInstance().getId(), legId);
            addActiveCall(legId, sessionState);
        }
        StateManagerState managerState = new StateManagerState(this);
        UUID ccId = managerState.getCcId();
        UUID userId = managerState.getUserId();

        // Needs both ids from StateManagerState. Media JSON is optional. Malformed JSON only logs
        // and leaves mediaSource null, and the finally block still hands the notification data to
        // the leg.
        if (ccId != null && userId != null) {
            WebRTCMediaSource mediaSource = null;
            try {
                if (media != null) {
                    mediaSource = WebRTCMediaSource.fromJson(new JSONObject(media));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                sessionState.processNotificationInfo(userId, ccId, sessionId, tag, auth, mediaSource);
            }

        } else {
            RalrarioLogger.warn(TAG, "Trying to add new call but no user logged onto this device sessionId: " + sessionId.toString() + " tag: " + tag);
            if (newLeg) {
                // The leg added above goes again, with its notification, foreground state and audio.
                removeActiveCall(legId);
            }
        }
    }

    /**
     * force, sent as the fromActivity extra, clears the full-screen leg and display flag first.
     * updateActivity then skips the activity for this leg, and wasFullscreenCallBefore ends up
     * false. Both release paths pass forceDisplay true to the leg.
     */
    private void cancelCall(CallLegId legId, boolean force) {
        SingleCallState sessionState = activeCalls.get(legId);
        if (force) {
            fullScreenCall = null;
            activityDisplayed = false;
        }

        if (sessionState != null) {
            ClientCallState clientCallState = sessionState.getClientCallState();
            if (clientCallState != null) {
                ClientCallState updatedCallState = clientCallState.releaseCall();
                updateCallClientState(sessionState, updatedCallState, true);
            } else {
                releaseCall(sessionState, true, legId.equals(fullScreenCall));
            }
        } else {
            RalrarioLogger.info(TAG, "Processing cancel call failed, no call registered with given leg");
        }
    }

    /**
     * Called when the call screen comes back. If the extra was missing, lastReceived is -1, so any
     * state with a later timeReceived is sent again.
     */
    private void activityResumed(CallLegId legId, long lastReceived) {
        activityDisplayed = true;
        ClientCallState clientCallState = getCallState(legId);
        this.fullScreenCall = legId;

        if (clientCallState != null && clientCallState.timeReceived > lastReceived) {
            // the activity has missed a newer state, show it again
            callFullscreen(clientCallState, legId, false);
        }

        // An incoming ringing leg rings here only when it is the only leg, and the sensor is
        // stopped so the screen stays on while ringing. Any other known state turns the sensor on.
        if (clientCallState != null && clientCallState.isRingingCall() && !clientCallState.outgoing) { // Normally we would start vrrr now. But it is scheduled.. till UI is ready
            if (activeCalls.size() == 1) {
                startVrrr();
            }
            screenOnOff.stop();
        } else if (clientCallState != null) {
            screenOnOff.start();
        }
    }

    /**
     * Reached from the notification content intent. Marks the leg full screen and displayed so
     * updateActivity passes its check and shows it.
     */
    private void showCall(CallLegId legId) {
        ClientCallState clientCallState = getCallState(legId);

        if (clientCallState != null) {
            activityDisplayed = true;
            this.fullScreenCall = legId;
            updateActivity(clientCallState, legId, false);
        } else {
            RalrarioLogger.warn(TAG,"Should show a call that does not exists anymore..");
        }

    }

    /**
     * fullScreenCall is kept so a later resume or show can reuse it. The sensor keeps running when
     * it reads near, so a screen turned off by the proximity sensor can turn back on.
     */
    private void callScreenClosed(CallLegId legId) {
        activityDisplayed = false;
        if (legId.equals(fullScreenCall)) {
            RalrarioLogger.info(TAG, "Closed call screen... remembering last fullScreen");
            // if sensor has close reading, do not stop our sensor. If screen got closed manually, stop the sensor
            if (!screenOnOff.sensorReportsNearState()) {
                screenOnOff.stop();
            }
            calmDown();
        }
    }

    /**
     * Lists other active legs that CallActivity can offer, keyed by session id. Legs with no other
     * party or that are not active are skipped. Two legs with the same session id share one key,
     * and the later one in iteration order wins.
     */
    private Map<UUID, String> transferToOthers(CallLegId currentId) {
        Map<UUID, String> result = new HashMap<>();

        for (CallLegId id : activeCalls.keySet()) {
            SingleCallState state = activeCalls.get(id);
            String otherParty = state.otherParty();
            if (id != null && !id.equals(currentId) && otherParty != null && state.activeCall()) {
                result.put(id.getSessionId(), otherParty);
            }
        }
        return result;
    }

    /**
     * The leg is put in the map first, so a size of 1 means this is the first leg. The first leg
     * takes the foreground notification and starts call audio unmuted, with speaker off.
     */
    private void addActiveCall(CallLegId legId, SingleCallState sessionState) {
        activeCalls.put(legId, sessionState);
        boolean firstCall = activeCalls.size() == 1;
        addNotification(sessionState, legId, firstCall);

        if (firstCall) {
            hasActiveCall.set(true);
            rtcAudioManager.start();
            webRTCState.setMicrophoneMute(false, legId);
            muteMic = false;
            speakerphone = false;
            NotificationService.callActivity(this, true);
        }
    }

    /**
     * The leg is taken out of the map before removeNotification, which relies on activeCalls
     * already missing it. Returns the removed state, or null if the leg was unknown.
     */
    private SingleCallState removeActiveCall(CallLegId legId) {
        SingleCallState sessionState = activeCalls.remove(legId);
        removeNotification(sessionState);

        if (sessionState != null && legId.equals(fullScreenCall)) {
            callFullscreen(null, null, true);
        }

        // The last leg gone resets all shared call state: audio, sensor, mute, ringing, the
        // notification counter and the full-screen tracking.
        if (activeCalls.isEmpty()) {
            hasActiveCall.set(false);
            rtcAudioManager.stop();
            screenOnOff.stop();
            webRTCState.setMicrophoneMute(false, legId);
            NotificationService.callActivity(this, false);
            calmDown();

            nextNotificationId = foregroundNotification + 1;
            activityDisplayed = false;
            fullScreenCall = null;
        }
        return sessionState;
    }

    /**
     * Outgoing legs use tag "i". They go full screen and displayed at once, and the sensor starts
     * without waiting for a state change.
     */
    private void outgoingCall(UUID callId, String otherParty) {
        CallLegId legId = new CallLegId(callId, "i");
        SingleCallState sessionState =
                new SingleCallState(this, webRTCState, legId, otherParty, FirebaseInstanceId.getInstance().getId());
        addActiveCall(legId, sessionState);

        screenOnOff.start();

        activityDisplayed = true;
        this.fullScreenCall = legId;
        updateActivity(sessionState.getClientCallState(), legId, false);
    }

    /**
     * Updates fullScreenCall to the given leg, which may be null, before the screen gets the
     * state, the transfer list and the global mute and speaker flags.
     */
    private void callFullscreen(ClientCallState clientCallState, CallLegId currentLegId, boolean forceDisplay) {
        fullScreenCall = currentLegId;
        CallActivity.displayCall(this, clientCallState, currentLegId, transferToOthers(currentLegId), muteMic, speakerphone, forceDisplay);
    }


    /**
     * The first leg gets id 1 and puts the service in the foreground with startForeground. Any
     * later leg takes the next counter value and is posted as a normal notification.
     */
    private void addNotification(SingleCallState sessionState, CallLegId legId, Boolean isFirstSessionState) {
        Integer notificationId;
        if (isFirstSessionState) {
            notificationId = foregroundNotification;
        } else {
            notificationId = nextNotificationId;
            nextNotificationId = nextNotificationId + 1;
        }
        sessionState.setNotificationId(notificationId);

        Notification notification = createNotification(sessionState.getClientCallState(), legId, sessionState.getNotificationId(), sessionState.getOutgoing());
        if (isFirstSessionState) {
            startForeground(notificationId, notification);
        } else {
            notificationManager.notify(sessionState.getNotificationId(), notification);
        }

    }

    private void updateNotification(SingleCallState sessionState, CallLegId legId) {
        // -1 is treated as no notification id assigned.
        if (sessionState == null || sessionState.getNotificationId() == -1) {
            RalrarioLogger.info(TAG, "Trying to update non existent notification?");
        } else {
            Notification notification = createNotification(sessionState.getClientCallState(), legId, sessionState.getNotificationId(), sessionState.getOutgoing());
            notificationManager.notify(sessionState.getNotificationId(), notification);
        }
    }

    /**
     * Removing the foreground leg while others remain moves id 1 to the first leg in HashMap
     * iteration order, which is not fixed. Its notification is rebuilt under id 1, its old id is
     * cancelled and its stored id is updated. Otherwise the foreground is dropped or the leg's own
     * id is cancelled.
     */
    private void removeNotification(SingleCallState sessionState) {
        if (sessionState == null) {
            RalrarioLogger.info(TAG, "Trying to remove non existent notification?");
        } else if (Objects.equals(sessionState.getNotificationId(), foregroundNotification)) {
            if (activeCalls.isEmpty()) {
                stopForeground(true);
            } else {
                // ensure some other notification will be used as foreground
                Map.Entry<CallLegId, SingleCallState> entry = activeCalls.entrySet().iterator().next();

                Notification notification = createNotification(entry.getValue().getClientCallState(), entry.getKey(), foregroundNotification, entry.getValue().getOutgoing());
                notificationManager.cancel(entry.getValue().getNotificationId());
                notificationManager.notify(foregroundNotification, notification);
                entry.getValue().setNotificationId(foregroundNotification);
            }
        } else {
            notificationManager.cancel(sessionState.getNotificationId());
        }
    }

    /**
     * requestCode is the notification id, so each leg gets its own pending intents.
     * FLAG_CANCEL_CURRENT replaces the previous ones for that leg on every rebuild. A null state
     * shows a generic incoming-call text. waiting is true once the call is connected.
     */
    private Notification createNotification(ClientCallState clientCallState, CallLegId legId, int requestCode, boolean outgoingCallLeg) {
        PendingIntent pendingIntent =
                PendingIntent.getService(this, requestCode, showCall(this, legId), PendingIntent.FLAG_CANCEL_CURRENT);

        String otherParty;
        if (clientCallState == null) {
            otherParty = getText(R.string.task_incoming_call).toString();
        } else {
            otherParty = clientCallState.otherParty;
        }
        boolean waiting = clientCallState != null && clientCallState.isConnectedCall();

        Notification.Builder notificationBuilder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_icons_32_call)
                .setLargeIcon(DrawableUtils.getBitmap(getApplicationContext(), R.drawable.app))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_CALL)
                .setContentIntent(pendingIntent)
                .setContentTitle(getText(R.string.call_notification))
                .setContentText(otherParty)
                .setOngoing(true);


        // Outgoing legs, and all legs below O_MR1, get a plain low-priority notification on the
        // outgoing channel whatever their state.
        if (outgoingCallLeg || Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            notificationBuilder.setPriority(Notification.PRIORITY_LOW); // for outgoing call or devices older than O_MR1, use static builder and low priority
            addToChannel(notificationBuilder, NOTIFICATION_CHANNEL_ID_OUTGOING_NEW);
        } else if (!waiting) {

            // These pending intents share requestCode but have different actions, so they stay
            // separate PendingIntents.
            PendingIntent cancelCallIntent =
                    PendingIntent.getService(this, requestCode, cancelCallIntent(this, legId, false), PendingIntent.FLAG_CANCEL_CURRENT);

            PendingIntent callActionIntent =
                    PendingIntent.getService(this, requestCode, callActionIntent(this, legId, CallStateActions.CallCommandAction.answer()), PendingIntent.FLAG_CANCEL_CURRENT);


            PendingIntent pendingIntentFullScreen =
                    CallActivity.displayCallPending(this, clientCallState, legId, transferToOthers(legId), muteMic, speakerphone, false);

            Notification.Action rejectAction = new Notification.Action.Builder(
                    Icon.createWithResource(this, R.drawable.ic_icons_32_call_end),
                    getString(R.string.reject),
                    cancelCallIntent
            ).build();

            Notification.Action answerAction = new Notification.Action.Builder(
                    Icon.createWithResource(this, R.drawable.ic_icons_32_call),
                    getString(R.string.call_answer),
                    callActionIntent
            ).build();


            notificationBuilder.setPriority(Notification.PRIORITY_HIGH); // for incoming call
            notificationBuilder.addAction(rejectAction);
            notificationBuilder.addAction(answerAction);
            // The full-screen intent lets an unconnected incoming call open CallActivity over the
            // lock screen. Reject and Answer go back to this service as CANCEL_CALL without force
            // and as an ANSWER CALL_STATE_ACTION.
            notificationBuilder.setFullScreenIntent(pendingIntentFullScreen, true);

            addToChannel(notificationBuilder, NOTIFICATION_CHANNEL_ID_INCOMING_NEW);
        } else {
            notificationBuilder.setPriority(Notification.PRIORITY_LOW); // for connected call, use static builder and low priority
            addToChannel(notificationBuilder, NOTIFICATION_CHANNEL_ID_OUTGOING_NEW);
        }
        return notificationBuilder.build();
    }


    /**
     * Channels exist only from Android O, so older builds fall back to the priority set on the
     * builder.
     */
    private void addToChannel(Notification.Builder notificationBuilder, String channelID) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(channelID);
        }
    }

    /**
     * Fetched once into static fields, so they are shared by every instance of this service in the
     * process.
     */
    private void setupMedia() {

        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        if (vibrator == null) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (telecomManager == null) {
            telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
        }

    }

    /**
     * Rings only for the sole leg when no phone call is in progress. The pattern waits 500 ms and
     * vibrates 500 ms, repeating from index 0. Vibration is skipped in silent mode, but the
     * default ringtone is played in any ringer mode and is not restarted if it is already playing.
     */
    private void startVrrr() {
        long[] pattern = {500L, 500L};
        Boolean isVrrr = activeCalls.size() == 1 && !telecomManager.isInCall();
        if (isVrrr) {
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL ||
                    audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                vibrator.vibrate(pattern, 0);
            }
            if (ringtone == null || !ringtone.isPlaying()) {
                ringtone = RingtoneManager.getRingtone(this, Settings.System.DEFAULT_RINGTONE_URI);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build();
                ringtone.setAudioAttributes(audioAttributes);
                ringtone.play();
            }
        } else {
            // multitalk preemption
            if (ringtone == null || !ringtone.isPlaying()) {
                ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_DTMF, 75);
                toneG.startTone(ToneGenerator.TONE_SUP_CALL_WAITING, 1000); // play call waiting tone.
                new Handler(Looper.getMainLooper()).postDelayed(toneG::release, 1000);
            }
        }
    }

    /**
     * Stops vibration and ringtone and can be called when nothing is ringing. The ringtone is
     * dropped so startVrrr creates a fresh one.
     */
    private void calmDown() {
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.cancel();
        }
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }


    /**
     * Action strings dispatched by the switch in onHandleIntent.
     */
    public static final String CALL_NOTIFICATION = "CallNotification";
    public static final String OUTGOING_CALL = "com.ralrario.service.CallService.OUTGOING_CALL";
    public static final String CALL_STATE_ACTION = "com.ralrario.service.CallService.CALL_STATE_ACTION";
    public static final String CANCEL_CALL = "CANCEL_CALL";
    public static final String CALL_EVENT = "com.ralrario.service.CallService.CALL_EVENT";
    public static final String CALL_SCREEN_RESUMED = "CALL_SCREEN_RESUMED";
    public static final String CALL_SCREEN_CLOSED = "CALL_SCREEN_CLOSED";
    public static final String TOGGLE_SPEAKER = "com.ralrario.service.CallService.TOGGLE_SPEAKER";
    public static final String TOGGLE_MIC = "com.ralrario.service.CallService.TOGGLE_MIC";
    public static final String CALL_SHOW_CALL = "com.ralrario.service.CallService.CALL_SHOW_CALL";


    public static Intent getIntent(Context context, String action) {
        Intent intent = new Intent(context, CallService.class);
        intent.setAction(action);
        return intent;
    }

    /**
     * Puts callId as an extra; the TOGGLE_SPEAKER handler does not read it.
     */
    public static void toggleSpeaker(Context context, UUID callId) {
        Intent intent = audioIntent(context, callId, TOGGLE_SPEAKER);
        context.startService(intent);
    }

    public static void toggleMic(Context context, UUID callId, CallLegId legId) {
        Intent intent = audioIntent(context, callId, TOGGLE_MIC);
        intent.putExtra("legId", legId);
        context.startService(intent);
    }

    private static Intent audioIntent(Context context, UUID callId, String action) {
        Intent intent = getIntent(context, action);
        intent.putExtra("callId", callId);
        return intent;
    }


    public static Intent callActionIntent(Context context, CallLegId legId, CallStateActions.Action action) {
        Intent intent = getIntent(context, CALL_STATE_ACTION);
        intent.putExtra("legId", legId);
        intent.putExtra("action", action);
        return intent;
    }

    public static void callAction(Context context, CallLegId legId, CallStateActions.Action action) {
        context.startService(callActionIntent(context, legId, action));
    }

    /**
     * callId is parsed in the caller with UUID.fromString, so a malformed id throws before the
     * service is started.
     */
    public static void outgoingCall(Context context, String callId, String otherParty) {
        Intent intent = getIntent(context, OUTGOING_CALL);
        intent.putExtra("callId", UUID.fromString(callId));
        intent.putExtra("otherParty", otherParty);
        context.startService(intent);
    }

    /**
     * force travels as the fromActivity extra, which onHandleIntent reads back as cancelCall's
     * force argument.
     */
    public static Intent cancelCallIntent(Context context, CallLegId legId, boolean force) {
        Intent intent = getIntent(context, CANCEL_CALL);
        intent.putExtra("legId", legId);
        intent.putExtra("fromActivity", force);
        return intent;
    }

    public static void cancelCall(Context context, CallLegId legId, boolean force) {
        Intent intent = cancelCallIntent(context, legId, force);
        context.startService(intent);
    }

    /**
     * Also used as the notification content intent, so tapping a call notification brings that leg
     * to full screen.
     */
    public static Intent showCall(Context context, CallLegId legId) {
        Intent intent = getIntent(context, CALL_SHOW_CALL);
        intent.putExtra("legId", legId);
        return intent;
    }

}
