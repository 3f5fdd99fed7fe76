/*
 * Tells React Native what this package contributes: one RNIDModule built on the given application
 * context, and no view managers.
 */
package com.ralrario.mobile.android.id;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers RNIDModule with the React bridge. RalrarioApp adds it to the host's package list.
 */
public class RNIDPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is made on each call, bound to the context passed in, so no module object
        // is shared between two such calls.
        return Collections.<NativeModule>singletonList(new RNIDModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The package adds no views to the UI.
        return Collections.emptyList();
    }
}
