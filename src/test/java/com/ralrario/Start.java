/*
 * Boots the app under Robolectric, starts the launch intent that the package manager reports, and
 * prints the activity's React component, each launch prop and every native module the React
 * instance manager holds. It then logs in through the state manager module and waits until the
 * backend lists a registration. Finally it prints the login result and the backend's address and
 * registrations.
 */
package com.ralrario;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModule;
import com.ralrario.backend.Backend;
import com.ralrario.state.RNStateManagerModule;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: Robolectric boots RalrarioApp, MainActivity is launched from the launcher
 * intent, and what the React host got is printed. The backend stand-in runs on 127.0.0.1, and a
 * login through RNStateManagerModule registers this device there.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Backend backend = host.backend();
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // NEW_TASK is required to start an activity from the application context.
        host.app.startActivity(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.pump();

        MainActivity main = host.activity(MainActivity.class);
        ReactRootView root = (ReactRootView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Launched " + launcher.getComponent().getClassName() + " with React component \"" + root.getJSModuleName() + "\"");
        Bundle prop = root.getAppProperties().getBundle("prop");
        for (String key : prop.keySet()) {
            System.out.println("  launch prop " + key + " = " + prop.get(key));
        }
        for (NativeModule module : ((RalrarioApp) host.app).getReactNativeHost().getReactInstanceManager().getNativeModules()) {
            System.out.println("  native module " + module.getName() + " (" + module.getClass().getName() + ")");
        }

        Host.Result login = new Host.Result();
        host.<RNStateManagerModule>module("RNStateManagerModule").login(UUID.randomUUID().toString(), UUID.randomUUID().toString(), "Agent", login);
        // The registration reaches the backend asynchronously, so the print waits for it rather
        // than reading the map at once.
        host.await("the registration", () -> !backend.registrations.isEmpty());
        System.out.println("Logged in: " + login.value + "; the backend stand-in at " + backend.httpUri() + " holds " + backend.registrations);
        // Runs last, after every print that reads the backend.
        host.stop();
    }
}
