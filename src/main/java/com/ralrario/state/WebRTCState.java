/*
 * Manages the WebRTC audio media for call legs, keyed by CallLegId, on one shared
 * PeerConnectionFactory set up with three STUN servers. createPeerConnection builds a peer
 * connection with its observer, starts a short ICE timer, attaches a local audio stream and asks
 * for an SDP offer. When ICE gathering ends, or the timer reports it as ended, offerLocalSdp posts
 * the local description to CallService, but only once a server-derived candidate was seen for the
 * leg. Per-leg maps hold the observer, stream, timer, candidate flag and last mute state, and
 * closeConnection clears all of them.
 */
package com.ralrario.state;

import android.content.Context;

import com.ralrario.service.CallService;
import com.ralrario.state.call.CallStateActions;
import com.ralrario.util.RalrarioLogger;
import com.ralrario.webRTC.CallLegId;
import com.ralrario.webRTC.EmptySdpObserver;
import com.ralrario.webRTC.OfferSdpObserver;
import com.ralrario.webRTC.PeerConnectionObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListSet;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DtmfSender;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpSender;
import org.webrtc.SessionDescription;

public class WebRTCState {
	private static final String TAG = "WebRTCState";

	private static final String spIceServerTag01 = "stun-01.calls.example";
	private static final String spIceServerTag02 = "stun-02.calls.example";
	private static final String spIceServerTag03 = "stun-03.calls.example";

	private static final String spIceServerUrl01 = "stun:" + spIceServerTag01 + ":3478";
	private static final String spIceServerUrl02 = "stun:" + spIceServerTag02 + ":3478";
	private static final String spIceServerUrl03 = "stun:" + spIceServerTag03 + ":3478";

	public final static PeerConnection.IceServer spIceServer01 = new PeerConnection.IceServer(spIceServerUrl01);
	public final static PeerConnection.IceServer spIceServer02 = new PeerConnection.IceServer(spIceServerUrl02);
	public final static PeerConnection.IceServer spIceServer03 = new PeerConnection.IceServer(spIceServerUrl03);

	/**
	 * Milliseconds of ICE gathering allowed before the timer reports gathering as complete.
	 */
	private final static Long ICE_TIMEOUT = 200L;

	private final PeerConnectionFactory mFactory;
	/**
	 * Passed to every peer connection this factory creates, in the order they are added in the
	 * constructor.
	 */
	private List<PeerConnection.IceServer> iceServers = new ArrayList<>();
	/**
	 * Last mute state applied per leg by setMicrophoneMute; a missing entry counts as unmuted.
	 */
	private final Map<CallLegId, Boolean> wasMuted = new HashMap<>();

	// Synchronized, because the ICE timeout reads it on the timer's thread.
	private final Map<CallLegId, PeerConnectionObserver> mPeerConnectionObservers = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Local audio stream per leg, stored only when getAudioMediaStream fully succeeds.
	 */
	private final Map<CallLegId, MediaStream> mMediaStreams = new HashMap<>();
	private final Map<CallLegId, Timer> mIceTimers = new HashMap<>();
	/**
	 * Legs that have seen an ICE candidate with a non-blank server URL; the entry is consumed when
	 * the offer is posted.
	 */
	private final Set<CallLegId> mHasIceCandidate = new ConcurrentSkipListSet<>();

	public WebRTCState(final Context context) {
		iceServers.add(spIceServer01);
		iceServers.add(spIceServer02);
		iceServers.add(spIceServer03);

		// The Android globals must be initialized before the factory is constructed on the next
		// line.
		PeerConnectionFactory.initializeAndroidGlobals(context, true, false, false);
		mFactory = new PeerConnectionFactory();
	}

