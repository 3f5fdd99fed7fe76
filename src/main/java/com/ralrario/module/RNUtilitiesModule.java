package com.ralrario.module;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * Registers the "RNUtilitiesModule" name with the bridge; it has no methods of its own.
 */
public class RNUtilitiesModule extends ReactContextBaseJavaModule {

    public RNUtilitiesModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNUtilitiesModule";
    }
}
