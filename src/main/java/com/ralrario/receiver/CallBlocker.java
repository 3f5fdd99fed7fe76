/*
 * Rejects incoming phone calls that start ringing while CallService reports an app call in
 * progress. Below Android P, the call is ended through an ITelephony handle that init resolves by
 * reflection into static fields. From P on, TelecomManager.endCall is used instead. Failures at
 * either stage are logged and swallowed, and the ringing call then continues.
 */
package com.ralrario.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.ralrario.service.CallService;
import com.ralrario.util.RalrarioLogger;

import java.lang.reflect.Method;

public class CallBlocker extends BroadcastReceiver {
    private static final String TAG = "SpCallBlocker";
    /**
     * These are shared by all receiver instances. The constructor retries resolution while either
     * one is still null, so a failed lookup is repeated for each new instance.
     */
    private static Method telephonyEndCall = null;
    private static Object telephonyObject = null;

    public CallBlocker() {
        if (telephonyEndCall == null || telephonyObject == null) {
            init();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // All three checks must hold. Because && short-circuits, CallService.hasActiveCall is read
        // only for ringing phone-state broadcasts.
        if (
                intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED) &&
                        intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING) &&
                        CallService.hasActiveCall.get()
                ) {

            disconnectPhoneCall(context);
        }
    }

    private void disconnectPhoneCall(Context context) {
        try {
            // From P on, TelecomManager.endCall requires the ANSWER_PHONE_CALLS permission. A
            // SecurityException from it lands in the catch below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // If init failed, both fields are still null, and the call keeps ringing without a
                // log entry.
                if (telephonyEndCall != null && telephonyObject != null) {
                    telephonyEndCall.invoke(telephonyObject);
                }
            } else {
                ((TelecomManager)context.getSystemService(Context.TELECOM_SERVICE)).endCall();
            }
        } catch (Exception e) {
            RalrarioLogger.error(TAG, "Unable to block incoming call");

            e.printStackTrace();
        }
    }

    // Resolves the hidden ITelephony.endCall through reflection for devices below Android P
    private void init() {
        try {
            Class iTelephonyClass;

            iTelephonyClass = Class.forName("com.android.internal.telephony.ITelephony");

            // The first nested class of ITelephony is used as its stub. The stub's asInterface
            // turns the phone service binder into an object on which endCall can be invoked.
            Class telephonyStubClass = iTelephonyClass.getClasses()[0];
            Class serviceManagerClass = Class.forName("android.os.ServiceManager");
            Class serviceManagerNativeClass = Class.forName("android.os.ServiceManagerNative");
            Method getService = serviceManagerClass.getMethod("getService", String.class);
            Method tempInterfaceMethod = serviceManagerNativeClass.getMethod("asInterface", IBinder.class);
            Binder binder = new Binder();

            binder.attachInterface(null, "fake");

            // Fetches the system service registered as "phone" by name, then wraps that binder
            // through the stub on the next lines.
            IBinder telephonyServiceBinder = (IBinder) getService.invoke(tempInterfaceMethod.invoke(null, binder), "phone");
            Method serviceMethod = telephonyStubClass.getMethod("asInterface", IBinder.class);

            telephonyObject = serviceMethod.invoke(null, telephonyServiceBinder);

            telephonyEndCall = iTelephonyClass.getMethod("endCall");
        } catch (Exception e){
            RalrarioLogger.error(TAG, "Unable to create telephonyObject and/or telephonyEndCall");

            e.printStackTrace();
        }
    }
}
