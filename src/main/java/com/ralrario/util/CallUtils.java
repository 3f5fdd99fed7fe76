/*
 * Packs the call state, leg id, mute, speaker and close-fullscreen flags and a transfer-target map
 * into Intent extras, and unpacks them on the receiving side. setCallExtras writes them under
 * private keys, and a CallStateHandler subclass reads the same keys in handleIntent and gets the
 * values through callUpdated. The keys are private, so both the writing and the reading must go
 * through this class.
 */
package com.ralrario.util;

import android.content.Intent;
import android.os.Bundle;

import com.ralrario.state.call.ClientCallState;
import com.ralrario.webRTC.CallLegId;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CallUtils {

    private static final String CALL_STATE = "com.ralrario.service.CallUtil.CALL_STATE";
    private static final String LEG_ID = "com.ralrario.service.CallUtil.LEG_ID";
    private static final String TRANSFER_TO = "com.ralrario.service.CallUtil.TRANSFER_TO";
    private static final String MUTE_MIC = "com.ralrario.service.CallUtil.MUTE_MIC";
    private static final String SPEAKER = "com.ralrario.service.CallUtil.SPEAKER";
    private static final String CLOSE_FULLSCREEN_CALL = "com.ralrario.service.CallUtil.CLOSE_FULLSCREEN_CALL";

    public static Intent setCallExtras(Intent intent, ClientCallState state, CallLegId legId, Map<UUID, String> transferTo, Boolean muteMic, Boolean speaker, Boolean closeFullscreenCall)  {
        intent.putExtra(CALL_STATE, state)
        .putExtra(LEG_ID, legId)
        .putExtra(MUTE_MIC, muteMic)
        .putExtra(SPEAKER, speaker)
        .putExtra(CLOSE_FULLSCREEN_CALL, closeFullscreenCall)
        ;
        Bundle b = new Bundle();
        // UUID keys are stored in their string form because a Bundle is keyed by String, and
        // fromBundle parses them back with UUID.fromString. transferTo must not be null here, or
        // the loop throws.
        for (Map.Entry<UUID, String> e: transferTo.entrySet()) {
            b.putString(e.getKey().toString(), e.getValue());
        }
        return intent.putExtra(TRANSFER_TO, b);
    }

    /**
     * Returns null, not an empty map, when the bundle extra is absent, so callUpdated
     * implementations must accept a null transferTo.
     */
    private static Map<UUID, String> fromBundle(Bundle s) {
        if (s != null) {
            Map<UUID, String> r = new HashMap<>();
            for (String k : s.keySet()) {
                String v = s.getString(k);
                r.put(UUID.fromString(k), v);
            }
           return r;
        } else {
            return null;
        }
    }

    public static abstract class CallStateHandler {
        public abstract void callUpdated (
            ClientCallState state
            , CallLegId legId
            , Boolean muteMic
            , Boolean speaker
            , Map<UUID, String> transferTo
            , Boolean closeFullscreenCall
        );

        /**
         * Boolean extras that are absent read back as false, and the state and leg id read back as
         * null when absent, so handlers cannot tell an unset flag from false.
         */
        public void handleIntent(Intent intent) {
            callUpdated(
                (ClientCallState) intent.getSerializableExtra(CALL_STATE)
                    , (CallLegId) intent.getSerializableExtra(LEG_ID)
                    , intent.getBooleanExtra(MUTE_MIC, false)
                    , intent.getBooleanExtra(SPEAKER, false)
                    , fromBundle(intent.getBundleExtra(TRANSFER_TO))
                    , intent.getBooleanExtra(CLOSE_FULLSCREEN_CALL, false)
            );
        }
    }

}