	/**
	 * Tears down one leg: disables and detaches its audio tracks, closes its peer connection, then
	 * drops every per-leg entry and cancels the ICE timer. Because the observer is removed from
	 * the map, a timer task that still runs afterwards finds nothing and does nothing.
	 */
	public void closeConnection(final CallLegId legId) {
		final MediaStream stream = mMediaStreams.get(legId);
		final PeerConnectionObserver observer = mPeerConnectionObservers.get(legId);

		if (stream != null) {
			// A copy, because removeTrack removes from the list itself.
			for (final AudioTrack audioTrack : new ArrayList<>(stream.audioTracks)) {
				audioTrack.setEnabled(false);
				stream.removeTrack(audioTrack);
			}
		}

		if (observer != null) {
			observer.getPeerConnection().close();
		}

		mMediaStreams.remove(legId);
		mPeerConnectionObservers.remove(legId);
		mHasIceCandidate.remove(legId);
		wasMuted.remove(legId);
		stopIceTimeout(legId);
	}

	/**
	 * Creates an audio source with the default constraints, wraps it in a track, and places the
	 * track in a local stream labelled with the leg id. Returns null if the track or the stream
	 * cannot be created; if the source itself is null, the stream is still made but has no track.
	 */
	private MediaStream getAudioMediaStream(final CallLegId legId) {
		final MediaConstraints audioConstraints = new MediaConstraints();
		addDefaultAudioConstraints(audioConstraints);

		final AudioSource audioSource = mFactory.createAudioSource(audioConstraints);
		AudioTrack audioTrack = null;

		if (audioSource != null) {
			audioTrack = mFactory.createAudioTrack(legId.toString(), audioSource);
			if (audioTrack == null) return null;
		}

		final MediaStream mediaStream = mFactory.createLocalMediaStream(legId.toString());
		if (mediaStream == null) return null;
		if (audioTrack != null) mediaStream.addTrack(audioTrack);

		mMediaStreams.put(legId, mediaStream);
		return mediaStream;
	}

	private PeerConnection createConnection(final Context context, final CallLegId legId) {
		final MediaConstraints localConstraints = new MediaConstraints();
		localConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
		localConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

		// The observer must exist before the factory call, so the connection is handed to it
		// afterwards through setPeerConnection.
		final PeerConnectionObserver observer = new PeerConnectionObserver(context, this, legId);
		final PeerConnection conn = mFactory.createPeerConnection (iceServers, localConstraints, observer);

		observer.setPeerConnection(conn);

		// Start timeout to use local description after ICE_TIMEOUT milliseconds of ice gathering
		startIceTimeout(legId, ICE_TIMEOUT);

		// Registering the observer here is what lets the ICE timer, insertDtmf, setMicrophoneMute,
		// negotiateAnswer and closeConnection find this leg.
		mPeerConnectionObservers.put(legId, observer);

		return conn;
	}

