/*
 * Connects to a call-control WebSocket as soon as it is constructed and turns each incoming JSON
 * text frame into a call-state action. It hands that action to CallService with the call's leg id.
 * FullCallInfo frames replace the client call state, and WebRTCEvent frames carry a signalling
 * event for one user. The released flag is shared by message handling and cleanup. Once a
 * FullCallInfo reports a released call, or cleanUp runs after the socket closes or fails, later
 * frames are dropped and cleanUp sends no further release.
 */
package com.ralrario.webRTC;

import android.content.Context;

import com.ralrario.service.CallService;
import com.ralrario.state.call.CallStateActions;
import com.ralrario.state.call.CallStateActions.UpdateCallState;
import com.ralrario.state.call.CallStateActions.WebRTCEvent;
import com.ralrario.state.call.ClientCallState;
import com.ralrario.state.call.SingleCallState;
import com.ralrario.util.RalrarioLogger;

import java.net.URI;
import java.util.HashMap;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * Handles state of call websocket. Over this WebSocket the `CallControl` endpoint sends a `FullCallInfo`
 * message, which contains the `ClientCallState` of the call, and `WebRTCEvent` messages.
 */
public class CallControlWebSocket extends WebSocketClient {

    private final static String TAG = "CallControlWebSocket"
    ;


    /**
     * ms for socket timeout
     */
    final static private int TIMEOUT=3000;


    /**
     * Once true it stays true, because processWsMessage only assigns it while it is still false;
     * from then on no frame produces an action and cleanUp only warns.
     */
    private boolean released;

    private Context context;

    /**
     * Supplies the leg id that every outgoing action is addressed to, and the current client call
     * state that cleanUp releases.
     */
    private SingleCallState callState;




    public CallControlWebSocket(URI serverUri,  SingleCallState callState, Context context) {
        // The 3000 ms TIMEOUT is used as the connect timeout, and no extra handshake headers are
        // sent.
        super(serverUri, new Draft_6455(), new HashMap<>(), TIMEOUT);
        this.context = context;
        this.released = false;
        this.callState = callState;
        // The TLS socket has to be installed before connect() below, so this check comes first;
        // serverUri must be absolute, since getScheme() is null without a scheme and equals would
        // throw.
        if(serverUri.getScheme().equals("wss")) {
            wss(this);
        }
        // connect() returns at once and the handshake runs on the client's own thread, so the
        // callbacks below can fire after the constructor has returned.
        connect();

    }

    @Override
    public void close() {
        super.close();
    }


    @Override
    public void onOpen(ServerHandshake handshakedata) {
        RalrarioLogger.info(TAG, "Websocket opened for " + callState.getLegId());
    }

    @Override
    public void onMessage(String message) {
        // A null action means the frame could not be parsed, had an unknown type, or arrived after
        // release; such frames are only logged.
        CallStateActions.Action action = processWsMessage(message);
        if(action != null) {
            RalrarioLogger.info(TAG, "OnMessage received: " + message);
            CallService.callAction(context, callState.getLegId(), action);
        } else {
            RalrarioLogger.error(TAG, "Failed to process message received via WebSocket: " + message);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        RalrarioLogger.info(TAG, "Websocket closed with reason: " + reason + ", code: " + code);
        // Close and error both lead to cleanUp; after the first release, a second call only logs a
        // warning.
        cleanUp();
    }

    @Override
    public void onError(Exception ex) {
        RalrarioLogger.error(TAG,"WebSocket client Error" + ex.getMessage());
        ex.printStackTrace();
        cleanUp();
    }



    /**
     * Sends the state returned by releaseCall as an UpdateCallState for this leg, setting released
     * first so repeated calls send nothing; if the call has no client state yet, nothing is sent.
     */
    private void cleanUp() {
        ClientCallState state = callState.getClientCallState();
        if(state == null||released) {
            RalrarioLogger.warn(TAG, "Cleaning up after websocket, but no clientstate in the call or call already released: " + released);
        } else {
            RalrarioLogger.info(TAG, "Cleaning up websocket");
            released = true;
            ClientCallState releasedState = state.releaseCall();
            CallService.callAction(context, callState.getLegId(), new UpdateCallState(releasedState));
        }
    }





    /**
     * Expects a JSON object with a string field "__tpe" and an object field "data"; a missing
     * field, a malformed userId UUID or an event "__tpe" that is not an exact WebRTCEventType
     * constant name throws, and the catch below turns that into null.
     */
    private CallStateActions.Action processWsMessage(String message) {
        try {

            JSONObject json = new JSONObject(message);
            String tpe = json.getString("__tpe");
            JSONObject data = json.getJSONObject("data");
            if(!released) {
                switch (tpe) {
                    case "FullCallInfo":
                        ClientCallState fullCall = ClientCallState.fromJson(data, context);
                        if(fullCall != null) {
                            // Takes over the server's released flag, so a FullCallInfo for a
                            // released call is still forwarded, but every later frame is dropped
                            // and a later cleanUp only warns.
                            this.released = fullCall.released;
                            return new UpdateCallState(fullCall);
                        } else {
                            return null;
                        }

                    case "WebRTCEvent":
                        JSONObject ev = data.getJSONObject("event");
                        UUID userId = UUID.fromString(data.getString("userId"));
                        WebRTCEvent.WebRTCEventType type = WebRTCEvent.WebRTCEventType.valueOf(ev.getString("__tpe"));
                        // sdp is optional; without it the event is built with a null sdp.
                        String sdp = ev.optString("sdp", null);
                        return new WebRTCEvent(userId, type, sdp);

                    default:
                        return null;
                }
            } else {
                return null;
            }
        } catch (Throwable throwable) {
            // Catching Throwable also covers exceptions thrown inside ClientCallState.fromJson, so
            // any bad frame is logged and yields null instead of escaping the callback.
            RalrarioLogger.error(TAG, "Failed to parse message received via ws: " + message + " due to: " + throwable.getMessage());
            throwable.printStackTrace();
            return null;
        }

    }


    /**
     * Initialises a TLS context with the platform's default key managers, trust managers and
     * random source, and sets an unconnected socket from it on the client; any exception is only
     * printed.
     */
    private static void wss(WebSocketClient client) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null); // uses the default key and trust store
            SSLSocketFactory factory = sslContext.getSocketFactory();
            client.setSocket(factory.createSocket());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }




}
