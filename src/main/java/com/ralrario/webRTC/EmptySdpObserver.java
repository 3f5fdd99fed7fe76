/*
 * Receives the results of WebRTC SDP operations and ignores all of them except a successful set. A
 * successful set sends an answer command for the leg to CallService, but only for an instance
 * built with a leg id, a context and answer set to true; the no-argument form never sends
 * anything.
 */
package com.ralrario.webRTC;

import android.content.Context;

import com.ralrario.service.CallService;
import com.ralrario.state.call.CallStateActions;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class EmptySdpObserver implements SdpObserver {

    private CallLegId legId;

    private Boolean answer;

    private Context context;


    public EmptySdpObserver(CallLegId legId,  Boolean answer, Context context) {
        this.legId = legId;
        this.answer = answer;
        this.context = context;
    }


    /** No-arguments constructor that does not simulate callee accepting the call with remote SDP offer. */
    public EmptySdpObserver() {
        this.legId = null;
        this.answer = null;
        this.context = null;
    }

    @Override
    public void onSetSuccess() {
        // answer is a Boolean object, so the null check has to come before it is unboxed.
        if(legId != null && context != null && answer != null && answer) {
            CallService.callAction(context, legId, CallStateActions.CallCommandAction.answer());
        }
    }

    @Override
    public void onCreateFailure(String s) {

    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {

    }

    @Override
    public void onSetFailure(String s) {

    }
}
