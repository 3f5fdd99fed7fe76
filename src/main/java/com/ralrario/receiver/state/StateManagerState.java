/*
 * Keeps the signed-in cc and user ids, a set of pending app revokes and a connection-online flag
 * in one private SharedPreferences file. Values are read back on each call and are not cached in
 * fields. Revokes are stored as RevokeApp strings and parsed on read, and every write goes through
 * apply.
 */
package com.ralrario.receiver.state;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrario.util.RalrarioLogger;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class StateManagerState {

    private static final String TAG = "SMState";

    private static final String SHARED_PREFERENCES = "sp_state_manager";
    private static final String CC_ID = "cc_id";
    private static final String USER_ID = "user_id";
    private static final String REVOKE_AVAILABLE = "revoke_available";
    private static final String CONNECTION_ONLINE = "connection_online";

    private SharedPreferences sharedPreferences;

    public StateManagerState(Context context) {
        this.sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
    }

    public UUID getCcId() {
        return getUUID(CC_ID);
    }

    public UUID getUserId() {
        return getUUID(USER_ID);
    }

    /**
     * Returns an empty set when nothing is stored; entries that RevokeApp.fromSerialised returns
     * null for are logged and left out.
     */
    public Set<RevokeApp> revokeOnAvailable() {
        Set<String> serialisedApps = sharedPreferences
                .getStringSet(REVOKE_AVAILABLE, new HashSet<String>());
        Set<RevokeApp> apps = new HashSet<>();
        for (String serialised : serialisedApps) {
            RevokeApp app = RevokeApp.fromSerialised(serialised);
            if (app != null) {
                apps.add(app);
            }
            else {
                RalrarioLogger.info(TAG, "Could not parse out revoke app from: " + serialised);
            }
        }
        return apps;
    }

    public boolean connectionOnline() {
        // Defaults to false until setConnectionOnline has stored a value.
        return sharedPreferences.getBoolean(CONNECTION_ONLINE, false);
    }

    /**
     * Both ids must be non-null, since toString is called on each.
     */
    public void userLoggedIn(UUID ccId, UUID userId) {
        sharedPreferences.edit().putString(CC_ID, ccId.toString())
                .putString(USER_ID, userId.toString())
                .apply();
    }

    public void userLoggedOut() {
        sharedPreferences.edit().remove(CC_ID).remove(USER_ID).apply();
    }

    public void addRevokeApp(RevokeApp app) {
        // copy, as the set returned by SharedPreferences must not be modified
        Set<String> serialisedApps = new HashSet<>(sharedPreferences
                .getStringSet(REVOKE_AVAILABLE, new HashSet<String>()));
        // The set holds strings, so adding a revoke whose three fields equal a stored one leaves
        // the set unchanged.
        serialisedApps.add(app.toSerialised());
        sharedPreferences.edit().putStringSet(REVOKE_AVAILABLE, serialisedApps).apply();
    }

    /**
     * Drops every stored revoke at once; this class has no way to remove a single entry.
     */
    public void clearRevoke() {
        sharedPreferences.edit().remove(REVOKE_AVAILABLE).apply();
    }

    public void setConnectionOnline(boolean connectionOnline) {
        sharedPreferences.edit().putBoolean(CONNECTION_ONLINE, connectionOnline).apply();
    }

    private UUID getUUID(String key) {
        // An absent key gives null; a stored value that is not a valid UUID makes UUID.fromString
        // throw.
        String result = sharedPreferences.getString(key, null);
        if (result != null) {
            return UUID.fromString(result);
        }
        else {
            return null;
        }
    }
}
