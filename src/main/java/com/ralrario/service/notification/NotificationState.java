package com.ralrario.service.notification;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps all notification bookkeeping in one private SharedPreferences file. Keys are a prefix plus
 * a save string or UUID. Each change uses its own editor and apply(), so a multi-step operation is
 * not written as a unit.
 */
public class NotificationState {
    // Keys for the shared preferences
    private static final String NOTIF_ID_PREFIX = "notif_id_prefix";
    private static final String SHARED_PREFERENCES = "sp_notification_preferences";

    // Number of notifications currently counted
    private static final String NOTIFICATION_COUNT = "notification_count";

    // Current existing task notifications
    private static final String TASK_NOTIFICATIONS = "task_notifications";

    // Next id for notification
    private static final String NEXT_ID = "next_id";

    // Prefix for the notification a task should be stacked onto
    private static final String NOTIFICATION_TO_STACK_PREFIX = "server_to_stack_prefix";
    // Prefix for the notification id -> task id mapping
    private static final String NOTIF_FOR_TASK_ID_PREFIX = "notif_for_task_id_prefix";
    // What task is this notification for?
    private static final String TASK_ID_FOR_NOTIF_PREFIX = "task_id_for_notif_prefix";
    // Subset of notifications that is used to keep track of notifications that have been stacked
    private static final String STACK_BY_PREFIX = "stack_by_prefix";
    // Number of tasks stacked on a notification
    private static final String STACKED_COUNT_PREFIX = "stacked_count_prefix";

    // Constant for the notification that fires when an auxiliary notification times out
    public static final Integer NOTIFICATION_AUX_TIME_OUT = 100;
    // Int ids for other notifications start here, above NOTIFICATION_AUX_TIME_OUT
    private static final Integer NOTIFICATION_START_IDX = 150;

    private SharedPreferences sharedPreferences;

    public NotificationState(Context context) {
        this.sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Clears a notification and all corresponding data from stored data.
     *
     * @param notifId NotificationId to clear.
     * @return The notification ID that was cleared. This will be the ID of the parent if notifId was
     * a child.
     */
    public NotificationId clearNotification(NotificationId notifId) {
        // Clearing a stacked child clears the whole stack of its parent.
        NotificationId parent = getNotificationToStack(notifId);
        if (parent != null) {
            notifId = parent;
        }

        // Clear all of the task ids for this notification
        HashMap<UUID, UUID> stacked = removeStacked(notifId);
        // Keys are server notification UUIDs; the stack link for each was stored under a TASK id
        // with that UUID.
        for (UUID childId : stacked.keySet()) {
            removeTaskIdForNotifId(childId);
            removeNotificationToStack(new NotificationId(NotificationId.Type.TASK, childId));
        }

        // Clean everything else up
        removeFromStackedCount(notifId);
        removeTaskNotification(notifId);
        removeStacked(notifId);

        return notifId;
    }

    /**
     * Increments the stacked count for this notification. Used to keep track of how many tasks are
     * kept track of by the notification.
     *
     * @param notifId  notificationID for stacked count increment
     * @return new notification count
     */
    public int incrementStackedCount(NotificationId notifId) {
        // A missing count reads as 0, so the first increment stores and returns 1.
        int n = getCountForNotification(notifId);
        setStackedNotificationCount(notifId, n+1);
        return n + 1;
    }

    /**
     * Returns the task notifications currently held
     * @return NotificationIds of the notifications currently held
     */
    public Set<NotificationId> getTaskNotifications() {
        // A missing key yields an empty set. Each entry is parsed back, and a malformed one
        // throws.
        Set<String> saved = this.sharedPreferences.getStringSet(TASK_NOTIFICATIONS, new HashSet<String>());
        Set<NotificationId> notifications = new HashSet<NotificationId>();
        for (String id : saved) {
            notifications.add(NotificationId.fromSaveString(id));
        }
        return notifications;
    }

    /**
     * Returns the ids that are stacked on a certain notification
     * @param parent notification of parent
     * @return mapping of notifId -> taskId
     */
    public HashMap<UUID, UUID> getStackedNotifications(NotificationId parent) {
        // Entries whose task id mapping is gone are skipped, so the map may hold fewer ids than
        // the stored set.
        Set<String> saved = this.sharedPreferences.getStringSet(STACK_BY_PREFIX + parent.toSaveString(), new HashSet<String>());
        HashMap<UUID, UUID> stacked = new HashMap<UUID, UUID>();
        for (String id : saved) {
            String taskId = this.sharedPreferences.getString(NOTIF_FOR_TASK_ID_PREFIX + id, "");
            if (!taskId.equals("")) {
                stacked.put(UUID.fromString(id), UUID.fromString(taskId));
            }
        }
        return stacked;
    }

    /**
     * Retrieves the notification Id used for actual notifications.
     * @param notifId Id to retrieve Id for.
     * @return Int Id for notification
     */
    public int getNotificationIntId(NotificationId notifId) {
        // The first request allocates and stores an id; later requests return the same one.
        // Allocating also raises the notification count.
        Integer nid = notificationIntIdFor(notifId);
        if (nid == -1) {
            nid = getAndIncrementNextId();
            setNotificationIntId(notifId, nid);
        }
        return nid;
    }

    /**
     * Retrieves the notification Id for the given notification
     *
     * @param notifId ID to get
     * @return Id for notification, or -1 if it does not exist
     */
    public int notificationIntIdFor(NotificationId notifId) {
        // -1 cannot collide with a real id, since allocated ids start at 150.
        return this.sharedPreferences.getInt(NOTIF_ID_PREFIX + notifId.toSaveString(), -1);
    }

    /**
     * Removes the integer notification id for a notification
     * @param notifId notification whose int id is removed
     * @return the removed int id, or -1 if there was none
     */
    public int removeIntNotificationId(NotificationId notifId) {
        // Read before removing so the caller gets the old id, or -1. The notification count is not
        // changed here.
        int nid = notificationIntIdFor(notifId);

        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.remove(NOTIF_ID_PREFIX + notifId.toSaveString());
        editor.apply();

        return nid;
    }

    /**
     * Clears all of the task notifications
     */
    public void removeTaskNotifications() {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.remove(TASK_NOTIFICATIONS);
        editor.apply();
    }

    /**
     * Adds an additional task notification to keep track of
     *
     * @param notifId Notification to add
     */
    public void addTaskNotification(NotificationId notifId) {
        Set<NotificationId> current = getTaskNotifications();
        current.add(notifId);
        setTaskNotifications(current);
    }

    /**
     * Sets the notification for a task that it should be stacked on.
     *
     * @param originalTask Original task
     * @param parentNotif  Notification that this task should stack onto.
     */
    public void setNotificationToStack(NotificationId originalTask, NotificationId parentNotif) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putString(NOTIFICATION_TO_STACK_PREFIX + originalTask.toSaveString(), parentNotif.toSaveString());
        editor.apply();
    }

