/*
 * Posts, updates and removes Android tray notifications for one-to-one chats, group chats, room
 * invitations, task updates and delayed aux time-out events, and keeps the launcher badge in step.
 * Callers use the public static helpers, which pack their arguments into an Intent with one of the
 * action strings and start this IntentService. onHandleIntent then switches on the action on the
 * service's worker thread. The static notificationState, notificationScheduler and callsInProgress
 * are shared by every handler: the first two map NotificationIds to integer tray ids and stacked
 * counts and publish or cancel by those ids. Each posted notification carries PendingIntents that
 * come back here as NOTIFICATION_CLICKED or NOTIFICATION_DISMISS, which clear that state and, on a
 * tap, start the activity intent carried along.
 */
package com.ralrario.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.ralrario.MainActivity;
import com.ralrario.R;
import com.ralrario.service.notification.NotificationConstants;
import com.ralrario.service.notification.NotificationEvent;
import com.ralrario.service.notification.NotificationEvents;
import com.ralrario.service.notification.NotificationId;
import com.ralrario.service.notification.NotificationState;
import com.ralrario.util.ChatUtils;
import com.ralrario.util.DrawableUtils;
import com.ralrario.util.RalrarioLogger;
import com.ralrario.util.TaskUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * As an IntentService, this handles intents one at a time on a background thread and stops itself
 * when its queue is empty, so the static fields below outlive any single instance.
 */
public class NotificationService extends IntentService {

    private static final String TAG = "NotificationService";

    /**
     * Extra keys used only by the intents this class builds for itself; chat and task update
     * intents use keys from ChatUtils and TaskUtils instead.
     */
    private static final String FROM_ID = "com.ralrario.service.NotificationService.FROM_ID";
    private static final String ROOM_ID = "com.ralrario.service.NotificationService.ROOM_ID";
    private static final String NOTIFICATION_ID = "com.ralrario.service.NotificationService.NOTIFICATION_ID";
    private static final String NEXT_ACTION = "com.ralrario.service.NotificationService.NEXT_ACTION";
    private static final String BADGE = "com.ralrario.service.NotificationService.BADGE";
    /**
     * One channel id is shared by every notification here; buildChannel registers it and
     * addToChannel attaches it on Android O and later.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "com.ralrario.service.NotificationService.NOTIFICATION_CHANNEL_ID";

    /**
     * Action strings that onHandleIntent switches on, so each must be distinct, and a new action
     * needs both a constant and a case there.
     */
    private static final String MESSAGE_NOTIFICATION = "com.ralrario.service.NotificationService.MESSAGE_NOTIFICATION";
    private static final String GROUP_MESSAGE_NOTIFICATION = "com.ralrario.service.NotificationService.GROUP_MESSAGE_NOTIFICATION";
    private static final String TASK_NOTIFICATION = "com.ralrario.service.NotificationService.TASK_NOTIFICATION";

    private static final String CANCEL_MESSAGE_NOTIFICATION = "com.ralrario.service.NotificationService.CANCEL_MESSAGE_NOTIFICATION";
    private static final String CANCEL_GROUP_MESSAGE_NOTIFICATION = "com.ralrario.service.NotificationService.CANCEL_GROUP_MESSAGE_NOTIFICATION";
    private static final String CANCEL_TASK_NOTIFICATION = "com.ralrario.service.NotificationService.CANCEL_TASK_NOTIFICATION";

    private static final String RESPOND_GROUP_CHAT_INVITATION_NOTIFICATION = "com.ralrario.service.NotificationService.RESPOND_GROUP_CHAT_INVITATION_NOTIFICATION";

    private static final String GROUP_CHAT_INVITATION_NOTIFICATION = "com.ralrario.service.NotificationService.GROUP_CHAT_INVITATION_NOTIFICATION";

    private static final String NOTIFICATION_EVENT = "com.ralrario.service.NotificationService.NOTIFICATION_EVENT";

    /** when set, all task notifications are cancelled instead of just the given one */
    private static final String MARK_BEFORE = "com.ralrario.service.NotificationService.MARK_BEFORE";
    /**
     * Key for the task notification UUID in cancel intents; update intents carry their id under
     * TaskUtils.NOTIF_ID instead.
     */
    private static final String NOTIF_ID = "com.ralrario.service.NotificationService.NOTIF_ID";

    /**
     * Shared by every handler below and given a new instance in each onCreate, so it is only
     * usable once the service has been created.
     */
    private static NotificationState notificationState;

    /**
     * Publishes and cancels notifications by integer id and schedules delayed events; built in
     * onCreate from the notification, power and alarm system services.
     */
    private static NotificationScheduler notificationScheduler;

    /**
     * Actions of the PendingIntents attached to posted notifications; they route taps and swipes
     * back into this service.
     */
    private static final String NOTIFICATION_CLICKED = "com.ralrario.service.NotificationService.NOTIFICATION_CLICKED";
    private static final String NOTIFICATION_DISMISS = "com.ralrario.service.NotificationService.NOTIFICATION_DISMISS";

    private static final String ACCEPTED_INVITE = "com.ralrario.service.NotificationService.ACCEPTED_INVITE";
    private static final String REJECTED_INVITE = "com.ralrario.service.NotificationService.REJECED_INVITE";

