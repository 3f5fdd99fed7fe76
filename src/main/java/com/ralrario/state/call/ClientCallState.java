/*
 * Snapshot of one call as the server reports it: parties, transfer info, ringing, connected and
 * held times, a released flag and skills. Times that are missing are stored as Integer.MIN_VALUE,
 * and the query methods compare against that sentinel to decide whether the call is ringing,
 * connected or held. Instances come from fromJson, emptyCall or releaseCall, and each stamps the
 * local time at which it was built.
 */
package com.ralrario.state.call;

import android.content.Context;

import com.ralrario.util.RalrarioLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientCallState implements Serializable {
	private static final String TAG = "ClientCallState";

	/**
	 * Sentinel for a connected or held time that the server did not send.
	 */
	private static final Integer UNKNOWN_TIME = Integer.MIN_VALUE;

	public UUID sessionId;
	public Boolean outgoing;
	public String otherParty;
	public Boolean otherPartyFromPhoneBook;
	public String transferredTo;
	public String transferredFrom;
	public Integer ringing;
	public Integer connected;
	public Integer held;
	public Boolean released;
	public List<SkillDetail> skills;
	/**
	 * Local wall-clock milliseconds when this instance was constructed, not a server value.
	 */
	public Long timeReceived;

	private ClientCallState(UUID sessionId, Boolean outgoing, String otherParty, Boolean otherPartyFromPhoneBook, String transferredTo, String transferredFrom, Integer ringing, Integer connected, Integer held, Boolean released, List<SkillDetail> skills) {
		this.sessionId = sessionId;
		this.outgoing = outgoing;
		this.otherParty = otherParty;
		this.otherPartyFromPhoneBook = otherPartyFromPhoneBook;
		this.transferredTo = transferredTo;
		this.transferredFrom = transferredFrom;
		this.ringing = ringing;
		this.connected = connected;
		this.held = held;
		this.released = released;
		this.skills = skills;
		this.timeReceived = System.currentTimeMillis();
	}

	/**
	 * Picks the most advanced known time: held, else connected, else ringing. Example: held
	 * unknown and connected 42 gives 42; both unknown gives the ringing value.
	 */
	public Integer time() {
		if (!Objects.equals(held, UNKNOWN_TIME)) {
			return held;
		} else if (!Objects.equals(connected, UNKNOWN_TIME)) {
			return connected;
		} else {
			return ringing;
		}
	}

	public Boolean isConnectedCall() {
		return !Objects.equals(connected, UNKNOWN_TIME);
	}

	/**
	 * Ringing means no connected time, no held time and not released.
	 */
	public Boolean isRingingCall() {
		return Objects.equals(connected, UNKNOWN_TIME) && Objects.equals(held, UNKNOWN_TIME) && !released;
	}

	public Boolean isHeldCall() {
		return !Objects.equals(held, UNKNOWN_TIME);
	}

	/**
	 * Mutates and returns this; it copies the other state's connected time only while this one has
	 * none, so a time already known is never overwritten.
	 */
	public ClientCallState updateConnected(ClientCallState clientCallState) {
		// Take the connected time from the given state if we don't have one yet
		if (!isConnectedCall() && clientCallState != null) {
			connected = clientCallState.connected;
		}

		return this;
	}

	/**
	 * Returns a new copy with released set to true; the copy gets a fresh timeReceived, and the
	 * skills list is shared with this one.
	 */
	public ClientCallState releaseCall() {
		return new ClientCallState(sessionId, outgoing, otherParty, otherPartyFromPhoneBook, transferredTo, transferredFrom, ringing, connected, held, true, skills);
	}

	/**
	 * Placeholder for an outgoing call before the server sends details: ringing 0, connected and
	 * held unknown, and no skills.
	 */
	public static ClientCallState emptyCall(UUID sessionId, String otherParty) {
		return new ClientCallState(sessionId, true, otherParty, false, "", "", 0, UNKNOWN_TIME, UNKNOWN_TIME, false, new ArrayList<>());
	}

	public static ClientCallState fromJson(JSONObject callDetailsJson, Context context) {
		try {
			final String sessionId = callDetailsJson.getString("sessionId");
			final Boolean outgoing = callDetailsJson.getBoolean("outgoing");
			// The party name is read from index 1 of the otherParty array.
			final String otherParty = callDetailsJson.getJSONArray("otherParty").getString(1);

			final String transferredTo = callDetailsJson.optString("transferredTo", "");
			final String transferredFrom = callDetailsJson.optString("transferredFrom", "");

			final Integer ringing = callDetailsJson.getInt("ringing");
			// connected, held and released are optional; missing times become the sentinel so the
			// query methods treat them as not reached.
			final Integer connected = callDetailsJson.optInt("connected", UNKNOWN_TIME);
			final Integer held = callDetailsJson.optInt("held", UNKNOWN_TIME);
			final Boolean released = callDetailsJson.optBoolean("released", false);

			final JSONArray skillsJson = callDetailsJson.getJSONArray("skills");
			final List<SkillDetail> skills = new ArrayList<>(skillsJson.length());

			for (Integer i = 0; i < skillsJson.length(); i++) {
				// Skills that SkillDetail.fromJson returns as null are skipped, so the list can be
				// shorter than the JSON array.
				final SkillDetail skill = SkillDetail.fromJson(skillsJson.getJSONObject(i));
				if (skill != null) {
					skills.add(skill);
				}
			}


			// Details parsed from JSON are never marked as coming from the phone book.
			return new ClientCallState(UUID.fromString(sessionId), outgoing, otherParty, false, transferredTo, transferredFrom, ringing, connected, held, released, skills);

		} catch (JSONException e) {
			RalrarioLogger.error(TAG, "Failed to read FullCallState received via ws");
			e.printStackTrace();
			return null;
		}
	}
}