    /**
     * Decrements the count of current notifications
     */
    public void decrementNotifCount() {
        // Reaching 0 wipes the entire preferences file, including int ids, stacks and NEXT_ID, so
        // ids restart at 150. Decrementing from 0 stores -1.
        setNotificationCount(getNotificationCount() - 1);
    }

    /**
     * Stacks a server notification with its task onto a parent and records the parent as a task notification.
     *
     * @param parent parent notification
     * @param notifId Server notification ID
     * @param child task id
     */
    public void addAllForTaskNotification(NotificationId parent, UUID notifId, UUID child) {
        // Adding a parent already in the task set leaves the set unchanged.
        addStackedNotifToTaskId(parent, notifId, child);
        addTaskNotification(parent);
    }

    /**
     * Retrieves the number of children a notification tracks.
     *
     * @param notifId notification ID to get
     * @return number of tasks being tracked by that notification
     */
    public int getCountForNotification(NotificationId notifId) {
        return this.sharedPreferences.getInt(STACKED_COUNT_PREFIX + notifId.toSaveString(), 0);
    }

    /**
     * @return Current number of notifications shown.
     */
    private int getNotificationCount() {
        return this.sharedPreferences.getInt(NOTIFICATION_COUNT, 0);
    }

    /**
     * Get the next ID for the notifications and increments the notification count.
     * @return the next notification intId
     */
    private int getAndIncrementNextId() {
        int nextNotifCount = getNotificationCount();
        // The first id is 150 when unset, then 151, 152 and so on, always above
        // NOTIFICATION_AUX_TIME_OUT (100).
        int id = this.sharedPreferences.getInt(NEXT_ID, NOTIFICATION_START_IDX);

        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putInt(NEXT_ID, id + 1);
        editor.apply();

        // Every allocated id also counts as one shown notification; decrementNotifCount undoes
        // this.
        setNotificationCount(nextNotifCount + 1);

        return id;
    }

