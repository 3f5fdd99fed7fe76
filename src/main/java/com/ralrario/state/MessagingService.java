/*
 * Receives Firebase Cloud Messaging data messages and routes each one by its "message" field.
 * Call, chat and task kinds become intents for CallService, ChatService or TaskService, with
 * payload fields copied into extras. A dismissal cancels the call directly. A ping is parsed into
 * a PingServer state event for StateManager, and a token refresh sends TokenRefreshed. A partial
 * wake lock, held for up to ten seconds, keeps the CPU running while each message is handled.
 */
package com.ralrario.state;

import android.content.Intent;
import android.os.PowerManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralrario.receiver.StateManager;
import com.ralrario.service.CallService;
import com.ralrario.service.ChatService;
import com.ralrario.service.TaskService;
import com.ralrario.util.RalrarioLogger;
import com.ralrario.util.TaskUtils;
import com.ralrario.webRTC.CallLegId;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class MessagingService extends FirebaseMessagingService {

    private final static String TAG = "MessagingService";

    /**
     * Each value must equal the exact string the server puts in the "message" field, since the
     * switch matches case-sensitively.
     */
    private static final String IncomingCall = "IncomingCall";
    private static final String DismissCall = "DismissCall";
    private static final String ChatMessage = "ChatMessage";
    private static final String ReadPrivateMessage = "ReadPrivateMessage";
    private static final String GroupChatMessage = "GroupChatMessage";
    private static final String GroupReadMessage = "GroupReadMessage";
    private static final String GroupChatInvitation = "GroupChatInvitation";
    private static final String GroupChatInvitationResponded = "GroupChatInvitationResponded";
    private static final String TaskNotificationSeen = "TaskNotificationSeen";
    private static final String TaskNotificationReceived = "TaskNotificationReceived";
    private static final String PingToServer = "ping";


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        super.onMessageReceived(remoteMessage);

        final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");

        // The timeout releases the lock after 10000 ms, and no release call follows, so every
        // message keeps the CPU awake for that full span.
        wl.acquire(10000);


        // A payload without "message" switches on "null", so it falls to default with the
        // unknown values.
        switch (String.valueOf(remoteMessage.getData().get("message"))) {
            case IncomingCall: {
                RalrarioLogger.info(TAG, "Incoming call " + remoteMessage.getData());
                // Fields are passed on as strings; a key missing from the payload becomes a null
                // extra.
                Intent incCallIntent = CallService.getIntent(this, CallService.CALL_NOTIFICATION);
                incCallIntent.putExtra("sessionId", remoteMessage.getData().get("sessionId"));
                incCallIntent.putExtra("tag", remoteMessage.getData().get("tag"));
                incCallIntent.putExtra("auth", remoteMessage.getData().get("auth"));
                incCallIntent.putExtra("media", remoteMessage.getData().get("media"));
                startService(incCallIntent);
                break;
            }
            case DismissCall: {
                // A missing or malformed sessionId makes UUID.fromString throw, and nothing here
                // catches it, so the exception leaves onMessageReceived.
                CallLegId callId = new CallLegId(UUID.fromString(remoteMessage.getData().get("sessionId")), remoteMessage.getData().get("tag"));

                CallService.cancelCall(this, callId, false);
                break;
            }
            case ChatMessage:{
                // Private and group chat differ only in the action and the room fields; both pass
                // the badge count through as a string.
                Intent messageIntent = ChatService.getIntent(this, ChatService.MESSAGE_NOTIFICATION);
                messageIntent.putExtra("fromId", remoteMessage.getData().get("fromId"));
                messageIntent.putExtra("content", remoteMessage.getData().get("content"));
                messageIntent.putExtra("userName", remoteMessage.getData().get("userName"));
                messageIntent.putExtra("badge",remoteMessage.getData().get("badge"));
                startService(messageIntent);
                break;
            }
            case GroupChatMessage:{
                Intent messageIntent = ChatService.getIntent(this, ChatService.GROUP_MESSAGE_NOTIFICATION);
                messageIntent.putExtra("fromId", remoteMessage.getData().get("fromId"));
                messageIntent.putExtra("content", remoteMessage.getData().get("content"));
                messageIntent.putExtra("userName", remoteMessage.getData().get("userName"));
                messageIntent.putExtra("roomName", remoteMessage.getData().get("roomName"));
                messageIntent.putExtra("roomId", remoteMessage.getData().get("roomId"));
                messageIntent.putExtra("badge",remoteMessage.getData().get("badge"));
                startService(messageIntent);
                break;
            }
            // A read receipt carries only who or which room was read plus the new badge value.
            case ReadPrivateMessage:{
                Intent readMessage = ChatService.getIntent(this, ChatService.READ_MESSAGE);
                readMessage.putExtra("fromId", remoteMessage.getData().get("fromId"));
                readMessage.putExtra("badge", remoteMessage.getData().get("badge"));
                startService(readMessage);
                break;
            }
            case GroupReadMessage:{
                Intent readGroupChatMessage = ChatService.getIntent(this, ChatService.GROUP_READ_MESSAGE);
                readGroupChatMessage.putExtra("roomId",remoteMessage.getData().get("roomId"));
                readGroupChatMessage.putExtra("badge",remoteMessage.getData().get("badge"));
                startService(readGroupChatMessage);
                break;
            }
            case GroupChatInvitation:{
                Intent groupChatInvitation = ChatService.getIntent(this, ChatService.GROUP_CHAT_INVITATION);
                groupChatInvitation.putExtra("roomId", remoteMessage.getData().get("roomId"));
                groupChatInvitation.putExtra("roomName", remoteMessage.getData().get("roomName"));
                groupChatInvitation.putExtra("fromId", remoteMessage.getData().get("fromId"));
                groupChatInvitation.putExtra("fromName", remoteMessage.getData().get("fromName"));
                groupChatInvitation.putExtra("badge", remoteMessage.getData().get("badge"));
                startService(groupChatInvitation);
                break;
            }
            case GroupChatInvitationResponded:{
                Intent groupChatInvitation= ChatService.getIntent(this, ChatService.GROUP_CHAT_INVITATION_RESPONDED);
                groupChatInvitation.putExtra("roomId", remoteMessage.getData().get("roomId"));
                groupChatInvitation.putExtra("badge", remoteMessage.getData().get("badge"));
                startService(groupChatInvitation);
                break;
            }
            case TaskNotificationSeen:{
                // Both task cases go to TaskService, told apart by the action constant.
                Intent seen = TaskService.getIntent(this, TaskService.NOTIFICATION_READ);
                seen.putExtra("notifId",remoteMessage.getData().get("notifId"));
                // Boolean.valueOf gives true only for "true" in any case; a missing or other value
                // gives false.
                seen.putExtra("markBefore",Boolean.valueOf(remoteMessage.getData().get("markBefore")));
                seen.putExtra("badge", remoteMessage.getData().get("badge"));
                startService(seen);
                break;
            }
            case TaskNotificationReceived:{
                Intent received = TaskService.getIntent(this, TaskService.TASK_NOTIFICATION);
                received.putExtra("notifId",remoteMessage.getData().get("notifId"));
                received.putExtra("taskId",remoteMessage.getData().get("taskId"));
                received.putExtra("messageId",remoteMessage.getData().get("messageId"));
                // The key is copied with the spelling "updateTpe" on both sides, so the service
                // must read that exact name.
                received.putExtra("updateTpe",remoteMessage.getData().get("updateTpe"));
                received.putExtra("author",remoteMessage.getData().get("author"));
                received.putExtra("taskLabel",remoteMessage.getData().get("taskLabel"));
                received.putExtra("byId",remoteMessage.getData().get("byId"));
                received.putExtra("outgoingCall",remoteMessage.getData().get("outgoingCall"));
                received.putExtra("missedCall",remoteMessage.getData().get("missedCall"));
                received.putExtra("stackBy",remoteMessage.getData().get("stackBy"));
                received.putExtra("forwardStatus",remoteMessage.getData().get("forwardStatus"));
                // These two extras use TaskUtils' key names rather than the payload keys titleLoc
                // and workspaceId, so the receiver must read them under these names.
                received.putExtra(TaskUtils.TITLE_LOCALISATION,remoteMessage.getData().get("titleLoc"));
                received.putExtra("badge",remoteMessage.getData().get("badge"));
                received.putExtra(TaskUtils.WORKSPACE_ID,remoteMessage.getData().get("workspaceId"));
                startService(received);
                break;
            }
            case PingToServer :{
                try {
                    // "appId" holds a JSON array text: ["a","b"] becomes the array {"a","b"}.
                    JSONArray jsonArray = new JSONArray(remoteMessage.getData().get("appId"));
                    String[] appId = new String[jsonArray.length()];
                    for (int i=0; i < jsonArray.length(); i++) {
                        appId[i] = jsonArray.getString(i);
                    }
                    // UUID.fromString errors are not JSONException, so a bad ccId or userId
                    // escapes the catch below.
                    StateManager.sendAction(
                        this,
                        new StateEvents.PingServer(
                            UUID.fromString(remoteMessage.getData().get("ccId")),
                            UUID.fromString(remoteMessage.getData().get("userId")),
                            appId)
                    );
                }catch (JSONException e){
                    e.printStackTrace();
                }
                break;
            }
            default: {
                // Also reached when the payload has no "message" key.
                RalrarioLogger.warn(TAG, "Unknown message received via FireBase: " + remoteMessage.getData().get("message"));
            }
        }

    }

    @Override
    public void onNewToken(String token) {

        // The new token is not passed on; only the fact of a refresh is signalled to the state
        // machine.
        StateManager.sendAction(this, new StateEvents.TokenRefreshed());
    }
}
