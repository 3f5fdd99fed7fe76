/*
 * Holds the public Intent extra keys for task notifications and one helper that writes all
 * thirteen values onto an intent in a single chain. Receivers read them back by these same
 * constants. The three UUID values (the notification, task and stack-by ids) go in as Serializable
 * extras, and the rest go in as strings.
 */
package com.ralrario.util;

import android.content.Intent;

import java.util.UUID;

public class TaskUtils {

    public static final String NOTIF_ID = "com.ralrario.service.TaskUtils.NOTIF_ID";

    public static final String TASK_ID = "com.ralrario.service.TaskUtils.TASK_ID";


    public static final String MESSAGE_ID = "com.ralrario.service.TaskUtils.MESSAGE_ID";

    public static final String UPDATE_TPE = "com.ralrario.service.TaskUtils.UPDATE_TPE";

    public static final String AUTHOR = "com.ralrario.service.TaskUtils.AUTHOR";

    public static final String TASK_LABEL = "com.ralrario.service.TaskUtils.TASK_LABEL";

    public static final String BY_ID = "com.ralrario.service.TaskUtils.BY_ID";

    /**
     * From here on the key strings use the TaskUtil prefix rather than TaskUtils, so receivers
     * must use these constants instead of retyping the strings.
     */
    public static final String OUTGOING_CALL = "com.ralrario.service.TaskUtil.OUTGOING_CALL";

    public static final String MISSED_CALL = "com.ralrario.service.TaskUtil.MISSED_CALL";

    public static final String STACK_BY = "com.ralrario.service.TaskUtil.STACK_BY";

    public static final String FORWARD_STATUS = "com.ralrario.service.TaskUtil.FORWARD_STATUS";

    public static final String TITLE_LOCALISATION = "com.ralrario.service.TaskUtil.TITLE_LOCALISATION";

    public static final String WORKSPACE_ID = "com.ralrario.service.TaskUtil.WORKSPACE_ID";


    /**
     * Null arguments are still put as extras, so a receiver finds the key present with a null
     * value. The same intent is returned, so the call can be chained.
     */
    public static Intent setTaskExtras(Intent intent, UUID notifId, UUID taskId, String messageId, String updateTpe, String author, String taskLabel, String byId, String outgoingCall, String missedCall, UUID stackBy, String forwardStatus, String titleLocalisation, String workspaceId) {
        return intent.putExtra(NOTIF_ID, notifId)
                .putExtra(TASK_ID, taskId)
                .putExtra(MESSAGE_ID, messageId)
                .putExtra(UPDATE_TPE, updateTpe)
                .putExtra(AUTHOR, author)
                .putExtra(TASK_LABEL, taskLabel)
                .putExtra(BY_ID, byId)
                .putExtra(OUTGOING_CALL, outgoingCall)
                .putExtra(MISSED_CALL, missedCall)
                .putExtra(STACK_BY, stackBy)
                .putExtra(FORWARD_STATUS, forwardStatus)
                .putExtra(TITLE_LOCALISATION, titleLocalisation)
                .putExtra(WORKSPACE_ID, workspaceId)
        ;
    }

}
