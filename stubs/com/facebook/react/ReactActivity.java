// Stand-in for React Native: an activity that hands its life cycle to its ReactActivityDelegate.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {

    private final ReactActivityDelegate delegate = createReactActivityDelegate();

    protected String getMainComponentName() {
        return null;
    }

    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate.onCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        delegate.getReactInstanceManager().onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        delegate.getReactInstanceManager().onHostPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        delegate.getReactInstanceManager().onHostDestroy(this);
    }

    /**
     * Only new intents are forwarded; React Native's activity also forwards activity results, back
     * presses and key events, which this stub never passes on.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        delegate.getReactInstanceManager().onNewIntent(intent);
    }
}
