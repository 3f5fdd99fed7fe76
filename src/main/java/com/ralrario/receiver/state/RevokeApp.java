/*
 * Holds the app id, cc id and user id for one app revoke, and turns them into and back from a
 * single pipe-joined string so that instances can be stored as plain strings.
 */
package com.ralrario.receiver.state;

import java.util.UUID;

public class RevokeApp {

    private String appId;
    private UUID ccId;
    //the user ID in the app
    private UUID userId;

    public RevokeApp(String appId, UUID ccId, UUID userId) {
        this.appId = appId;
        this.ccId = ccId;
        this.userId = userId;
    }

    public String getAppId() {
        return appId;
    }

    public UUID getCcId() {
        return ccId;
    }

    public UUID getUserId() {
        return userId;
    }

    public String toSerialised() {
        return appId + "|" + ccId.toString() + "|" + userId.toString();
    }

    public static RevokeApp fromSerialised(String serialisedRep) {
        // Exactly three parts are required, so an app id that itself contains a pipe yields null.
        String[] elements = serialisedRep.split("\\|");
        if (elements.length != 3) {
            return null;
        }
        else {
            // A malformed UUID part makes UUID.fromString throw IllegalArgumentException.
            UUID ccId = UUID.fromString(elements[1]);
            UUID userId = UUID.fromString(elements[2]);
            if (ccId != null && userId != null) {
                return new RevokeApp(elements[0], ccId, userId);
            }
            else return null;
        }
    }
}
