/*
 * Holds the client side of one call leg: its ClientCallState, the call-control WebSocket and the
 * leg's media through the shared WebRTCState. processNotificationInfo stores the user and media
 * source and opens the socket; later, WebRTC events and commands either start media on WebRTCState
 * or send JSON messages whose "__tpe" field names the action. The sdpOffered flag, shared by
 * requestMedia and answerCall, marks that media was started for the leg. Releasing sends
 * ReleaseCall while the socket is still open, then closes the socket and the leg's WebRTC
 * connection.
 */
package com.ralrario.state.call;

import android.content.Context;

import com.ralrario.state.HttpStateUpdater;
import com.ralrario.state.WebRTCState;
import com.ralrario.util.JSONBuilder;
import com.ralrario.util.RalrarioLogger;
import com.ralrario.webRTC.CallControlWebSocket;
import com.ralrario.webRTC.CallLegId;

import java.net.URI;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleCallState {
	private static final String TAG = "SingleCallState";

	private static final String userIdQueryName = "user_id";
	private static final String ccIdQueryName = "cc_id";
	private static final String sessionIdQueryName = "session_id";
	private static final String legTagQueryName = "leg_tag";
	private static final String authTokenQueryName = "auth_id";

	private Context context;
	private WebRTCState webRTCState;

	private ClientCallState clientCallState;
	private CallControlWebSocket callControlWS;
	private WebRTCMediaSource mediaSource;
	private CallLegId legId;

	private Boolean outgoing;
	private String firebaseAppId;

	private UUID userId;

	private Boolean releasedByServer = false;
	private Boolean sdpOffered = false;
	private Boolean hasMedia = false;

	/**
	 * -1 until setNotificationId is called.
	 */
	private int notificationId = -1;

	/**
	 * Outgoing call: the call state starts as an empty placeholder built from the leg's session id
	 * and the dialled party.
	 */
	public SingleCallState(final Context context, final WebRTCState webRTCState, final CallLegId legId, final String otherParty, final String firebaseAppId) {
		this.context = context;
		this.webRTCState = webRTCState;

		this.outgoing = true;

		this.callControlWS = null;
		this.clientCallState = ClientCallState.emptyCall(legId.getSessionId(), otherParty);
		this.legId = legId;
		this.firebaseAppId = firebaseAppId;
	}

	/**
	 * Incoming call: clientCallState stays null until callStateUpdated supplies one, so the
	 * getters handle null.
	 */
	public SingleCallState(final Context context, final WebRTCState webRTCState, final String firebaseAppId, final CallLegId legId) {
		this.context = context;
		this.webRTCState = webRTCState;

		this.outgoing = false;

		this.callControlWS = null;
		this.legId = legId;
		this.firebaseAppId = firebaseAppId;
	}

	public ClientCallState getClientCallState() {
		return clientCallState;
	}

	public CallLegId getLegId() {
		return legId;
	}

	public String otherParty() {
		if (clientCallState != null) {
			return clientCallState.otherParty;
		} else {
			return null;
		}
	}

	public Boolean activeCall() {
		return (clientCallState != null) && (!clientCallState.released);
	}

	public boolean getSdpOffered() {
		return sdpOffered;
	}

	public int getNotificationId() {
		return notificationId;
	}

	/**
	 * A leg whose tag is "i" also counts as outgoing, even when it was built by the incoming
	 * constructor.
	 */
	public boolean getOutgoing() {
		return outgoing || legId.getTag().equals("i");
	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}

	/**
	 * Events for another user, or any event before processNotificationInfo has set the user, are
	 * ignored; MediaClosed is not acted on.
	 */
	public void processWebRTCEvent(final CallStateActions.WebRTCEvent webRTCEvent) {
		if ((userId == null) || !userId.equals(webRTCEvent.userId)) {
			return;
		}

		switch (webRTCEvent.eventTpe) {
			case RequestMedia:
				requestMedia();
				break;
			case MediaAnswer:
				mediaAnswer(webRTCEvent.sdp);
				break;
		}
	}

	private void requestMedia() {
		final WebRTCMediaSource.FireBase fcmSource = mediaSource instanceof WebRTCMediaSource.FireBase ? (WebRTCMediaSource.FireBase)mediaSource : null;

		// Media starts for outgoing calls, or when the media source is FireBase and its app id
		// matches this client's id; for other sources an incoming leg does nothing.
		if (outgoing || (fcmSource != null) && (fcmSource.appId.equals(firebaseAppId))) {
			sdpOffered = true;
			webRTCState.createPeerConnection(legId, context);
		}
	}

	private void mediaAnswer(final String sdp) {
		// A missing call state counts as incoming; the result is passed to negotiateAnswer as
		// updateLoggedInState.
		final Boolean isIncoming = (clientCallState == null) || (!clientCallState.outgoing);
		hasMedia = true;
		webRTCState.negotiateAnswer(context, legId, sdp, isIncoming);
	}

	public void callStateUpdated(final ClientCallState clientCallState) {
		this.clientCallState = clientCallState;
	}

	public void processNotificationInfo(final UUID userId, final UUID ccId, final UUID sessionId, final String legTag, final String authId, final WebRTCMediaSource mediaSource) {
		this.userId = userId;
		this.mediaSource = mediaSource;

		openCallWs(userId, ccId, sessionId, legTag, authId);
	}

	/**
	 * Builds a query such as user_id=U&cc_id=C&session_id=S&leg_tag=T&auth_id=A; if any value is
	 * null, or no URI can be made, no socket is opened and later sends are dropped.
	 */
	private void openCallWs(final UUID userId, final UUID ccId, final UUID sessionId, final String legTag, final String authToken) {
		if ((userId == null) || (ccId == null) || (sessionId == null) || (legTag == null) || (authToken == null)) {
			RalrarioLogger.error(TAG, "Failed to open WebSocket for call: " + sessionId);
			return;
		}

		final String userIdParam = userIdQueryName + '=' + userId.toString();
		final String ccIdParam = ccIdQueryName + '=' + ccId.toString();
		final String sessionIdParam = sessionIdQueryName + '=' + sessionId.toString();
		final String legTagParam = legTagQueryName + '=' + legTag;
		final String authTokenParam = authTokenQueryName + '=' + authToken;

		final String queryString = userIdParam + '&' + ccIdParam + '&' + sessionIdParam + '&' + legTagParam + '&' + authTokenParam;

		final URI callsWebSocketUri = HttpStateUpdater.createWebSocketUri(context, "/user/calls/", queryString);

		if (callsWebSocketUri != null) {
			this.callControlWS = new CallControlWebSocket(callsWebSocketUri, this, context);
		}
	}

	public void sdpOffered(final CallStateActions.SdpOffered sdpOffered) {
		sendJson(new JSONBuilder() {
			@Override
			public JSONObject build() throws JSONException {
				return new JSONObject()
					.put("__tpe", "WebRTCSdpOffer")
					.put("sdp", sdpOffered.sdp);
			}
		});
	}

	public void callCommandAction(final CallStateActions.CallCommandAction callCommand) {
		switch (callCommand.command) {
			case ANSWER:
				answerCall();
				break;
			case HOLD:
				// Each of these actions is sent as a JSON object with only a "__tpe" field holding
				// the action name.
				callAction("HoldCall");
				break;
			case TRANSFER:
				// Transfer is not handled here
				break;
			case TRANSFER_CONSULT:
				if (callCommand.transferTo != null) {
					transferConsult(callCommand.transferTo);
				}
				break;
			case DTMF:
				if (callCommand.tones != null) {
					dtmf(callCommand.tones);
				}
				break;
			default:
				RalrarioLogger.warn(TAG, "Unknown Call command: " + callCommand.command);
				break;
		}
	}

	public void webRTCSdpReady() {
		callAction("WebRTCSdpReady");
	}

	/**
	 * An incoming ringing call with no media yet starts the peer connection instead of sending
	 * AnswerCall; the flag stops this path from creating a second one. Any other state sends
	 * AnswerCall.
	 */
	private void answerCall() {
		if (clientCallState == null) return;

		if (!clientCallState.outgoing && clientCallState.isRingingCall() && !sdpOffered) {
			sdpOffered = true;
			webRTCState.createPeerConnection(legId, context);
		} else {
			callAction("AnswerCall");
		}
	}

	public void releaseCall(final Boolean sendRelease) {
		RalrarioLogger.info(TAG, "Releasing call, sendRelease: " + sendRelease);

		// ReleaseCall must be sent before cleanUpConnection closes the socket, since sendJson
		// drops messages on a closed socket.
		if (sendRelease) {
			callAction("ReleaseCall");
		}
		cleanUpConnection();
		if (clientCallState != null) {
			clientCallState.released = true;
		}
	}

	private void callAction(final String action) {
		sendJson(new JSONBuilder() {
			@Override
			public JSONObject build() throws JSONException {
				return new JSONObject().put("__tpe", action);
			}
		});
	}

	private void dtmf(final String dtmf) {
		webRTCState.insertDtmf(dtmf, legId);
	}

	private void transferConsult(final UUID transferTo) {
		sendJson(new JSONBuilder() {
			@Override
			public JSONObject build() throws JSONException {
				return new JSONObject()
					.put("__tpe", "TransferConsult")
					.put("transferTo", transferTo.toString());
			}
		});
	}

	/**
	 * The socket reference is cleared even when it was not open, so any later send is dropped.
	 */
	private void cleanUpConnection() {
		if ((callControlWS != null) && (callControlWS.getConnection().isOpen())) {
			callControlWS.close();
		}

		callControlWS = null;

		webRTCState.closeConnection(legId);
	}

	/**
	 * Messages are dropped without error when there is no socket, no connection, or the connection
	 * is not open or is closing; a JSON build failure is logged and nothing is sent.
	 */
	private void sendJson(final JSONBuilder jsonBuilder) {
		if ((callControlWS == null) || (callControlWS.getConnection() == null) || !callControlWS.getConnection().isOpen() || callControlWS.getConnection().isClosing()) {
			return;
		}

		try {
			final JSONObject message = jsonBuilder.build();
			callControlWS.send(message.toString());
		} catch (final JSONException e) {
			RalrarioLogger.error(TAG, "Failed to build JSON message");
			e.printStackTrace();
		}
	}
}
