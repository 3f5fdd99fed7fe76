/*
 * Supplies seven app-specific native modules to the React bridge, each built on the given React
 * application context, and contributes no native views.
 */
package com.ralrario;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.ralrario.module.RNActivityManagerModule;
import com.ralrario.module.RNFileUtil;
import com.ralrario.module.RNLoggerModule;
import com.ralrario.module.RNNotificationListenerModule;
import com.ralrario.module.RNUtilitiesModule;
import com.ralrario.module.sharedpreferences.RNSharedPreferencesModule;
import com.ralrario.state.RNStateManagerModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers the app's own native modules with the React bridge. RalrarioApp adds it to the host's
 * package list.
 */
public class RalrarioPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new list and new module instances, bound to the context passed in.
        List<NativeModule> modules = new ArrayList<>();

        modules.add(new RNStateManagerModule(reactContext));
        modules.add(new RNActivityManagerModule(reactContext));
        modules.add(new RNNotificationListenerModule(reactContext));
        modules.add(new RNSharedPreferencesModule(reactContext));
        modules.add(new RNUtilitiesModule(reactContext));
        modules.add(new RNLoggerModule(reactContext));
        modules.add(new RNFileUtil(reactContext));

        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // There are no custom native views, so nothing is registered for JS to render.
        return Collections.emptyList();
    }

}