    /**
     * Clears a notification from stacked count
     * @param notifId notification to clear
     */
    private void removeFromStackedCount(NotificationId notifId) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.remove(STACKED_COUNT_PREFIX + notifId.toSaveString());
        editor.apply();
    }

    /**
     * Sets a notification id intId.
     * @param notifId notification to set the int id for
     * @param nid int id
     */
    private void setNotificationIntId(NotificationId notifId, int nid) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putInt(NOTIF_ID_PREFIX + notifId.toSaveString(), nid);
        editor.apply();
    }

    /**
     * Preferences updates to newest count
     * @param n count to set
     */
    private void setNotificationCount(int n) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();

        // clear() drops every key in the file, not just the count.
        if (n == 0) {
            // If the count is 0, clear it, to prevent old information from continuing to linger
            editor.clear();
        } else {
            editor.putInt(NOTIFICATION_COUNT, n);
        }

        editor.apply();
    }

    /**
     * Updates the stack count
     * @param notifId Notification to update count for
     * @param n new Count
     */
    private void setStackedNotificationCount(NotificationId notifId, int n) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putInt(STACKED_COUNT_PREFIX + notifId.toSaveString(), n);
        editor.apply();
    }

    /**
     * Sets the task notifications currently held
     * @param current notifications to save
     */
    private void setTaskNotifications(Set<NotificationId> current) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        // A fresh set is stored because putStringSet replaces the whole saved set.
        Set<String> toSave = new HashSet<String>();
        for (NotificationId currentNotif : current) {
            toSave.add(currentNotif.toSaveString());
        }
        editor.putStringSet(TASK_NOTIFICATIONS, toSave);
        editor.apply();
    }

    /**
     * Removes a notification from the list of notifications needing to be stacked
     * @param originalTask original notification
     */
    private void removeNotificationToStack(NotificationId originalTask) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.remove(NOTIFICATION_TO_STACK_PREFIX + originalTask.toSaveString());
        editor.apply();
    }

    /**
     * Returns what notification to stack by the original notification
     *
     * @param originalTask original notification
     * @return Notification to stack by, may be none
     */
    private NotificationId getNotificationToStack(NotificationId originalTask) {
        // An empty string stands for no parent.
        String parent = this.sharedPreferences.getString(NOTIFICATION_TO_STACK_PREFIX + originalTask.toSaveString(), "");
        if (parent.equals("")) {
            return null;
        } else {
            return NotificationId.fromSaveString(parent);
        }
    }

    /**
     * Clears a notification -> task mapping from the preferences
     *
     * @param notifId notificationClear
     */
    private void removeTaskIdForNotifId(UUID notifId) {
        // The task id is read first because it is needed to remove the reverse mapping; without
        // one it is "".
        String taskId = this.sharedPreferences.getString(NOTIF_FOR_TASK_ID_PREFIX + notifId, "");
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.remove(NOTIF_FOR_TASK_ID_PREFIX + notifId);
        editor.remove(TASK_ID_FOR_NOTIF_PREFIX + taskId);
        editor.apply();
    }

    /**
     * Removes a notification from the task notification list
     * @param notifId ID of notif to remove
     */
    private void removeTaskNotification(NotificationId notifId) {
        Set<NotificationId> current = getTaskNotifications();
        current.remove(notifId);
        setTaskNotifications(current);
    }

    /**
     * Removes the stacked by tasks
     * @param parentNotif parent notification
     */
    private void removeStackedBy(NotificationId parentNotif) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.remove(STACK_BY_PREFIX + parentNotif.toSaveString());
        editor.apply();
    }

    /**
     * Clears out all variables on a stack
     * @param parentNotif The parentNotif to clear.
     * @return the stack cleared.
     */
    private HashMap<UUID, UUID> removeStacked(NotificationId parentNotif) {
        // Removes both directions of each stacked mapping, then the stack set itself.
        HashMap<UUID, UUID> stacked = getStackedNotifications(parentNotif);
        for (UUID id : stacked.keySet()) {
            removeTaskIdForNotifId(id);
        }
        removeStackedBy(parentNotif);
        return stacked;
    }

    /**
     * Adds the task id to the mapping of server notif -> taskId and taskId -> server notification
     *
     * @param parent parent
     * @param notif  notifId to map to Task
     * @param taskId taskId to map to
     */
    private void addStackedNotifToTaskId(NotificationId parent, UUID notif, UUID taskId) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        // Copy: the set returned by getStringSet must not be modified
        Set<String> current = new HashSet<String>(this.sharedPreferences.getStringSet(STACK_BY_PREFIX + parent.toSaveString(), new HashSet<String>()));
        current.add(notif.toString());
        editor.putStringSet(STACK_BY_PREFIX + parent.toSaveString(), current);
        // Both directions and the stack set go through one editor, so they are applied together.
        editor.putString(NOTIF_FOR_TASK_ID_PREFIX + notif, taskId.toString());
        editor.putString(TASK_ID_FOR_NOTIF_PREFIX + taskId, notif.toString());
        editor.apply();
    }
}
