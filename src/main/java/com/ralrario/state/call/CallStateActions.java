/*
 * Serializable action messages that carry call events and commands, such as SDP offered or ready,
 * call-state updates, WebRTC signalling events and user commands like answer, hold, transfer or
 * DTMF. Each action is a small public-field holder whose toString prints its fields.
 */
package com.ralrario.state.call;

import java.io.Serializable;
import java.util.UUID;

public class CallStateActions {
	/**
	 * Marker type shared by all actions; Serializable so that actions can be stored or passed as
	 * serialized data.
	 */
	public interface Action extends Serializable {}

	/**
	 * One user command; the factory methods set only the field that command uses and leave the
	 * others null.
	 */
	public static class CallCommandAction implements Action {
		public enum CallCommand {
			ANSWER,
			HOLD,
			TRANSFER,
			TRANSFER_CONSULT,
			DTMF,
		}

		public CallCommand command;
		public UUID transferTo;
		public String tones;

		public static CallCommandAction answer() {
			return new CallCommandAction(CallCommand.ANSWER, null, null);
		}
		public static CallCommandAction hold() {
			return new CallCommandAction(CallCommand.HOLD, null, null);
		}
		/**
		 * Only TRANSFER_CONSULT carries a target id, and only DTMF carries tones.
		 */
		public static CallCommandAction transferConsult(UUID transferTo) {
			return new CallCommandAction(CallCommand.TRANSFER_CONSULT, transferTo, null);
		}
		public static CallCommandAction transfer() {
			return new CallCommandAction(CallCommand.TRANSFER, null, null);
		}
		public static CallCommandAction dtmf(String tones) {
			return new CallCommandAction(CallCommand.DTMF, null, tones);
		}

		private CallCommandAction(CallCommand command, UUID transferTo, String tones) {
			this.command = command;
			this.transferTo = transferTo;
			this.tones = tones;
		}

		@Override
		public String toString() {
			return "CallCommandAction{" +
					"command=" + command +
					", transferTo=" + transferTo +
					", tones='" + tones + '\'' +
					'}';
		}
	}

	/**
	 * Carries the local SDP text once it is ready to send to the server.
	 */
	public static class SdpOffered implements Action {
		public String sdp;

		public SdpOffered(String sdp) {
			this.sdp = sdp;
		}

		@Override
		public String toString() {
			return "SdpOffered{" +
					"sdp='" + sdp + '\'' +
					'}';
		}
	}

	public static class SdpReady implements Action {

		public SdpReady() {
		}

		@Override
		public String toString() {
			return "SdpReady{}";
		}
	}

	/**
	 * Carries a replacement ClientCallState for a call.
	 */
	public static class UpdateCallState implements Action {
		public ClientCallState newState;

		public UpdateCallState(final ClientCallState newState) {
			this.newState = newState;
		}

		@Override
		public String toString() {
			return "UpdateCallState{" +
					"newState=" + newState +
					'}';
		}
	}

	/**
	 * Signalling event for one user: a request for media, an SDP answer in sdp, or notice that
	 * media closed.
	 */
	public static class WebRTCEvent implements Action {
		public enum WebRTCEventType {
			RequestMedia,
			MediaAnswer,
			MediaClosed,
		}

		public UUID userId;
		public WebRTCEventType eventTpe;
		public String sdp;

		public WebRTCEvent(UUID userId, WebRTCEventType eventTpe, String sdp) {
			this.userId = userId;
			this.eventTpe = eventTpe;
			this.sdp = sdp;
		}

		@Override
		public String toString() {
			return "WebRTCEvent{" +
					"userId=" + userId +
					", eventTpe=" + eventTpe +
					", sdp='" + sdp + '\'' +
					'}';
		}
	}
}
