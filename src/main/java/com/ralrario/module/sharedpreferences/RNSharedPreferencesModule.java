/*
 * Gives JavaScript promise-based access to string and boolean values in a private
 * SharedPreferences file, through a SharedHandler obtained on each call. Setters and removeItem
 * resolve with null after the handler's write returns. Getters resolve with null for a missing
 * string and false for a missing boolean.
 */
package com.ralrario.module.sharedpreferences;

import android.os.Bundle;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RNSharedPreferencesModule extends ReactContextBaseJavaModule {

    public RNSharedPreferencesModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNSharedPreferencesModule";
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    @ReactMethod
    public void setString(String key, String value, Promise promise) {
        SharedHandler.instance(getReactApplicationContext()).putExtra(key, value);
        promise.resolve(null);
    }

    @ReactMethod
    public void setBoolean(String key, Boolean value, Promise promise) {
        // A null Boolean from JavaScript matches no branch in putExtra, so nothing is written, yet
        // the promise still resolves.
        SharedHandler.instance(getReactApplicationContext()).putExtra(key, value);
        promise.resolve(null);
    }

    @ReactMethod
    public void getString(String key, Promise promise) {
        promise.resolve(SharedHandler.instance(getReactApplicationContext()).getString(key));
    }

    @ReactMethod
    public void getBoolean(String key, Promise promise) {
        // A stored false and a missing key both resolve as false, so the two cases cannot be told
        // apart here.
        promise.resolve(SharedHandler.instance(getReactApplicationContext()).getBoolean(key));
    }

    @ReactMethod
    public void removeItem(String key, Promise promise) {
        SharedHandler.instance(getReactApplicationContext()).deleteKey(key);
        promise.resolve(null);
    }

}
