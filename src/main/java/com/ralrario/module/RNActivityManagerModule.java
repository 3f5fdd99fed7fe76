/*
 * Exposes call and break-notification actions to React Native JavaScript under the name returned
 * by getName. App-to-app calls are handed to CallService. Native phone calls are started with an
 * ACTION_CALL intent, but only when SimCardUtils reports the SIM ready. Entering or leaving a
 * limited break posts a NotificationEvents value through NotificationService.
 */
package com.ralrario.module;

import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.ralrario.service.CallService;
import com.ralrario.service.NotificationService;
import com.ralrario.service.notification.NotificationEvents;
import com.ralrario.util.SimCardUtils;

public class RNActivityManagerModule extends ReactContextBaseJavaModule {

    public RNActivityManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNActivityManagerModule";
    }

    @ReactMethod
    public void outgoingCall(String providedUserId, String providedName) {
        CallService.outgoingCall(getReactApplicationContext().getApplicationContext(), providedUserId, providedName);
    }

    @ReactMethod
    public void outgoingGSMCall(String phoneNumber, Promise promise) {
        // When the SIM is not ready, the promise resolves false instead of rejecting, so
        // JavaScript has to check the boolean rather than catch an error.
        if (SimCardUtils.simReady(getReactApplicationContext())) {
            // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called on an application
            // context rather than on an Activity.
            Intent intent = new Intent(Intent.ACTION_CALL).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Uri uri = Uri.parse("tel:" + phoneNumber);

            intent.setData(uri);

            getReactApplicationContext().startActivity(intent);

            promise.resolve(true);
        } else {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void userEnteredLimitedBreak(Integer length, String breakId, String breakType) {
        // The break length, id and type go unchanged into an AuxTimeOut event. The cancel event
        // below carries no data, so it names no particular break.
        NotificationService.notificationEvent(
                getReactApplicationContext(),
                new NotificationEvents.AuxTimeOut(
                        length, breakId, breakType));
    }

    @ReactMethod
    public void userLeftLimitedBreak() {
        NotificationService.notificationEvent(
                getReactApplicationContext(),
                new NotificationEvents.AuxTimeOutCancel());
    }
}