    /**
     * Public so that other code can name the action; callActivity is the helper that sends it.
     */
    public static final String CALL_ACTIVITY = "com.ralrario.service.NotificationService.CALL_ACTIVITY";

    /**
     * Maps an update type to the string resource shown for it. A type missing here is not
     * recognised, so its task notification is skipped unless it is CallStatusProgress. Two keys
     * may share one string, e.g. TaskContentUpdated and UpdateTextContent.
     */
    private static Map<String, Integer> localizedUpdates = new HashMap<>();

    static {
        localizedUpdates.put("CommentAppended", R.string.comment_appended);
        localizedUpdates.put("TaskContentUpdated", R.string.content_updated);
        localizedUpdates.put("TaskCreated", R.string.task_created);
        localizedUpdates.put("UpdateLabel", R.string.update_label);
        localizedUpdates.put("AssignTask", R.string.task_assigned);
        localizedUpdates.put("OfferTask", R.string.task_offered);
        localizedUpdates.put("UpdateTextContent", R.string.content_updated);
        localizedUpdates.put("UpdateFiles", R.string.update_files);
        localizedUpdates.put("UpdateFile", R.string.update_file);
        localizedUpdates.put("AppendFiles", R.string.file_appended);
        localizedUpdates.put("UpdateAssignableTo", R.string.update_assign);
        localizedUpdates.put("UpdateTaskDue", R.string.update_date);
        localizedUpdates.put("UpdateContact", R.string.update_contact);
        localizedUpdates.put("UnlinkTask", R.string.unlink_task);
        localizedUpdates.put("LinkTask", R.string.link_task);
        localizedUpdates.put("CloseTask", R.string.task_closed);
        localizedUpdates.put("CallQueued", R.string.call_queued);
        localizedUpdates.put("CallSolved", R.string.call_solved);
        localizedUpdates.put("CallBack", R.string.missed_call);
        localizedUpdates.put("AppendCommunicationMessage", R.string.append_communication);
        localizedUpdates.put("ReopenTask", R.string.reopen_task);

        localizedUpdates.put("conv-MessageAppended", R.string.append_communication);
    }

    /**
     * Set by CALL_ACTIVITY intents; while true, setVibrateAndSound leaves vibration and sound off,
     * so notifications arriving during a call stay silent. Being static, it keeps its value until
     * the next CALL_ACTIVITY intent or until the process ends.
     */
    private static boolean callsInProgress = false;

    /**
     * Android creates services through a public no-argument constructor; the name passed up is
     * used for the IntentService worker thread.
     */
    public NotificationService() {
        super("NotificationService");
    }

