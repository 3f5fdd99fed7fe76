/*
 * Runs on an IntentService worker thread and turns task intents into NotificationService calls. A
 * task notification is shown from many string extras, or a read one is cancelled. The action
 * selects the case, the required UUID and badge extras are parsed, and private helpers forward the
 * values with this service as the context.
 */
package com.ralrario.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.ralrario.util.RalrarioLogger;
import com.ralrario.util.TaskUtils;

import java.util.UUID;

public class TaskService extends IntentService {

    private static final String TAG = "TaskService";

    public static final String TASK_NOTIFICATION = "TaskNotification";
    public static final String NOTIFICATION_READ = "NotificationRead";

    public TaskService() {
        super("TaskService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();

        int kind;

        // Unknown actions map to -1 and are only logged; a null action makes the string switch
        // throw NullPointerException.
        switch (action) {
            case TASK_NOTIFICATION:
                kind = 0;
                break;
            case NOTIFICATION_READ:
                kind = 1;
                break;
            default:
                kind = -1;
                break;
        }

        switch (kind) {
            case 0:
                // notifId, taskId and badge must be present and well formed, or UUID.fromString
                // and Integer.parseInt throw.
                UUID taskNotifId = UUID.fromString(intent.getStringExtra("notifId"));
                String stringStackBy = intent.getStringExtra("stackBy");
                // stackBy is optional: an absent extra becomes a null UUID instead of an
                // exception.
                UUID stackBy = stringStackBy == null ? null : UUID.fromString(stringStackBy);
                UUID taskId = UUID.fromString(intent.getStringExtra("taskId"));
                String messageId = intent.getStringExtra("messageId");
                // The update type is read from the key "updateTpe", so senders must write that
                // exact key.
                String updateType = intent.getStringExtra("updateTpe");
                String author = intent.getStringExtra("author");
                String taskLabel = intent.getStringExtra("taskLabel");
                String byId = intent.getStringExtra("byId");
                // Values reach openTaskNotification by position, so the argument order in that call
                // must follow its parameter list.
                String outgoingCall = intent.getStringExtra("outgoingCall");
                String missedCall = intent.getStringExtra("missedCall");
                String forwardStatus = intent.getStringExtra("forwardStatus");
                // These two are read under TaskUtils' key names, as MessagingService writes them.
                String titleLocalisation = intent.getStringExtra(TaskUtils.TITLE_LOCALISATION);
                String workspaceId = intent.getStringExtra(TaskUtils.WORKSPACE_ID);
                int badgeCount = Integer.parseInt(intent.getStringExtra("badge"));
                openTaskNotification(taskNotifId, taskId, messageId, updateType, author, taskLabel, byId, outgoingCall,
                        missedCall, stackBy, forwardStatus, titleLocalisation, badgeCount, workspaceId);
                break;
            case 1:
                // markBefore defaults to false when the extra is absent, and it is boxed for
                // closeTaskNotification.
                Boolean markBefore = intent.getBooleanExtra("markBefore", false);
                UUID notifId = UUID.fromString(intent.getStringExtra("notifId"));
                // The badge string is parsed to an int here, so a non-numeric value throws before
                // anything is cancelled.
                int badge = Integer.parseInt(intent.getStringExtra("badge"));
                closeTaskNotification(notifId, markBefore, badge);
                break;
            default:
                RalrarioLogger.warn(TAG, "Unknown message received");
                break;
        }
    }

    private void openTaskNotification(UUID notifId, UUID taskId, String messageId, String updateType, String author, String taskLabel, String byId,
                                      String outgoingCall, String missedCall, UUID stackBy, String forwardStatus, String titleLocalisation, int badge, String workspaceId) {
        // Forwards every value unchanged to NotificationService.updateTaskNotification, with this
        // service as the context.
        NotificationService.updateTaskNotification(this, notifId, taskId, messageId, updateType, author, taskLabel, byId, outgoingCall, missedCall,
                stackBy, forwardStatus, titleLocalisation, badge, workspaceId);
    }

    private void closeTaskNotification(UUID notifId, Boolean markBefore, int badge) {
        NotificationService.cancelTaskNotification(this, notifId, markBefore, badge);
    }

    /**
     * Builds an explicit intent with the given action; callers add the extras, for example
     * NOTIFICATION_READ with "notifId", "badge" and optionally "markBefore".
     */
    public static Intent getIntent(final Context context, String action) {
        Intent intent = new Intent(context, TaskService.class);
        intent.setAction(action);
        return intent;
    }

}
