/*
 * Runs on an IntentService worker thread and turns each incoming intent into a show or cancel call
 * on NotificationService for direct messages, group messages and group invitations. The intent
 * action picks the case. String extras carry ids, text and the badge count, and they are parsed
 * before the matching private helper forwards them with this service as the context. Intents are
 * built with getIntent and must carry the extras the chosen case reads.
 */
package com.ralrario.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.ralrario.util.RalrarioLogger;

import java.util.UUID;

public class ChatService extends IntentService {

    private static final String TAG = "ChatService";

    public static final String MESSAGE_NOTIFICATION = "MessageNotification";
    public static final String READ_MESSAGE = "ReadMessage";
    public static final String GROUP_MESSAGE_NOTIFICATION = "GroupMessageNotification";
    public static final String GROUP_READ_MESSAGE = "GroupReadMessage";
    public static final String GROUP_CHAT_INVITATION = "GroupChatInvitation";
    public static final String GROUP_CHAT_INVITATION_RESPONDED = "GroupChatInvitationResponded";

    public ChatService() {
        super("ChatService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();

        int kind;
        // Maps the action to a small integer so the second switch can pick the handler; unknown
        // actions become -1. A null action makes the string switch throw NullPointerException.
        switch (action) {
            case MESSAGE_NOTIFICATION:
                kind = 0;
                break;
            case READ_MESSAGE:
                kind = 1;
                break;
            case GROUP_MESSAGE_NOTIFICATION:
                kind = 2;
                break;
            case GROUP_READ_MESSAGE:
                kind = 3;
                break;
            case GROUP_CHAT_INVITATION:
                kind = 4;
                break;
            case GROUP_CHAT_INVITATION_RESPONDED:
                kind = 5;
                break;
            default:
                kind = -1;
                break;
        }

        switch (kind) {
            case 0:
                // Each case needs its UUID extras and a numeric "badge" string; a missing or
                // malformed one makes UUID.fromString or Integer.parseInt throw, while name and
                // content extras pass through even when null.
                String userName = intent.getStringExtra("userName");
                UUID fromId = UUID.fromString(intent.getStringExtra("fromId"));
                String content = intent.getStringExtra("content");
                int badgeCount = Integer.parseInt(intent.getStringExtra("badge"));
                openMessageNotification(fromId, content, userName, badgeCount);
                break;
            case 1:
                // badgeCount, fromId, userName, content and roomId are declared in earlier cases;
                // the whole switch body is one scope, so later cases only assign them.
                badgeCount = Integer.parseInt(intent.getStringExtra("badge"));
                UUID readFromId = UUID.fromString(intent.getStringExtra("fromId"));
                closeMessageNotification(readFromId, badgeCount);
                break;
            case 2:
                String roomName = intent.getStringExtra("roomName");
                UUID roomId = UUID.fromString(intent.getStringExtra("roomId"));
                fromId = UUID.fromString(intent.getStringExtra("fromId"));
                userName = intent.getStringExtra("userName");
                content = intent.getStringExtra("content");
                badgeCount = Integer.parseInt(intent.getStringExtra("badge"));
                openGroupMessageNotification(fromId, content, userName, roomName, roomId, badgeCount);
                break;
            case 3:
                roomId = UUID.fromString(intent.getStringExtra("roomId"));
                badgeCount = Integer.parseInt(intent.getStringExtra("badge"));
                closeGroupMessageNotification(roomId, badgeCount);
                break;
            case 4:
                // Invitations read the sender name from "fromName", not "userName".
                String roomNameInv = intent.getStringExtra("roomName");
                UUID roomIdInv = UUID.fromString(intent.getStringExtra("roomId"));
                UUID fromIdInv = UUID.fromString(intent.getStringExtra("fromId"));
                String userNameInv = intent.getStringExtra("fromName");
                int badgeCountInv = Integer.parseInt(intent.getStringExtra("badge"));
                openGroupChatInvitationNotification(roomIdInv, roomNameInv, fromIdInv, userNameInv, badgeCountInv);
                break;
            case 5:
                // A responded invitation needs only the room id and badge to cancel the invitation
                // notification.
                UUID roomIdRespond = UUID.fromString(intent.getStringExtra("roomId"));
                int badgeCountRespond = Integer.parseInt(intent.getStringExtra("badge"));
                closeGroupChatInvitationNotification(roomIdRespond, badgeCountRespond);
                break;
            default:
                // The intent is dropped after logging; nothing is shown or cancelled.
                RalrarioLogger.warn(TAG, "Unknown message received");
                break;
        }
    }

    private void openMessageNotification(UUID fromId, String content, String userName, int badge) {
        // Each helper only forwards its arguments to the matching static NotificationService
        // method, passing this service as the context.
        NotificationService.updateChatNotification(this, fromId, content, userName, badge);
    }

    private void closeMessageNotification(UUID fromId, int badge) {
        NotificationService.cancelMessageNotification(this, fromId, badge);
    }

    private void openGroupMessageNotification(UUID fromId, String content, String userName, String roomName, UUID roomId, int badge) {
        NotificationService.updateGroupChatNotification(this, fromId, content, userName, roomName, roomId, badge);
    }

    private void closeGroupMessageNotification(UUID roomId, int badge) {
        NotificationService.cancelGroupMessageNotification(this, roomId, badge);
    }

    private void openGroupChatInvitationNotification(UUID roomId, String roomName, UUID fromId, String fromName, int badge) {
        NotificationService.updateGroupChatInvitationNotification(this, roomId, roomName, fromId, fromName, badge);
    }

    private void closeGroupChatInvitationNotification(UUID roomId, int badge) {
        NotificationService.cancelGroupChatInvitationNotification(this, roomId, badge);
    }

    /**
     * Builds an explicit intent for this service with the given action; callers add the extras
     * before starting it, for example READ_MESSAGE with "fromId" and "badge".
     */
    public static Intent getIntent(final Context context, String action) {
        Intent intent = new Intent(context, ChatService.class);
        intent.setAction(action);
        return intent;
    }

}
