package com.ralrario.webRTC;

import java.io.Serializable;
import java.util.UUID;

/**
 *
 * Identification of a call leg. It identifies call by sessionId and by `tag`, which identifies the call side.
 * Equality and ordering are based on the string form `sessionId:tag`.
 *
 */
public class CallLegId implements Comparable<CallLegId>, Serializable {


    public UUID getSessionId() {
        return sessionId;
    }

    public String getTag() {
        return tag;
    }

    private UUID sessionId;
    private String tag;

    public CallLegId(UUID sessionId, String tag) {
        this.sessionId = sessionId;
        this.tag =  tag;
    }

    @Override
    public String toString() {
        return sessionId.toString() + ":" + tag;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }


    @Override
    public boolean equals(Object o) {
        if(o instanceof CallLegId) {
            return o.toString().equals(toString());
        } else {
            return false;
        }
    }

    @Override
    public int compareTo(CallLegId o) {
        return o.toString().compareTo(toString());
    }
}
