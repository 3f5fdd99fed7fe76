// Stand-in for React Native: makes every package's modules on one ReactApplicationContext (no
// JavaScript runs here) and passes the activity's events to the listeners the modules registered.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {

    private final Application application;
    private final List<ReactPackage> packages;
    private ReactApplicationContext context;
    private final List<NativeModule> modules = new ArrayList<>();

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
    }

    /**
     * The context is built on the first call, on the calling thread; React Native's manager
     * returns null until its background start has made one.
     */
    public synchronized ReactApplicationContext getCurrentReactContext() {
        if (context == null) {
            context = new ReactApplicationContext(application);
            for (ReactPackage reactPackage : packages) {
                modules.addAll(reactPackage.createNativeModules(context));
                reactPackage.createViewManagers(context);
            }
        }
        return context;
    }

    public List<NativeModule> getNativeModules() {
        getCurrentReactContext();
        return modules;
    }

    public void onHostResume(Activity activity) {
        getCurrentReactContext().onHostResume(activity);
    }

    public void onHostPause(Activity activity) {
        getCurrentReactContext().onHostPause();
    }

    public void onHostDestroy(Activity activity) {
        getCurrentReactContext().onHostDestroy();
    }

    public void onNewIntent(Intent intent) {
        getCurrentReactContext().onNewIntent(intent);
    }
}
