// Stand-in for React Native: makes the root view and starts the main component in it with the
// activity's launch options.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import javax.annotation.Nullable;

public class ReactActivityDelegate {

    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(Activity activity, @Nullable String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    protected @Nullable Bundle getLaunchOptions() {
        return null;
    }

    protected ReactRootView createRootView() {
        return new ReactRootView(activity);
    }

    protected ReactInstanceManager getReactInstanceManager() {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    void onCreate() {
        ReactRootView rootView = createRootView();
        // This starts even with a null component name, whereas React Native's delegate loads no
        // app when the name is null.
        rootView.startReactApplication(getReactInstanceManager(), mainComponentName, getLaunchOptions());
        activity.setContentView(rootView);
    }
}
