// Stand-in for React Native: the context the modules share. It knows the current activity, passes
// activity events to the registered listeners and keeps what was emitted to JavaScript.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {

    /** One event emitted to JavaScript. */
    public static class Emitted {
        public final String eventName;
        public final Object data;

        Emitted(String eventName, Object data) {
            this.eventName = eventName;
            this.data = data;
        }
    }

    public final List<Emitted> emitted = new ArrayList<>();
    private final List<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    private final List<ActivityEventListener> activityListeners = new CopyOnWriteArrayList<>();
    private Activity currentActivity;

    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter = new DeviceEventManagerModule.RCTDeviceEventEmitter() {
        @Override
        public void emit(String eventName, Object data) {
            emitted.add(new Emitted(eventName, data));
        }
    };

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        // Any interface other than RCTDeviceEventEmitter fails the cast with ClassCastException,
        // whereas React Native hands out a proxy for each registered JavaScript module.
        return jsInterface.cast(emitter);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        // A listener added while the host is resumed is not told onHostResume at once, as it would
        // be in React Native's context.
        lifecycleListeners.add(listener);
    }

    public void removeLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleListeners.remove(listener);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityListeners.add(listener);
    }

    public boolean startActivityForResult(Intent intent, int code, Bundle bundle) {
        if (currentActivity == null) {
            return false;
        }
        currentActivity.startActivityForResult(intent, code, bundle);
        return true;
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        currentActivity = null;
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostDestroy();
        }
    }

    public void onNewIntent(Intent intent) {
        for (ActivityEventListener listener : activityListeners) {
            listener.onNewIntent(intent);
        }
    }
}
