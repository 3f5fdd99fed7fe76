/*
 * Turns intents delivered to the running activity into JavaScript device events. The constructor
 * registers the module as an activity event listener. Each new intent has a fixed set of extras
 * read from it. The event name comes from the first ID extra found in a set priority order, and
 * the non-null extras are emitted as a map under that name. Intents carrying none of the six
 * deciding IDs are dropped without any event.
 */
package com.ralrario.module;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.Serializable;

public class RNNotificationListenerModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    public RNNotificationListenerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Only onNewIntent does work for this listener; onActivityResult is left empty.
        reactContext.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        return "RNNotificationListener";
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onNewIntent(Intent intent) {

        String userId = intent.getStringExtra("userId");
        String taskId = intent.getStringExtra("taskId");
        String messageId = intent.getStringExtra("messageId");
        String transferId = intent.getStringExtra("transferId");
        String roomId = intent.getStringExtra("roomId");
        String roomInvitationId = intent.getStringExtra("roomInvitationId");
        String roomInvitationResponseId = intent.getStringExtra("roomInvitationResponseId");
        // response defaults to true, so an intent without this extra is reported as "true".
        boolean response = intent.getBooleanExtra("response", true);
        String roomName = intent.getStringExtra("roomName");
        Bundle otherTasks = intent.getBundleExtra("otherTasks");
        String commentId = intent.getStringExtra("commentId");
        String workspaceId = intent.getStringExtra("workspaceId");

        // The order of the checks sets the priority: an intent with both userId and taskId emits
        // "user". messageId, roomName, otherTasks, commentId and workspaceId never choose the
        // name, so an intent carrying only those emits nothing.
        String eventName =
                userId != null ? "user" :
                        taskId != null ? "task" :
                                transferId != null ? "transfer" :
                                        roomId != null ? "room" :
                                                roomInvitationId != null ? "roomInvitation" :
                                                        roomInvitationResponseId != null ? "roomInvitationResponse" :
                                                                null;

        if (eventName != null) {
            Bundle payload = new Bundle();

            putStringNotNull(payload, "userId", userId);
            putStringNotNull(payload, "taskId", taskId);
            putStringNotNull(payload, "messageId", messageId);
            putStringNotNull(payload, "transferId", transferId);
            putStringNotNull(payload, "roomId", roomId);
            putStringNotNull(payload, "roomInvitationId", roomInvitationId);
            putStringNotNull(payload, "roomInvitationResponseId", roomInvitationResponseId);
            // response is never null at this point, so every emitted payload includes it, even for
            // "user" or "task" events.
            putStringNotNull(payload, "response", response ? "true" : "false");
            putStringNotNull(payload, "roomName", roomName);
            if (otherTasks != null) {
                payload.putBundle("otherTasks", otherTasks);
            }
            // Unlike the other IDs, commentId is stored with putSerializable rather than
            // putString.
            putSerializableNotNull(payload, "commentId", commentId);
            putStringNotNull(payload, "workspaceId", workspaceId);

            getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, Arguments.makeNativeMap(payload));
        }
    }

    /**
     * Skipping nulls keeps absent extras out of the map entirely, instead of sending them to
     * JavaScript as null values.
     */
    private void putStringNotNull(Bundle bundle, String key, String value) {
        if (value != null) {
            bundle.putString(key, value);
        }
    }


    private void putSerializableNotNull(Bundle bundle, String key, Serializable value) {
        if (value != null) {
            bundle.putSerializable(key, value);
        }
    }
}
