/*
 * Gives React Native JavaScript UUID strings: a random one, and, through UUIDGen, one for a given
 * timestamp or for the current time. Every method resolves the string form and turns any Throwable
 * into an E_OTHER_ERR rejection.
 */
package com.ralrario.mobile.android.id;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.UUID;

public class RNIDModule extends ReactContextBaseJavaModule {

    private static final String E_OTHER_ERR = "E_OTHER_ERR";

    public RNIDModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void getRandomId(Promise promise) {
        try {
            // UUID.randomUUID produces a version 4 UUID from a cryptographically strong random
            // source.
            promise.resolve(UUID.randomUUID().toString());
        } catch (Throwable e) {
            promise.reject(E_OTHER_ERR, e);
        }
    }

    @ReactMethod
    public void getIdForTimestamp(Double timestamp, Promise promise) {
        try {
            // longValue drops any fraction, so 1500.9 is passed as 1500.
            promise.resolve(UUIDGen.getTimeUUID(timestamp.longValue()).toString());
        } catch (Throwable e) {
            promise.reject(E_OTHER_ERR, e);
        }
    }

    @ReactMethod
    public void getIdNow(Promise promise) {
        try {
            promise.resolve(UUIDGen.getTimeUUID().toString());
        } catch (Throwable e) {
            promise.reject(E_OTHER_ERR, e);
        }
    }

    @Override
    public String getName() {
        return "RNID";
    }
}
