/*
 * Forwards JavaScript log calls to the Bugfender SDK at error, warning and info level, each with a
 * tag and a message. It also returns the Bugfender device identifier through a promise.
 */
package com.ralrario.module;

import com.bugfender.sdk.Bugfender;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RNLoggerModule extends ReactContextBaseJavaModule {

    public RNLoggerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNLoggerModule";
    }

    @ReactMethod
    public void error(String tag, String text) {
        Bugfender.e(tag, text);
    }

    @ReactMethod
    public void warn(String tag, String text) {
        Bugfender.w(tag, text);
    }

    @ReactMethod
    public void info(String tag, String text) {
        Bugfender.i(tag, text);
    }

    @ReactMethod
    public void bugfenderDeviceId(Promise promise) {
        promise.resolve(Bugfender.getDeviceIdentifier());
    }
}
