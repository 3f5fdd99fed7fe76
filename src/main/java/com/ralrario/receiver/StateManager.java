/*
 * Receives state broadcasts and keeps the server informed of this device's login and reachability.
 * Four intent actions are mapped to internal codes: its own STATE_ACTION carrying a marshalled
 * StateEvent, connectivity changes, boot completion and phone-state changes. Logins, token
 * refreshes, app start and matching ping requests all lead to doPing. doPing fetches the Firebase
 * instance ID and token and posts them with the call state when a user is stored and the network
 * is up. Logouts and account switches revoke the previous registration, or queue the revoke in
 * StateManagerState until connectivity returns.
 */
package com.ralrario.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.ralrario.receiver.state.RevokeApp;
import com.ralrario.receiver.state.StateManagerState;
import com.ralrario.state.HttpStateUpdater;
import com.ralrario.state.NetworkState;
import com.ralrario.state.StateEvent;
import com.ralrario.state.StateEvents;
import com.ralrario.util.RalrarioLogger;

import java.util.UUID;

public class StateManager extends BroadcastReceiver {

    private static final String TAG = "StateManager";

    /**
     * This is rebuilt from the context on every onReceive, so stored values come from
     * StateManagerState rather than from this receiver. doPing's callback reads it later, after
     * onReceive has returned.
     */
    private StateManagerState managerState;

    @Override
    public void onReceive(final Context context, Intent intent) {
        managerState = new StateManagerState(context);

        RalrarioLogger.info(TAG, "StateManager handling intent" + intent);
        int action = -1;


        // Mapping the action to a number first sends any unlisted action to the default branch,
        // which only logs it.
        switch (intent.getAction()) {
            case STATE_ACTION:
                action = 0;
                break;

            case ConnectivityManager.CONNECTIVITY_ACTION:
                action = 1;
                break;

            case Intent.ACTION_BOOT_COMPLETED:
                action = 2;
                break;

            case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
                action = 3;
                break;
        }

        switch (action) {
            case 0:
                StateEvent event = StateEvent.marshaller.unmarshall(intent.getExtras().getByteArray(STATE_MESSAGE));

                if (event != null) {
                    handleAction(event, context);
                } else {
                    RalrarioLogger.warn(TAG, "The state action does not contain state message, bundle: " + intent.getExtras().toString());
                }

                break;
            case 1:
                handleNetworkChange(context);

                break;
            // Boot completion and every phone-state change both just ping, so each ping reports
            // the current in-call flag to the server.
            case 2:
                doPing(context);

                break;
            case 3:
                doPing(context);

                break;
            default:
                RalrarioLogger.info(TAG, "Could not process intent with action: " + intent.getAction());

                break;
        }
    }

    // State related methods
    private void handleAction(StateEvent event, Context context) {
        RalrarioLogger.info(TAG, "Handling action event: " + event.toString());

        if (event instanceof StateEvents.TokenRefreshed) {
            doPing(context);
        } else if (event instanceof StateEvents.UserLoginChange) {
            handleLogin((StateEvents.UserLoginChange) event, context);
        } else if (event instanceof StateEvents.PingServer) {
            StateEvents.PingServer pingServer = (StateEvents.PingServer) event;

            // A ping request for a cc or user other than the stored pair revokes the requested
            // pair for this device's instance ID instead of pinging. For example, with nobody
            // logged in the stored ids are null, equals returns false, and the request is revoked.
            if (pingServer.providedCcId.equals(managerState.getCcId()) && pingServer.providedUserId.equals(managerState.getUserId())) {
                doPing(context);
            } else {
                HttpStateUpdater.revokeToken(context, FirebaseInstanceId.getInstance().getId(), pingServer.providedCcId, pingServer.providedUserId);
            }
        } else if (event instanceof StateEvents.AppCreated) {
            doPing(context);
        }
    }

    private void handleLogin(StateEvents.UserLoginChange event, Context context) {
        if (event.isLoggedIn()) {
            UUID currentCc = managerState.getCcId();
            UUID currentUser = managerState.getUserId();

            // On login, the current registration is revoked only when a different cc or user was
            // stored; logging in again as the same pair keeps it. The revoke must run before
            // userLoggedIn, because tryRevokeCurrent reads the old ids from managerState.
            if (currentCc != null && currentUser != null) {
                if (!currentCc.equals(event.getCcId()) || !currentUser.equals(event.getUserId())) {
                    tryRevokeCurrent(context);
                }
            }

            managerState.userLoggedIn(event.getCcId(), event.getUserId());

            doPing(context);
        } else {
            // The revoke runs before userLoggedOut so that tryRevokeCurrent still sees the ids of
            // the user who is leaving.
            tryRevokeCurrent(context);

            managerState.userLoggedOut();
        }
    }

