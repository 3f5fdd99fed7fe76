/*
 * Opens a file in another app with an ACTION_VIEW intent and reports the outcome to JavaScript
 * through a promise. From Android N on, the file is exposed as a content URI from the FileProvider
 * whose authority is the package name plus ".provider". Older versions get a plain file URI. The
 * promise resolves when the host activity next resumes, through a one-shot lifecycle listener. It
 * rejects with EUNSPECIFIED when no viewer exists or when any step throws.
 */
package com.ralrario.module;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;

public class RNFileUtil extends ReactContextBaseJavaModule {

    public RNFileUtil(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNFileUtil";
    }

    @ReactMethod
    public void actionViewIntent(final String path, final String contentType, final Promise promise) {
        try {

            // getUriForFile runs on every version, so a path outside the provider's configured
            // roots throws and rejects the promise even below N.
            Uri filePath = FileProvider.getUriForFile(getCurrentActivity(),
                    getReactApplicationContext().getPackageName() + ".provider", new File(path));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // "file://" URIs are not allowed from Nougat on, so the file is shared through the content provider
                Intent viewDoc = new Intent(Intent.ACTION_VIEW).setDataAndType(filePath, contentType);
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI,
                // which it otherwise could not open.
                viewDoc.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // When no app handles the type, nothing is shown and the promise rejects, as
                // startActivity's failure does below N.
                if (viewDoc.resolveActivity(getCurrentActivity().getPackageManager()) != null) {
                    getReactApplicationContext().startActivity(viewDoc);
                } else {
                    promise.reject("EUNSPECIFIED", "No activity found to view " + contentType);
                    return;
                }

            } else {
                Intent viewDoc = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file://" + path), contentType).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getReactApplicationContext().startActivity(viewDoc);
            }

            // Resolve once the user returns to the app
            LifecycleEventListener listener = new LifecycleEventListener() {
                @Override
                public void onHostResume() {
                    promise.resolve(null);
                    // The listener removes itself after the first resume, so later resumes cannot
                    // resolve the promise again.
                    getReactApplicationContext().removeLifecycleEventListener(this);
                }

                @Override
                public void onHostDestroy() {
                }

                @Override
                public void onHostPause() {
                }
            };

            // The listener is registered only after the viewer has been started, so the resume it
            // waits for is the return from that viewer.
            getReactApplicationContext().addLifecycleEventListener(listener);
        } catch (Exception e) {
            promise.reject("EUNSPECIFIED", e.getLocalizedMessage());
        }
    }
}
