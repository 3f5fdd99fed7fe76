/*
 * Exposes native methods to React Native JavaScript under the name "RNStateManagerModule". Login
 * and logout parse two id strings and send a UserLoginChange event to StateManager, resolving the
 * promise with true. Logout also clears the launcher badge. Other methods return the Firebase
 * instance id and the SIM number. Others check for, or prompt for, exemption from battery
 * optimisation; a flag in InitialisationState limits the automatic prompt to the first request.
 */
package com.ralrario.state;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ralrario.receiver.StateManager;
import com.ralrario.util.SimCardUtils;
import com.ralrario.util.RalrarioLogger;

import java.util.UUID;

import me.leolin.shortcutbadger.ShortcutBadger;

public class RNStateManagerModule extends ReactContextBaseJavaModule {


    private static final String TAG = "RNStateManager";

    public RNStateManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript finds the module by this string, so changing it breaks every JS caller.
        return "RNStateManagerModule";
    }

    @ReactMethod
    public void login(final String ccId, final String userId, final String userName, final Promise promise) {
        // The user is recorded in the logger before the login event is sent.
        RalrarioLogger.logInUser(userName, userId);
        changeLogin(ccId, userId, true, promise);
    }


    @ReactMethod
    public void logout(final String ccId, final String userId, final Promise promise) {
        changeLogin(ccId, userId, false, promise);
    }

    @ReactMethod
    public void getAppId(final Promise promise) {
        promise.resolve(FirebaseInstanceId.getInstance().getId());
    }

    @ReactMethod
    public void isIgnoringAndroidOpts(final Promise promise) {
        // Battery optimisation exists only from API 23, so older devices always report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) getReactApplicationContext().getSystemService(Context.POWER_SERVICE);
            promise.resolve(pm.isIgnoringBatteryOptimizations(getReactApplicationContext().getPackageName()));
        } else {
            promise.resolve(true);
        }
    }


    @ReactMethod
    public void requestIgnoreAndroidOpts() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) getReactApplicationContext().getSystemService(Context.POWER_SERVICE);
            String packageName = getReactApplicationContext().getPackageName();
            // An app already exempt gets no prompt; the call returns nothing to JavaScript either
            // way.
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                // Request code 3 marks the settings result for any activity-result listener.
                getReactApplicationContext().startActivityForResult(intent, 3, new Bundle());
            }
        }
    }


    @ReactMethod
    public void requestIgnoreAndroidOptsFirstTime() {

        InitialisationState initialisationState = new InitialisationState(getReactApplicationContext());

        if (!initialisationState.getRequestedOpts()) {
            // The flag is stored before the prompt, so a declined or dismissed prompt is never
            // shown again by this method.
            initialisationState.setRequestedOpts(true);
            requestIgnoreAndroidOpts();
        }
    }

    @ReactMethod
    public void readSimNumber(final Promise promise) {
        promise.resolve(SimCardUtils.simPhoneNumber(getReactApplicationContext()));
    }



    private void changeLogin(final String ccIdStr, final String userIdStr, boolean isLogged, final Promise promise) {
        try {

            ReactApplicationContext context = getReactApplicationContext();
            // A malformed id string makes UUID.fromString throw IllegalArgumentException; the
            // catch rejects the promise with that exception.
            UUID ccId = UUID.fromString(ccIdStr);
            UUID userId = UUID.fromString(userIdStr);

            if (userId != null && ccId != null) {
                if (!isLogged) {
                    // On logout the launcher badge is set to zero before the state machine hears
                    // of it.
                    ShortcutBadger.applyCount(context, 0);
                }
                StateManager.sendAction(context, new StateEvents.UserLoginChange(userId, ccId, isLogged));
                promise.resolve(true);
            } else
                promise.reject("Invalid parameters", "Passed in a non-uuId ccId and userId");

        } catch (Throwable t) {
            promise.reject(t);
        }

    }
}