	/**
	 * Replaces any earlier timer for the leg. When the timer fires on its own thread, it tells the
	 * leg's observer that gathering is COMPLETE, if the leg is still registered.
	 */
	private void startIceTimeout(final CallLegId legId, final Long timeout) {
		stopIceTimeout(legId);

		final Timer timer = new Timer();
		mIceTimers.put(legId, timer);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				PeerConnectionObserver observer = mPeerConnectionObservers.get(legId);
				if (observer != null) {
					observer.onIceGatheringChange(PeerConnection.IceGatheringState.COMPLETE);
				}
			}
		}, timeout);
	}

	private void stopIceTimeout(final CallLegId legId) {
		final Timer timer = mIceTimers.remove(legId);
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * The offer uses the same receive-audio and DTLS-SRTP constraints as the connection; the
	 * result goes to an OfferSdpObserver bound to this state and connection.
	 */
	private void createSdpOffer(final PeerConnection conn) {
		final MediaConstraints sdpMediaConstraints = new MediaConstraints();
		sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
		sdpMediaConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
		conn.createOffer(new OfferSdpObserver(this, conn), sdpMediaConstraints);
	}


	/**
	 * Posts the local SDP only if a description exists and the leg has a server candidate.
	 * Removing the flag means that a second completion signal for the same leg, from ICE or the
	 * timer, is logged as a failure instead of offering twice.
	 */
	public void offerLocalSdp(final Context context, final PeerConnection conn, final CallLegId legId) {
		final SessionDescription sessionDescription = conn.getLocalDescription();

		if ((sessionDescription != null) && (mHasIceCandidate.remove(legId))) {
			CallService.callAction(context, legId, new CallStateActions.SdpOffered(sessionDescription.description));
		} else {
			RalrarioLogger.error(TAG, "Failed to get local description for " + legId.toString());
		}
	}

	/**
	 * Marks the leg as having an ice candidate from a server, so that a 'gathering complete' sent before
	 * any such candidate was found does not offer the local description.
	 */
	public void hasIceCandidate(final CallLegId legId, final IceCandidate iceCandidate) {
		if (!iceCandidate.serverUrl.trim().isEmpty()) {
			mHasIceCandidate.add(legId);
		}
	}

	/**
	 * Tells CallService that SDP negotiation for the leg is ready.
	 */
	public void acceptSdp(final Context context, final CallLegId legId) {
		CallService.callAction(context, legId, new CallStateActions.SdpReady());
	}

	/**
	 * Sends the tones on every sender of the leg that has a DTMF sender able to insert, at 200 ms
	 * per tone with a 50 ms gap; unknown legs are ignored.
	 */
	public void insertDtmf(final String dtmf, final CallLegId legId) {
		final PeerConnectionObserver obs = mPeerConnectionObservers.get(legId);
		if (obs != null) {
			for (final RtpSender sender : obs.getPeerConnection().getSenders()) {
				final DtmfSender dtmfSender = sender.dtmf();
				if (dtmfSender != null) {
					if (dtmfSender.canInsertDtmf()) {
						dtmfSender.insertDtmf(dtmf, 200, 50);
					}
				}
			}
		}
	}

	public void setMicrophoneMute(final Boolean muted, final CallLegId legId) {
		// Acts only when the requested state differs from the last state applied to this leg
		// through this method.
		if (muted != Boolean.TRUE.equals(wasMuted.get(legId))) {
			final PeerConnectionObserver obs = mPeerConnectionObservers.get(legId);
			if (obs != null) {
				for (final RtpSender sender : obs.getPeerConnection().getSenders()) {
					sender.track().setEnabled(!muted);
				}
			}
			wasMuted.put(legId, muted);
		}
	}

	public void setLocalDescription(final PeerConnection conn, final SessionDescription sessionDescription) {
		conn.setLocalDescription(new EmptySdpObserver(), sessionDescription);
	}

	/**
	 * Wraps the remote text as an ANSWER description and sets it as the leg's remote description;
	 * updateLoggedInState and the context go to the EmptySdpObserver. Does nothing if the leg has
	 * no observer.
	 */
	public void negotiateAnswer(final Context context, final CallLegId legId, final String answer, final Boolean updateLoggedInState) {
		final PeerConnectionObserver obs = mPeerConnectionObservers.get(legId);
		if (obs != null) {
			final SessionDescription sdp = new SessionDescription(SessionDescription.Type.ANSWER, answer);
			obs.getPeerConnection().setRemoteDescription(new EmptySdpObserver(legId, updateLoggedInState, context), sdp);
		}
	}

	/**
	 * Entry point for starting media on a leg. If the stream cannot be built, the connection and
	 * its ICE timer stay registered, but no stream is added and no offer is made.
	 */
	public void createPeerConnection(final CallLegId legId, final Context context) {
		if (legId != null) {
			final PeerConnection conn = createConnection(context, legId);
			final MediaStream mediaStream = getAudioMediaStream(legId);

			if (mediaStream != null) {
				conn.addStream(mediaStream);
				createSdpOffer(conn);
			}
		}
	}

	/**
	 * Optional constraints that turn on noise suppression and the various echo-cancellation
	 * settings for the audio source.
	 */
	private static void addDefaultAudioConstraints(final MediaConstraints audioConstraints) {
		audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
		audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
		audioConstraints.optional.add(new MediaConstraints.KeyValuePair("echoCancellation", "true"));
		audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "true"));
		audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googDAEchoCancellation", "true"));
	}
}
