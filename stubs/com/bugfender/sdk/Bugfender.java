// Stand-in for Bugfender, the remote log service (which can't be reached here): it writes to
// android.util.Log and keeps the device keys and a device id made once per process.
package com.bugfender.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Bugfender {

    public static final Map<String, Object> deviceKeys = Collections.synchronizedMap(new HashMap<>());
    private static final String deviceIdentifier = UUID.randomUUID().toString();

    public static void init(Context context, String appKey, boolean debug) {
    }

    public static String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public static void setDeviceString(String key, String value) {
        deviceKeys.put(key, value);
    }

    public static void setDeviceInteger(String key, Integer value) {
        deviceKeys.put(key, value);
    }

    public static void removeDeviceKey(String key) {
        deviceKeys.remove(key);
    }

    public static void e(String tag, String text) {
        Log.e(tag, text);
    }

    public static void w(String tag, String text) {
        Log.w(tag, text);
    }

    public static void i(String tag, String text) {
        Log.i(tag, text);
    }
}