    // When the device comes back online, deliver pending revokes and ping the server
    private void handleNetworkChange(Context context) {
        // connectionOnline is the flag the previous checkNetworkState call stored, and the next
        // line overwrites it, so it must be read first. Stored false and now connected: revokes
        // are delivered and a ping is sent. Stored true and still connected: nothing happens.
        boolean alreadyOnline = managerState.connectionOnline();
        boolean nowOnline = checkNetworkState(context) == NetworkState.ONLINE;

        if (!alreadyOnline && nowOnline) {
            deliverRevokes(context);
            doPing(context);
        }
    }

    private void deliverRevokes(Context context) {
        for (RevokeApp app : managerState.revokeOnAvailable()) {
            HttpStateUpdater.revokeToken(context, app.getAppId(), app.getCcId(), app.getUserId());
        }

        // The queue is cleared once every queued revoke has been issued.
        managerState.clearRevoke();
    }

    /**
     * Nothing happens without an app ID and both stored ids. When offline, the revoke is queued
     * for deliverRevokes. The network check also updates the stored connection flag.
     */
    private void tryRevokeCurrent(Context context) {
        String appId = FirebaseInstanceId.getInstance().getId();
        UUID ccId = managerState.getCcId();
        UUID userId = managerState.getUserId();
        boolean nowOnline = checkNetworkState(context) == NetworkState.ONLINE;

        if (appId != null) {
            if (ccId != null && userId != null) {
                if (nowOnline) {
                    HttpStateUpdater.revokeToken(context, appId, ccId, userId);
                } else {
                    managerState.addRevokeApp(new RevokeApp(appId, ccId, userId));
                }
            }
        }
    }

    private void doPing(final Context context) {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult result) {
                        // The network state, the stored ids and the call state are read only when
                        // the Firebase task succeeds, so they reflect that moment rather than the
                        // time of the broadcast.
                        boolean online = checkNetworkState(context) == NetworkState.ONLINE;
                        String fbToken = result.getToken();
                        String instanceId = result.getId();

                        UUID ccId = managerState.getCcId();
                        UUID userId = managerState.getUserId();

                        // inCall is true whenever the phone is ringing or off-hook, meaning any
                        // state other than idle.
                        boolean inCall = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState() != TelephonyManager.CALL_STATE_IDLE;

                        if (ccId != null && userId != null && online) {
                            RalrarioLogger.info(TAG, "Pinging");

                            HttpStateUpdater.updateToken(context, instanceId, fbToken, ccId, userId, inCall);
                        } else {
                            RalrarioLogger.info(TAG, "Tried to perform a ping but could not, not logged or offline.");
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                RalrarioLogger.info(TAG, "Did not manage to get fireBase token and id to do a ping");
            }
        });
    }

    /**
     * Besides returning the state, this stores the connection flag, which handleNetworkChange
     * relies on to detect an offline-to-online change. The M branch only adds doze and
     * battery-optimization details to the log.
     */
    private NetworkState checkNetworkState(Context context) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        if (networkInfo == null) {
            RalrarioLogger.info(TAG, "CheckNetworkState - no network...");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = ((PowerManager)context.getSystemService(Context.POWER_SERVICE));

            RalrarioLogger.info(TAG, "CheckNetworkState network description: " + networkInfo.toString() + " connected: " + networkInfo.isConnected() + " appDoze: " + pm.isDeviceIdleMode() + " ignore opts: " + pm.isIgnoringBatteryOptimizations(context.getPackageName()));
        } else {
            RalrarioLogger.info(TAG, "CheckNetworkState network description: " + networkInfo.toString() + " connected: " + networkInfo.isConnected());
        }

        // Only an active network that reports itself connected counts as online; no network or a
        // connecting one counts as offline.
        if (networkInfo != null && networkInfo.isConnected()) {
            managerState.setConnectionOnline(true);

            return NetworkState.ONLINE;
        } else {
            managerState.setConnectionOnline(false);

            return NetworkState.OFFLINE;
        }
    }

    /**
     * Builds an explicit intent aimed at this receiver, with the event marshalled into a byte
     * array under STATE_MESSAGE. onReceive unmarshalls it in case 0.
     */
    private static Intent stateAction(Context context, StateEvent message) {
        Intent intent = new Intent(context, StateManager.class);
        intent.setAction(STATE_ACTION);

        Bundle bundle = new Bundle();
        byte[] marshalled = StateEvent.marshaller.marshall(message);

        bundle.putByteArray(STATE_MESSAGE, marshalled);

        intent.putExtras(bundle);

        return intent;
    }

    /**
     * Posts a StateEvent to this receiver; the broadcast is delivered asynchronously, after this
     * method returns.
     */
    public static void sendAction(Context context, StateEvent event) {
        context.sendBroadcast(stateAction(context, event));
    }

    public static final String STATE_ACTION = "com.ralrario.managerState.intent.ACTOR_ACTION";
    public static String STATE_MESSAGE = "com.ralrario.managerState.intent.ACTOR_MESSAGE";
}