    /**
     * Notification channels exist only from Android O, so on older versions this does nothing and
     * the builder's priority applies instead. Registering the same id again does not add a second
     * channel.
     */
    public void buildChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = getString(R.string.notif_channel_name);
            String channelDescription = getString(R.string.notif_channel_desc);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
            notificationChannel.setDescription(channelDescription);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Runs before the first onHandleIntent of each service instance, so the static state and the
     * channel exist before any intent is handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();
        notificationState = new NotificationState(context);
        notificationScheduler = new NotificationScheduler(
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE),
                (PowerManager) context.getSystemService(Context.POWER_SERVICE),
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        buildChannel();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each case reads its own extras. Most cases end by setting the launcher badge to the
        // BADGE extra, which falls back to 0 when the sender put none; the click, dismiss,
        // call-activity and event cases leave the badge alone.
        switch (intent.getAction())
        {
            case MESSAGE_NOTIFICATION:
                updateChatNotification(
                        (UUID) intent.getSerializableExtra(ChatUtils.FROM_ID),
                        intent.getStringExtra(ChatUtils.CONTENT),
                        intent.getStringExtra(ChatUtils.USER_NAME)
                );
                updateBadge(intent.getIntExtra(BADGE, 0));
                break;
            case GROUP_MESSAGE_NOTIFICATION:
                // A group message without a room id posts nothing, but the badge is still updated.
                UUID roomId  = (UUID) intent.getSerializableExtra(ChatUtils.ROOM_ID);
                if (roomId != null) {
                    updateGroupChatNotification(
                            intent.getStringExtra(ChatUtils.CONTENT),
                            intent.getStringExtra(ChatUtils.USER_NAME),
                            intent.getStringExtra(ChatUtils.ROOM_NAME),
                            roomId
                    );
                }
                updateBadge(intent.getIntExtra(BADGE, 0));
                break;

            case TASK_NOTIFICATION:
                // Only update types listed in localizedUpdates, plus CallStatusProgress, produce a
                // task notification; any other type only updates the badge below.
                String updateType = intent.getStringExtra(TaskUtils.UPDATE_TPE);
                if (recognizedNotification(updateType) || updateType.equals("CallStatusProgress")) {
                    updateTaskNotification(
                            (UUID) intent.getSerializableExtra(TaskUtils.NOTIF_ID),
                            (UUID) intent.getSerializableExtra(TaskUtils.TASK_ID),
                            intent.getStringExtra(TaskUtils.MESSAGE_ID),
                            updateType,
                            intent.getStringExtra(TaskUtils.AUTHOR),
                            intent.getStringExtra(TaskUtils.TASK_LABEL),
                            intent.getStringExtra(TaskUtils.BY_ID),
                            intent.getStringExtra(TaskUtils.OUTGOING_CALL),
                            intent.getStringExtra(TaskUtils.MISSED_CALL),
                            (UUID) intent.getSerializableExtra(TaskUtils.STACK_BY),
                            intent.getStringExtra(TaskUtils.FORWARD_STATUS),
                            intent.getStringExtra(TaskUtils.TITLE_LOCALISATION),
                            intent.getStringExtra(TaskUtils.WORKSPACE_ID)
                            );
                }
                updateBadge(intent.getIntExtra(BADGE, 0));
                break;

            case CANCEL_MESSAGE_NOTIFICATION:
                cleanUpNotification(
                        new NotificationId(NotificationId.Type.CHAT, (UUID) intent.getSerializableExtra(FROM_ID))
                );
                updateBadge(intent.getIntExtra(BADGE, 0));
                break;

            case CANCEL_GROUP_MESSAGE_NOTIFICATION:
                cleanUpNotification(
                        new NotificationId(NotificationId.Type.CHAT, (UUID) intent.getSerializableExtra(ROOM_ID))
                );
                updateBadge(intent.getIntExtra(BADGE, 0));
                break;

            case CANCEL_TASK_NOTIFICATION:
                // When MARK_BEFORE is true this id goes unused, because cancelTaskNotification
                // clears every task notification instead.
                UUID notId = (UUID) intent.getSerializableExtra(NOTIF_ID);
                cancelTaskNotification(
                        new NotificationId(NotificationId.Type.TASK, notId),
                        intent.getBooleanExtra(MARK_BEFORE, false)
                );
                updateBadge(intent.getIntExtra(BADGE, 0));
                break;

            // Responding to an invitation elsewhere clears the CHAT notification for the room,
            // built from the same room id that the invitation was posted under.
            case RESPOND_GROUP_CHAT_INVITATION_NOTIFICATION:
                cleanUpNotification(
                        new NotificationId(NotificationId.Type.CHAT, (UUID) intent.getSerializableExtra(ROOM_ID))
                );
                updateBadge(intent.getIntExtra(BADGE, 0));
                break;

            case GROUP_CHAT_INVITATION_NOTIFICATION:
                updateGroupChatInvitationNotification(
                        (UUID) intent.getSerializableExtra(ChatUtils.ROOM_ID),
                        intent.getStringExtra(ChatUtils.ROOM_NAME),
                        intent.getStringExtra(ChatUtils.USER_NAME)
                );
                updateBadge(intent.getIntExtra(BADGE, 0));
                break;

            // Taps and both invite buttons share one path: clear the notification, then open the
            // activity intent that was packed into NEXT_ACTION when the notification was built.
            case NOTIFICATION_CLICKED:
            case ACCEPTED_INVITE:
            case REJECTED_INVITE:

                cleanUpNotification(
                        (NotificationId)intent.getSerializableExtra(NOTIFICATION_ID)
                );
                Intent nextAction = intent.getParcelableExtra(NEXT_ACTION);
                if (nextAction != null) {
                    // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK;
                    // setFlags also replaces any flags the packed intent already had.
                    nextAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(nextAction);
                }
                break;

            // A swipe-away or clear-all from the tray clears the stored state for the id and
            // cancels it, but opens nothing.
            case NOTIFICATION_DISMISS:
                cleanUpNotification(
                        (NotificationId)intent.getSerializableExtra(NOTIFICATION_ID)
                );
                break;

            // Records whether a call is active, so that later notifications skip sound and
            // vibration.
            case CALL_ACTIVITY:
                callsInProgress = intent.getBooleanExtra("activity", false);
                break;

            // The event arrives as a marshalled byte array under NOTIFICATION_MESSAGE, as written
            // by notificationEventIntent. If unmarshalling yields null, the bundle is only logged.
            case NOTIFICATION_EVENT:
                NotificationEvent event = NotificationEvent.marshaller.unmarshall(
                        intent.getExtras().getByteArray(NotificationConstants.NOTIFICATION_MESSAGE));
                if (event != null) {
                    handleEvent(event);
                } else {
                    RalrarioLogger.warn(TAG, "The notification event action does not contain state message, bundle: "
                            + intent.getExtras().toString());
                }
                break;

            default:
                RalrarioLogger.warn(TAG, "Unknown intent received: " + intent.getAction());
                break;

        }
    }

    /**
     * True when the update type has a string resource in localizedUpdates.
     */
    private boolean recognizedNotification(String updateType) {
        return localizedUpdate(updateType) != -1;
    }

    /**
     * Returns -1 for unknown types. Android resource ids are positive, so -1 cannot collide with a
     * real id.
     */
    private int localizedUpdate(String updateType) {
        Integer stringId = localizedUpdates.get(updateType);
        return stringId == null ? -1 : stringId;
    }

    /**
     * Loads the stored avatar at <filesDir>/avatars/<userId>.png. Any IOException, including a
     * missing file, falls back to the app icon bitmap. A file that opens but cannot be decoded
     * makes decodeStream return null, and that null is passed on as the large icon.
     */
    private Bitmap getPictureForUser(UUID userId) {
        Bitmap bitmap;
        try {
            File avatarFile = new File(getFilesDir().getPath() + "/avatars", userId + ".png");
            try (FileInputStream in = new FileInputStream(avatarFile)) {
                bitmap = BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            bitmap = DrawableUtils.getBitmap(getApplicationContext(), R.drawable.app);
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Builds and posts one task notification, possibly folded into a stack. With stackBy set, the
     * update is recorded under the stackBy id, so several task updates share one tray entry, one
     * integer id and one running count; without it, the notification is its own stack. That
     * integer id is used both as the PendingIntent request code and as the published id, so
     * posting again for the same stack reuses it.
     */
    private void updateTaskNotification(UUID notifId, UUID taskId,
                                          String messageId, String updateType, String authorInitials,
                                          String taskTitle, String byId, String outgoingCall,
                                          String missedCall, UUID stackBy, String forwardStatus, String titleLocalisation,
                                          String workspaceId) {
        NotificationId notification = new NotificationId(NotificationId.Type.TASK, notifId);
        NotificationId stackId;
        if (stackBy != null) {
            stackId = new NotificationId(NotificationId.Type.TASK, stackBy);
            notificationState.setNotificationToStack(notification, stackId);
        } else {
            stackId = notification;
        }
        Integer notificationId;
        Boolean newNotification = true;

        //Task call notifications are special: if the notification is already present then we only update it with the subsequent call states
        if (updateType.equals("CallStatusProgress")) {
            // An existing id is only looked up here; -1 means the tray holds no notification for
            // this stack.
            notificationId = notificationState.notificationIntIdFor(stackId);
            if (notificationId == -1) {
                return; //We will not show any other call notifications for the task unless there was already a call state notification in the tray
            } else {
                // A call state update in place: below, the stacked count is read rather than
                // incremented, so call progress does not raise the (n) suffix in the title.
                newNotification = false;
            }
        } else {
            // Other update types register the notification and task under the stack id before the
            // click intent is built, so that nextAction sees this entry in
            // getStackedNotifications.
            notificationId = notificationState.getNotificationIntId(stackId);
            notificationState.addAllForTaskNotification(stackId, notifId, taskId);
        }
        // Content and delete intents share the request code but have different actions,
        // NOTIFICATION_CLICKED and NOTIFICATION_DISMISS, so they remain two separate
        // PendingIntents. FLAG_UPDATE_CURRENT replaces the extras of an earlier match, so a tap
        // carries the latest stack.
        PendingIntent pendingIntent = PendingIntent.getService(this, notificationId,
                nextAction(updateType, taskId, messageId, notifId, stackId, workspaceId),
                PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent pendingInfoIntent = PendingIntent.getService(this, notificationId,
                dismissNotification(this, stackId), PendingIntent.FLAG_UPDATE_CURRENT);

        String stackUpdateText = "";
        // forwardStatus is looked up in the same table. A null or unknown value leaves
        // stackUpdateText empty, which getLabel shows as a missed incoming call.
        if (forwardStatus != null) {
            if (localizedUpdate(forwardStatus) != -1) {
                stackUpdateText = getResources().getString(localizedUpdate(forwardStatus));
            }
        }

        // CallStatusProgress has no entry, so its bottom text stays empty and only the author
        // initials can show.
        String bottomText = "";
        if(localizedUpdate(updateType) != -1) {
            bottomText = getResources().getString(localizedUpdate(updateType));
        }

        // For example, if incrementStackedCount returns 3, the title ends in " (3)"; a following
        // CallStatusProgress reads that 3 without changing it.
        Integer count;
        if (newNotification) {
            count = notificationState.incrementStackedCount(stackId);
        } else {
            count = notificationState.getCountForNotification(stackId);
        }
        // setPriority only affects versions before O; from O on, the importance of the channel set
        // in addToChannel applies.
        Notification.Builder builder = new Notification.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_me_task_21)
                .setLargeIcon(getAvatarForTaskNot(byId))
                .setPriority(Notification.PRIORITY_MAX)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setContentTitle(getLabel(taskTitle, missedCall, outgoingCall, stackUpdateText, count, titleLocalisation))
                .setContentText(getBottomText(outgoingCall, bottomText, authorInitials))
                .setContentIntent(pendingIntent)
                .setDeleteIntent(pendingInfoIntent)
                .setLights(Color.GREEN, 1000, 500);
        setVibrateAndSound(builder);
        addToChannel(builder);
        // Task notifications are published at once, while chat messages go through
        // publishDelayedNotification.
        notificationScheduler.publishNotification(notificationId, builder.build());
    }

    /**
     * The vibration pattern is in milliseconds: wait 0, vibrate 500, pause 250, vibrate 500, pause
     * 0. Both vibration and the default notification sound are skipped while callsInProgress is
     * true. On Android O and later the system takes sound and vibration from the channel, not from
     * these builder values.
     */
    private void setVibrateAndSound(Notification.Builder builder) {
        if (!callsInProgress) {
            builder.setVibrate(new long[] { 0, 500, 250, 500, 0 })
                   .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
    }

    /**
     * setChannelId exists only from API 26; an app targeting O or later gets no visible
     * notification without a channel id.
     */
    private void addToChannel(Notification.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }
    }

    /**
     * Returns the NOTIFICATION_CLICKED service intent that wraps the MainActivity intent to open.
     * CommentAppended opens that single comment; every other type hands over all UUID pairs stored
     * for the stack, so one tap on a stacked notification covers the whole stack.
     */
    Intent nextAction(String updateType, UUID taskId, String messageId, UUID notifId,
                              NotificationId stackId, String workspaceId) {
        if (updateType.equals("CommentAppended")) {
            return notificationClicked(this, MainActivity.
                    createIntentWithCommentNotification(this, taskId, notifId, workspaceId), stackId);
        } else {
            HashMap<UUID, UUID> taskMap = notificationState.getStackedNotifications(stackId);
            Bundle tasksAndNotifications = new Bundle();
            // Bundle has no UUID type, so both UUIDs of each pair are stored in string form, keyed
            // by the map key.
            for (Map.Entry<UUID, UUID> entry: taskMap.entrySet()) {
                tasksAndNotifications.putString(entry.getKey().toString(), entry.getValue().toString());
            }
            return notificationClicked(this, MainActivity.
                    createIntentWithManyTaskNotifications(this, tasksAndNotifications,
                            taskId.toString(), messageId, workspaceId), stackId);
        }
    }

    /**
     * Call notifications drop the update text and keep only the author initials. Examples:
     * bottomText "Updated" with initials "AB" gives "Updated (AB)"; empty bottomText with "AB"
     * gives "AB"; empty initials leave bottomText as it is.
     */
    String getBottomText(String outgoingCall, String bottomText, String authorInitials) {
        if (outgoingCall != null) {
            bottomText = "";
        }
        if (!authorInitials.isEmpty()) {
            if (!bottomText.isEmpty()) {
                bottomText += " (" + authorInitials + ")";
            } else {
                bottomText = authorInitials;
            }
        }
        return bottomText;
    }

    /**
     * An empty byId gives the app icon. Otherwise byId must be UUID text, because UUID.fromString
     * throws IllegalArgumentException on anything else.
     */
    Bitmap getAvatarForTaskNot(String byId) {
        return byId.isEmpty() ? DrawableUtils.getBitmap(getApplicationContext(), R.drawable.app) :
                getPictureForUser(UUID.fromString(byId));
    }

    /**
     * The title is chosen in this order: missed call, then outgoing or incoming call, then the
     * MessengerTask label, else the task title as given. Only the text "true", in any case, counts
     * as true, so missedCall "false" falls through to the outgoing check. An incoming call shows
     * the forwarded status after a dash, or the missed-call string when there is none. A count
     * above 1 is appended, e.g. "Report" with count 2 gives "Report (2)".
     */
    String getLabel(String taskTitle, String missedCall, String outgoingCall,
                    String stackUpdateText, Integer count, String titleLocalisation) {
        if (missedCall != null && Boolean.parseBoolean(missedCall)) {
            taskTitle = getResources().getString(R.string.task_missed_call);
        } else if (outgoingCall != null){
            if (Boolean.parseBoolean(outgoingCall)) {
                taskTitle = getResources().getString(R.string.task_outgoing_call);
            } else {
                if (!stackUpdateText.equals("")) {
                    taskTitle = getResources().getString(R.string.task_incoming_call) + " - " + stackUpdateText;
                } else {
                    taskTitle = getResources().getString(R.string.task_incoming_call) + " - " + getResources().getString(R.string.missed_call);
                }
            }
        } else {
            if (titleLocalisation != null && titleLocalisation.equalsIgnoreCase("MessengerTask")) {
                taskTitle = getResources().getString(R.string.messenger_task);
            }
        }
        return count > 1 ? taskTitle + " (" + count + ")" : taskTitle;
    }

    /**
     * A count of 1 or less keeps the message text itself. Counts of 2 to 4 use new_messages and 5
     * or more use new_messages_5, e.g. 3 gives "3 " followed by the new_messages string.
     */
    private String textForMessageCount(int count, String currentText) {
        if (count > 1 && count <= 4) {
            currentText = count + " " + getResources().getString(R.string.new_messages);
        } else if (count > 4) {
            currentText = count + " " + getResources().getString(R.string.new_messages_5);
        }
        return currentText;
    }

    /**
     * Wraps a service intent so that a tap lands in onHandleIntent; codeId, together with the
     * intent's action, tells it apart from the other PendingIntents.
     */
    private PendingIntent nextIntent(Integer codeId, Intent nextIntent){
        return  PendingIntent.getService(this, codeId, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Activity PendingIntent, for a tap that should open MainActivity directly instead of passing
     * through this service.
     */
    private PendingIntent nextActivityIntent(Integer codeId, Intent nextActivityIntent){
        return  PendingIntent.getActivity(this, codeId, nextActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Posts one notification per sender, keyed by the sender id. Each message raises the stacked
     * count, so from the second message on the text becomes a count such as "2 " plus
     * new_messages. A tap clears the notification and then opens the conversation through
     * createIntentWithUser.
     */
    private void updateChatNotification(UUID fromId, String content, String userName) {
        String bodyContent;
        NotificationId notId = new NotificationId(NotificationId.Type.CHAT, fromId);
        Integer notificationId = notificationState.getNotificationIntId(notId);
        PendingIntent pendingIntent = nextIntent(
                notificationId,
                notificationClicked(this, MainActivity.createIntentWithUser(this, fromId), notId)
        );
        PendingIntent pendingInfoIntent = nextIntent(
                notificationId,
                dismissNotification(this, notId)
        );
        Integer count = notificationState.incrementStackedCount(notId);
        bodyContent = textForMessageCount(count, content);
        Notification.Builder notification = new Notification.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_32_messages)
                .setLargeIcon(getPictureForUser(fromId))
                .setPriority(Notification.PRIORITY_MAX)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setContentTitle(userName)
                .setContentText(bodyContent)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(pendingInfoIntent)
                .setLights(Color.GREEN, 1000, 500);
        setVibrateAndSound(notification);
        addToChannel(notification);
        notificationScheduler.publishDelayedNotification(notificationId, notification.build());
    }

    /**
     * Follows the same flow as the one-to-one chat but is keyed by room id, uses the team icon and
     * takes a title such as "Room (Sender)".
     */
    private void updateGroupChatNotification(String bodyContent, String userName,
                                             String roomName, UUID roomId) {
        NotificationId notId = new NotificationId(NotificationId.Type.CHAT, roomId);
        Integer notificationId = notificationState.getNotificationIntId(notId);
        PendingIntent pendingIntent = nextIntent(
                notificationId,
                notificationClicked(this, MainActivity.createIntentWithRoom(this, roomId), notId)
        );
        PendingIntent pendingInfoIntent = nextIntent(
                notificationId,
                dismissNotification(this, notId)
        );
        Integer count = notificationState.incrementStackedCount(notId);
        bodyContent = textForMessageCount(count, bodyContent);
        Bitmap bitmap  = BitmapFactory.decodeResource(getResources(), R.drawable.ic_icons_32_team);
        Notification.Builder notification = new Notification.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_32_messages)
                .setLargeIcon(bitmap)
                .setPriority(Notification.PRIORITY_MAX)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setContentTitle(roomName + " (" + userName + ")")
                .setContentText(bodyContent)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(pendingInfoIntent)
                .setLights(Color.GREEN, 1000, 500);
        setVibrateAndSound(notification);
        addToChannel(notification);
        notificationScheduler.publishDelayedNotification(notificationId, notification.build());
    }

    /**
     * Posts an invitation with Accept and Reject buttons under the same CHAT id as the room's
     * messages. All four PendingIntents share the request code and differ by action, so each
     * button reaches its own case, which clears the notification and opens MainActivity with the
     * accepted flag true or false. Unlike messages, this leaves the stacked count untouched and is
     * published immediately.
     */
    private void updateGroupChatInvitationNotification(UUID roomId, String roomName, String userName) {
        NotificationId notId = new NotificationId(NotificationId.Type.CHAT, roomId);
        Integer notificationId = notificationState.getNotificationIntId(notId);
        PendingIntent pendingIntent = nextIntent(
                notificationId,
                notificationClicked(this, MainActivity.createIntentWithRoomInvitation(this, roomId), notId)
        );
        PendingIntent acceptPendingIntent = nextIntent(
                notificationId,
                acceptInvite(this, MainActivity.createIntentWithRoomInvitationResponded(this, roomId, true, roomName), notId)
        );
        PendingIntent rejectPendingIntent = nextIntent(
                notificationId,
                rejectInvite(this, MainActivity.createIntentWithRoomInvitationResponded(this, roomId, false, roomName), notId)
        );
        PendingIntent pendingInfoIntent = nextIntent(
                notificationId,
                dismissNotification(this, notId)
        );
        String bodyContent = userName + " " + getResources().getString(R.string.invited_you_to_room);
        Bitmap bitmap  = BitmapFactory.decodeResource(getResources(), R.drawable.ic_icons_32_team);
        Notification.Builder notification = new Notification.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_32_messages)
                .setLargeIcon(bitmap)
                .setPriority(Notification.PRIORITY_MAX)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setContentTitle(roomName)
                .setContentText(bodyContent)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(pendingInfoIntent)
                .setLights(Color.GREEN, 1000, 500)
                .addAction(R.drawable.ic_success, getResources().getString(R.string.accept),
                        acceptPendingIntent)
                .addAction(R.drawable.ic_close, getResources().getString(R.string.reject),
                        rejectPendingIntent);
        setVibrateAndSound(notification);
        addToChannel(notification);
        notificationScheduler.publishNotification(notificationId, notification.build());
    }

    /**
     * Only the two aux time-out event types are acted on; any other NotificationEvent is ignored
     * without a log entry.
     */
    private void handleEvent(NotificationEvent event) {
        if (event instanceof NotificationEvents.AuxTimeOut) {
            handleAuxTimeOut((NotificationEvents.AuxTimeOut) event);
        } else if (event instanceof NotificationEvents.AuxTimeOutCancel) {
            cancelAuxTimeOut();
        }
    }

    /**
     * Uses the same NOTIFICATION_AUX_TIME_OUT key that handleAuxTimeOut schedules with, so this is
     * the pending event it addresses.
     */
    private void cancelAuxTimeOut() {
        notificationScheduler.cancelDelayedEvent(getApplicationContext(), NotificationState.NOTIFICATION_AUX_TIME_OUT);
    }

    /**
     * A delay of zero or less shows the notification at once. A positive delay hands the scheduler
     * the event returned by clearDisplayDelay(), together with the delay, under the fixed
     * NOTIFICATION_AUX_TIME_OUT key.
     */
    private void handleAuxTimeOut(NotificationEvents.AuxTimeOut auxTimeOut) {
        if (auxTimeOut.getDisplayDelay() <= 0) {
            displayAuxTimeOut(auxTimeOut);
        } else {
            notificationScheduler.publishDelayedEvent(getApplicationContext(),
                    NotificationState.NOTIFICATION_AUX_TIME_OUT,
                    auxTimeOut.clearDisplayDelay(),
                    auxTimeOut.getDisplayDelay());
        }
    }

    /**
     * The fixed NOTIFICATION_AUX_TIME_OUT value serves as both the request code and the
     * notification id, so each new time-out notification takes the same id as the last one. A tap
     * opens MainActivity directly without clearing state, and there is no delete intent.
     */
    private void displayAuxTimeOut(NotificationEvents.AuxTimeOut event) {
        PendingIntent pendingIntent = nextActivityIntent( NotificationState.NOTIFICATION_AUX_TIME_OUT,
                MainActivity.createIntentWithOpenLeftPanel(getApplicationContext()));
        Notification.Builder builder = new Notification.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.app)
                .setPriority(Notification.PRIORITY_MAX)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_ALARM)
                .setContentTitle(event.title)
                .setContentText(event.body)
                .setContentIntent(pendingIntent)
                .setLights(Color.GREEN, 1000, 500);
        setVibrateAndSound(builder);
        addToChannel(builder);
        notificationScheduler.publishNotification( NotificationState.NOTIFICATION_AUX_TIME_OUT, builder.build());
    }

    /**
     * With markBefore, each task notification listed by notificationState is cleaned up while the
     * list still exists, and only then is the list cleared.
     */
    private void cancelTaskNotification(NotificationId notification, Boolean markBefore) {
        if (markBefore) {
            for (NotificationId notif : notificationState.getTaskNotifications()) {
                cleanUpNotification(notif);
            }
            notificationState.removeTaskNotifications();
        } else {
            cleanUpNotification(notification);
        }
    }

    /**
     * removeIntNotificationId returns -1 when the id has no integer mapping. Only a real removal
     * cancels the tray entry and decrements the count, so cancelling the same id twice decrements
     * it once.
     */
    private void schedulerCancelNotification(NotificationId notId) {
        int notificationId = notificationState.removeIntNotificationId(notId);
        if (notificationId != -1) {
            notificationScheduler.cancelNotification(notificationId);
            notificationState.decrementNotifCount();
        }
    }

    /**
     * Null ids, e.g. from an intent without NOTIFICATION_ID, are ignored. The id returned by
     * clearNotification, not the one passed in, is the one handed on for cancelling.
     */
    private void cleanUpNotification(NotificationId id) {
        if (id != null) {
            NotificationId notId = notificationState.clearNotification(id);
            schedulerCancelNotification(notId);
        }
    }

    /**
     * Delete intent: the system sends it when the user swipes the notification away or clears all,
     * and it carries the NotificationId to clean up.
     */
    private static Intent dismissNotification (Context ctx, NotificationId notificationId) {
        Intent intent = getIntent(ctx, NOTIFICATION_DISMISS);
        intent.putExtra(NOTIFICATION_ID, notificationId);
        return intent;
    }

    /**
     * Packs the activity intent into NEXT_ACTION, so the service can clear the notification before
     * the activity starts.
     */
    private static Intent notificationClicked(Context ctx, Intent nextIntent, NotificationId notificationId) {
        Intent intent = getIntent(ctx, NOTIFICATION_CLICKED);
        intent.putExtra(NOTIFICATION_ID, notificationId);
        intent.putExtra(NEXT_ACTION, nextIntent);
        return intent;
    }

    /**
     * Has the same shape as notificationClicked but its own action, so the accept button's
     * PendingIntent stays distinct from the content and reject intents under the shared request
     * code.
     */
    private static Intent acceptInvite(Context ctx, Intent nextIntent, NotificationId notificationId) {
        Intent intent = getIntent(ctx, ACCEPTED_INVITE);
        intent.putExtra(NOTIFICATION_ID, notificationId);
        intent.putExtra(NEXT_ACTION, nextIntent);
        return intent;
    }

    /**
     * Mirrors acceptInvite for the reject button, with the REJECTED_INVITE action.
     */
    private static Intent rejectInvite(Context ctx, Intent nextIntent, NotificationId notificationId) {
        Intent intent = getIntent(ctx, REJECTED_INVITE);
        intent.putExtra(NOTIFICATION_ID, notificationId);
        intent.putExtra(NEXT_ACTION, nextIntent);
        return intent;
    }

    /**
     * ShortcutBadger applies the count to the launcher icon on launchers it supports.
     */
    private void updateBadge(int count) {
        ShortcutBadger.applyCount(getApplicationContext(), count);
    }

    /**
     * Builds an explicit intent to this service, so every action string here reaches
     * onHandleIntent.
     */
    private static Intent getIntent(Context ctx, String action) {
        Intent intent = new Intent(ctx, NotificationService.class);
        intent.setAction(action);
        return intent;
    }

    /**
     * Tells the service whether a call is active; while it is, notifications are posted without
     * sound or vibration.
     */
    public static void callActivity(Context ctx, boolean active) {
        Intent intent = getIntent(ctx, CALL_ACTIVITY);
        intent.putExtra("activity", active);
        ctx.startService(intent);
    }

    /**
     * fromId must be the sender id the chat notification was posted under, since the handler
     * rebuilds the CHAT NotificationId from it.
     */
    public static void cancelMessageNotification(Context ctx, UUID fromId, int badge) {
        Intent intent = getIntent(ctx, CANCEL_MESSAGE_NOTIFICATION);
        intent.putExtra(FROM_ID, fromId);
        intent.putExtra(BADGE, badge);
        ctx.startService(intent);
    }

    /**
     * The room id goes under this class's ROOM_ID key, which the CANCEL_GROUP_MESSAGE_NOTIFICATION
     * case reads back.
     */
    public static void cancelGroupMessageNotification(Context ctx, UUID roomId, int badge) {
        Intent intent = getIntent(ctx, CANCEL_GROUP_MESSAGE_NOTIFICATION);
        intent.putExtra(ROOM_ID, roomId);
        intent.putExtra(BADGE, badge);
        ctx.startService(intent);
    }

    /**
     * Sends the respond action, whose handler clears the room's CHAT notification and sets the
     * badge.
     */
    public static void cancelGroupChatInvitationNotification(Context ctx, UUID roomId, int badge) {
        Intent intent = getIntent(ctx, RESPOND_GROUP_CHAT_INVITATION_NOTIFICATION);
        intent.putExtra(ROOM_ID, roomId);
        intent.putExtra(BADGE, badge);
        ctx.startService(intent);
    }

    /**
     * Entry point for a new one-to-one message; ChatUtils writes the extras that the
     * MESSAGE_NOTIFICATION case reads back.
     */
    public static void updateChatNotification(Context ctx, UUID fromId, String content, String userName, int badge) {
        Intent intent = getIntent(ctx, MESSAGE_NOTIFICATION);
        intent = ChatUtils.setChatExtras(intent, fromId, content, userName);
        intent.putExtra(BADGE, badge);
        ctx.startService(intent);
    }

    /**
     * fromId is written into the intent, but the handler for this action reads only content,
     * sender name, room name and room id.
     */
    public static void updateGroupChatNotification(Context ctx, UUID fromId, String content, String userName,
                                                   String roomName, UUID roomId, int badge) {
        Intent intent = getIntent(ctx, GROUP_MESSAGE_NOTIFICATION);
        intent = ChatUtils.setGroupChatExtras(intent, fromId, content, userName, roomName, roomId);
        intent.putExtra(BADGE, badge);
        ctx.startService(intent);
    }

    /**
     * The handler reads room id, room name and inviter name; fromId is only written into the
     * intent.
     */
    public static void updateGroupChatInvitationNotification(Context ctx, UUID roomId, String roomName,
                                                             UUID fromId, String userName, int badge) {
        Intent intent = getIntent(ctx, GROUP_CHAT_INVITATION_NOTIFICATION);
        intent = ChatUtils.setGroupInvitationExtras(intent, roomId, roomName, fromId, userName);
        intent.putExtra(BADGE, badge);
        ctx.startService(intent);
    }

    /**
     * Entry point for task updates; TaskUtils writes the extras read in the TASK_NOTIFICATION
     * case, and only badge uses this class's own key.
     */
    public static void updateTaskNotification(Context ctx, UUID notifId, UUID taskId,
                                                String messageId, String updateType, String authorInitials,
                                                String taskTitle, String byId, String outgoingCall,
                                                String missedCall, UUID stackBy, String forwardStatus,
                                                String titleLocalisation,int badge, String workspaceId) {
        Intent intent = getIntent(ctx, TASK_NOTIFICATION);
        intent = TaskUtils.setTaskExtras(intent, notifId, taskId, messageId, updateType, authorInitials,
                taskTitle, byId, outgoingCall, missedCall, stackBy, forwardStatus, titleLocalisation, workspaceId);
        intent.putExtra(BADGE, badge);
        ctx.startService(intent);
    }

    /**
     * notifId goes under this class's NOTIF_ID key, which the CANCEL_TASK_NOTIFICATION case reads
     * back.
     */
    public static void cancelTaskNotification(Context ctx, UUID notifId, Boolean markBefore, int badge) {
        Intent intent = getIntent(ctx, CANCEL_TASK_NOTIFICATION);
        intent.putExtra(NOTIF_ID, notifId);
        intent.putExtra(MARK_BEFORE, markBefore);
        intent.putExtra(BADGE, badge);
        ctx.startService(intent);
    }

    /**
     * Returns the intent without starting it, so a caller can start it or wrap it. The event is
     * marshalled to bytes because the Bundle carries it as a byte array.
     */
    public static Intent notificationEventIntent(Context ctx, NotificationEvent event) {
        Intent intent = getIntent(ctx, NOTIFICATION_EVENT);
        Bundle b = new Bundle();
        b.putByteArray(NotificationConstants.NOTIFICATION_MESSAGE, NotificationEvent.marshaller.marshall(event));
        intent.putExtras(b);
        return intent;
    }

    /**
     * Carries the event action and component of notificationEventIntent, but no event bytes.
     */
    public static Intent notificationEventIntentEmpty(Context ctx) {
        return getIntent(ctx, NOTIFICATION_EVENT);
    }

    /**
     * Marshals the event and starts the service at once; whether it is shown now or later is
     * decided in handleAuxTimeOut.
     */
    public static void notificationEvent(Context ctx, NotificationEvent event) {
        ctx.startService(notificationEventIntent(ctx, event));
    }
}
