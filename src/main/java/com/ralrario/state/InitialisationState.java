/*
 * Stores one boolean flag in a private preferences file, so the battery-optimisation prompt is
 * shown only once. The flag defaults to false until setRequestedOpts stores a value.
 */
package com.ralrario.state;

import android.content.Context;
import android.content.SharedPreferences;

public class InitialisationState {

    private static final String REQUESTED_OPTS = "REQUESTED_OPTS";

    private static final String SHARED_PREFERENCES = "sp_init_state";

    private SharedPreferences sharedPreferences;

    public InitialisationState(Context context) {
        sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    public void setRequestedOpts(boolean opts) {
        // apply() writes to disk in the background, but getRequestedOpts sees the new value at
        // once.
        sharedPreferences.edit().putBoolean(REQUESTED_OPTS, opts).apply();
    }

    public boolean getRequestedOpts() {
        return sharedPreferences.getBoolean(REQUESTED_OPTS, false);
    }


}
