// Stand-in for React Native: turns Java values into the maps and arrays sent to JavaScript.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Arguments {

    /** A map as JavaScript receives it. */
    public static class WritableMap extends HashMap<String, Object> {
    }

    /** An array as JavaScript receives it. */
    public static class WritableArray extends ArrayList<Object> {
    }

    public static WritableMap makeNativeMap(Bundle bundle) {
        WritableMap map = new WritableMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            map.put(key, value instanceof Bundle ? makeNativeMap((Bundle) value) : value);
        }
        return map;
    }

    public static WritableArray fromArray(Object array) {
        WritableArray result = new WritableArray();
        result.addAll(Arrays.asList((Object[]) array));
        return result;
    }
}
