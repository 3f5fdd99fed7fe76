/*
 * Feeds data pushes through the Host and checks what the app's notification handling leaves
 * behind: the notifications the shadow NotificationManager holds, the badge count, the intents
 * their taps start, MainActivity's launch props and JS events, and the alarm for a limited break.
 * Chat and group messages show after a 3 s wait and are counted, while invitations and task
 * notifications show at once. Each kind is cleared by its own read, seen or response push, or by a
 * tap or a dismiss. The launcher activity is started before each test, and later() moves the main
 * looper clock so that delayed notifications fire. DismissKeyguardManager takes over
 * KeyguardManager's dismiss request so the locked-device path can be checked.
 */
package com.ralrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactApplicationContext;
import com.ralrario.module.RNActivityManagerModule;
import com.ralrario.service.NotificationService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowKeyguardManager;

/**
 * Registers the shadow below for the KeyguardManager used in this class's tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationTest.DismissKeyguardManager.class)
public class NotificationTest {

    /** Android's keyguard service, recording which activity asked to dismiss it. */
    @Implements(KeyguardManager.class)
    public static class DismissKeyguardManager extends ShadowKeyguardManager {
        /**
         * Static because the test reads it through the class; it holds the activity of the last
         * dismiss request.
         */
        static Activity asked;

        /**
         * Only records the activity; the callback is never invoked.
         */
        @Implementation
        @Override
        protected void requestDismissKeyguard(Activity activity, KeyguardManager.KeyguardDismissCallback callback) {
            asked = activity;
        }
    }

    private final Host host = new Host();
    /**
     * The sender id for chats and invitations, and the group room id below, are fresh for each
     * test.
     */
    private final UUID ann = UUID.randomUUID();
    private final UUID room = UUID.randomUUID();

    @Before
    public void start() {
        host.launcher();
    }

    /**
     * Copies the shadow's list before filtering, then drops notifications whose channel id starts
     * with com.ralrario.service.CallService, so counts here see only message, task and break
     * notifications.
     */
    private List<Notification> shown() {
        List<Notification> result = new ArrayList<>(shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications());
        result.removeIf(n -> n.getChannelId().startsWith("com.ralrario.service.CallService"));
        return result;
    }

    /**
     * Fails unless exactly one notification is shown; each call reads the list anew.
     */
    private Notification only() {
        assertEquals(1, shown().size());
        return shown().get(0);
    }

    /**
     * String.valueOf turns a missing title into the string null instead of throwing, so a missing
     * extra fails the assert rather than the helper.
     */
    private static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Runs the main looper's tasks that fall due within the given seconds, then pumps the Host;
     * the 3 s message delay is reached only through this.
     */
    private void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.pump();
    }

    /**
     * Push data goes in as alternating keys and values.
     */
    private void chat(String content, String badge) {
        host.push("message", "ChatMessage", "fromId", ann.toString(), "content", content, "userName", "Ann", "badge", badge);
    }

    /**
     * The extra pairs go after the defaults, so a repeated key such as updateTpe or badge appears
     * twice; the tests that repeat one expect the later value to be used.
     */
    private void task(UUID notif, String... more) {
        List<String> data = new ArrayList<>(List.of("message", "TaskNotificationReceived", "notifId", notif.toString(),
                "taskId", UUID.randomUUID().toString(), "updateTpe", "TaskCreated", "author", "AB", "taskLabel", "Invoice", "byId", "", "badge", "4"));
        data.addAll(List.of(more));
        host.push(data.toArray(new String[0]));
    }

    /**
     * Clears the started list first, so index 0 is the activity this tap started.
     */
    private Intent tap(android.app.PendingIntent intent) throws Exception {
        host.startedActivities.clear();
        intent.send();
        host.pump();
        return host.startedActivities.get(0);
    }

    /**
     * A chat message shows after 3 s, a later one within those 3 s as a count 3 s after it; two senders
     * within 3 s both show, though NotificationService is made again between them; a read cancels it, or keeps
     * it from showing.
     */
    @Test
    public void chatMessagesShowLateAndCount() {
        // A push without a message, such as a notification-only one, is passed over.
        host.push("badge", "4");
        // Nothing shows until 3 s have passed on the main looper clock; the badge follows the
        // push's badge value.
        chat("Hello", "1");
        assertTrue(shown().isEmpty());
        later(3);
        assertEquals("Ann", title(only()));
        assertEquals("Hello", text(only()));
        assertEquals(1, host.badge());

        // A read push for the sender removes the shown notification at once and sets the badge to
        // the push's value.
        host.push("message", "ReadPrivateMessage", "fromId", ann.toString(), "badge", "0");
        assertTrue(shown().isEmpty());
        assertEquals(0, host.badge());

        // Timeline: the first message comes at 0 s and the second at 1 s. At 3 s nothing shows,
        // because the second message restarted the wait, and at 4 s one notification counts both.
        chat("Are you there?", "1");
        later(1);
        chat("Hello?", "2");
        later(2);
        assertTrue(shown().isEmpty());
        later(1);
        assertEquals("2 new messages", text(only()));
        // This read clears the counted notification before the next case.
        host.push("message", "ReadPrivateMessage", "fromId", ann.toString(), "badge", "0");

        // A read that comes before the 3 s are up keeps the pending message from ever showing.
        chat("Again", "1");
        host.push("message", "ReadPrivateMessage", "fromId", ann.toString(), "badge", "0");
        later(3);
        assertTrue(shown().isEmpty());

        // The first sender writes at 0 s and a second sender at 1 s: at 3 s only the first is
        // shown, and at 4 s both are, each after its own 3 s wait.
        chat("Call me", "1");
        later(1);
        // The service is not running between the two pushes, so the first message's pending
        // display has to outlive the service instance.
        assertNull(host.service(NotificationService.class));
        host.push("message", "ChatMessage", "fromId", UUID.randomUUID().toString(), "content", "Me too", "userName", "Bob", "badge", "2");
        later(2);
        assertEquals("Call me", text(only()));
        later(1);
        assertEquals(2, shown().size());
    }

    /** Group messages and invitations, each cleared by its read or response push. */
    @Test
    public void groupMessagesAndInvitations() {
        // The group title is the room name followed by the sender in brackets.
        host.push("message", "GroupChatMessage", "fromId", ann.toString(), "content", "Hi all", "userName", "Ann",
                "roomName", "Sales", "roomId", room.toString(), "badge", "3");
        later(3);
        assertEquals("Sales (Ann)", title(only()));
        // A read for the room clears it, matched by roomId.
        host.push("message", "GroupReadMessage", "roomId", room.toString(), "badge", "2");
        assertTrue(shown().isEmpty());

        // Invitations show at once, without later(), with Accept and Reject as actions 0 and 1.
        host.push("message", "GroupChatInvitation", "roomId", room.toString(), "roomName", "Sales", "fromId", ann.toString(),
                "fromName", "Ann", "badge", "5");
        assertEquals("Sales", title(only()));
        assertEquals("Ann invited you to the room", text(only()));
        assertEquals("Accept", only().actions[0].title.toString());
        assertEquals("Reject", only().actions[1].title.toString());
        assertEquals(5, host.badge());
        // The response push clears the invitation and sets the badge from its value.
        host.push("message", "GroupChatInvitationResponded", "roomId", room.toString(), "badge", "4");
        assertTrue(shown().isEmpty());
        assertEquals(4, host.badge());
    }

    /** Each title rule, with the update text and the author's initials. */
    @Test
    public void taskNotificationTitles() {
        // Each row holds the expected title, the expected text, then the extra pairs for task().
        // With no extras, the title is taskLabel and the text is the update with the author's
        // initials. Setting outgoingCall switches the text to the initials alone, and an incoming
        // call reads as missed unless forwardStatus says it was queued.
        String[][] cases = {
                {"Invoice", "Task created (AB)"},
                {"Missed call", "Task created (AB)", "missedCall", "true"},
                {"Outgoing call", "AB", "outgoingCall", "true"},
                {"Incoming call - Call queued", "AB", "outgoingCall", "false", "forwardStatus", "CallQueued"},
                {"Incoming call - Missed call", "AB", "outgoingCall", "false"},
                {"Messenger", "Task created (AB)", "titleLoc", "MessengerTask"}};
        for (String[] c : cases) {
            UUID notif = UUID.randomUUID();
            String[] extra = java.util.Arrays.copyOfRange(c, 2, c.length);
            task(notif, extra);
            // Takes the newest notification; the seen push at the end of each round empties the
            // list, so it is also the only one.
            Notification n = shown().get(shown().size() - 1);
            assertEquals(c[0], title(n));
            assertEquals(c[1], text(n));
            // A seen push with the same notifId clears it.
            host.push("message", "TaskNotificationSeen", "notifId", notif.toString(), "badge", "0");
            assertTrue(shown().isEmpty());
        }
    }

    /** Stacking counts, call progress only updates, unknown types show nothing, seen with markBefore clears all. */
    @Test
    public void taskStackingProgressAndSeen() {
        UUID stack = UUID.randomUUID();
        // A call-progress update with no notification yet under its stackBy shows nothing.
        host.push("message", "TaskNotificationReceived", "notifId", UUID.randomUUID().toString(), "taskId", UUID.randomUUID().toString(),
                "updateTpe", "CallStatusProgress", "author", "AB", "taskLabel", "Call", "byId", "", "stackBy", stack.toString(), "badge", "1");
        assertTrue(shown().isEmpty());

        // Two tasks with one stackBy make a single notification whose title carries the count.
        task(UUID.randomUUID(), "stackBy", stack.toString());
        task(UUID.randomUUID(), "stackBy", stack.toString());
        assertEquals("Invoice (2)", title(only()));
        // A progress update on the stack changes the label but not the count, which stays at 2.
        host.push("message", "TaskNotificationReceived", "notifId", UUID.randomUUID().toString(), "taskId", UUID.randomUUID().toString(),
                "updateTpe", "CallStatusProgress", "author", "AB", "taskLabel", "Call", "byId", "", "stackBy", stack.toString(), "badge", "2");
        assertEquals("Call (2)", title(only()));

        // An unknown update type adds no notification but still sets the badge, here to 7.
        task(UUID.randomUUID(), "updateTpe", "SomethingNew", "badge", "7");
        assertEquals(1, shown().size());
        assertEquals(7, host.badge());

        // A task without stackBy shows beside the stack.
        task(UUID.randomUUID());
        assertEquals(2, shown().size());
        // With markBefore true, a seen push clears both, though its notifId matches neither.
        host.push("message", "TaskNotificationSeen", "notifId", UUID.randomUUID().toString(), "markBefore", "true", "badge", "0");
        assertTrue(shown().isEmpty());
    }

    /** Taps open MainActivity with the right extras and clear the stored state; so does a dismiss. */
    @Test
    public void tapsOpenMainScreenAndClearState() throws Exception {
        // Two messages within 3 s give one counted notification; its tap carries the sender as
        // userId and removes the notification.
        chat("Hello", "1");
        chat("Again", "2");
        later(3);
        Intent opened = tap(only().contentIntent);
        assertEquals(ann.toString(), opened.getStringExtra("userId"));
        assertTrue(shown().isEmpty());
        // The next message shows its own text rather than a count, so the tap reset the stored
        // count.
        chat("Fresh", "1");
        later(3);
        assertEquals("Fresh", text(only()));
        // A dismiss through deleteIntent resets the count the same way.
        only().deleteIntent.send();
        host.pump();
        chat("Fresh again", "1");
        later(3);
        assertEquals("Fresh again", text(only()));
        // Tapped only to clear it before the group case.
        tap(only().contentIntent);

        host.push("message", "GroupChatMessage", "fromId", ann.toString(), "content", "Hi", "userName", "Ann",
                "roomName", "Sales", "roomId", room.toString(), "badge", "1");
        later(3);
        assertEquals(room.toString(), tap(only().contentIntent).getStringExtra("roomId"));

        UUID notif = UUID.randomUUID();
        // otherTasks maps each notifId to its taskId, so the tapped notification's own pair must
        // be in it.
        task(notif, "messageId", "m1", "workspaceId", "w1");
        opened = tap(only().contentIntent);
        assertEquals("m1", opened.getStringExtra("messageId"));
        assertEquals("w1", opened.getStringExtra("workspaceId"));
        Bundle others = opened.getBundleExtra("otherTasks");
        assertEquals(opened.getStringExtra("taskId"), others.getString(notif.toString()));

        // A comment update on the same notifId opens with commentId set to that notifId and still
        // carries taskId.
        task(notif, "updateTpe", "CommentAppended");
        opened = tap(only().contentIntent);
        assertEquals(notif.toString(), opened.getStringExtra("commentId"));
        assertTrue(opened.hasExtra("taskId"));

        // Action 0 accepts and action 1 rejects; the default passed to getBooleanExtra is the
        // opposite of the expected value, so a missing extra fails.
        for (int action = 0; action < 2; action++) {
            host.push("message", "GroupChatInvitation", "roomId", room.toString(), "roomName", "Sales", "fromId", ann.toString(),
                    "fromName", "Ann", "badge", "1");
            opened = tap(only().actions[action].actionIntent);
            assertEquals(room.toString(), opened.getStringExtra("roomInvitationResponseId"));
            assertEquals(action == 0, opened.getBooleanExtra("response", action != 0));
            assertEquals("Sales", opened.getStringExtra("roomName"));
            assertTrue(shown().isEmpty());
        }
    }

    /** Launch props from each intent; a later intent becomes a JS event (or none); the keyguard is asked to go. */
    @Test
    public void mainScreenPropsEventsAndKeyguard() {
        UUID id = UUID.randomUUID();
        Bundle tasks = new Bundle();
        tasks.putString("n1", "t1");
        // Pairs each intent factory with the prop key it must set. Intent keeps identity equality,
        // so all eight intents are distinct keys, and the loop does not depend on Map.of's order.
        Map<Intent, String> intents = Map.of(
                MainActivity.createIntentWithUser(host.app, id), "userId",
                MainActivity.createIntentWithRoom(host.app, id), "roomId",
                MainActivity.createIntentWithRoomInvitation(host.app, id), "roomInvitationId",
                MainActivity.createIntentWithRoomInvitationResponded(host.app, id, true, "Sales"), "roomInvitationResponseId",
                MainActivity.createIntentWithManyTaskNotifications(host.app, tasks, id.toString(), null, "w1"), "taskId",
                MainActivity.createIntentWithCommentNotification(host.app, id, UUID.randomUUID(), null), "commentId",
                MainActivity.createIntentWithTransfer(host.app, id), "transferId",
                MainActivity.createIntentWithOpenLeftPanel(host.app), "response");
        for (Map.Entry<Intent, String> entry : intents.entrySet()) {
            // setup() takes the activity through create, start and resume with this intent; it is
            // torn down after each round.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, entry.getKey()).setup();
            // The React root view is the first child of the content view.
            ReactRootView root = (ReactRootView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("RalrarioApp", root.getJSModuleName());
            Bundle prop = root.getAppProperties().getBundle("prop");
            assertTrue(prop.containsKey(entry.getValue()));
            // The response prop follows the intent's response extra and is false when the extra is
            // absent. None of these intents passes a messageId, and otherTasks is present only for
            // the task intent.
            assertEquals(entry.getKey().getBooleanExtra("response", false), prop.getBoolean("response"));
            assertFalse(prop.containsKey("messageId"));
            assertEquals(entry.getValue().equals("taskId"), prop.getBundle("otherTasks") != null);
            controller.pause().stop().destroy();
        }

        // With the device locked, launching MainActivity asks for the keyguard to be dismissed
        // from that activity, as the shadow records.
        shadowOf(host.app.getSystemService(KeyguardManager.class)).setIsDeviceLocked(true);
        host.app.startActivity(MainActivity.createIntent(host.app));
        host.pump();
        assertSame(host.activity(MainActivity.class), DismissKeyguardManager.asked);

        ReactApplicationContext react = ((RalrarioApp) host.app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        // Emitted events are cleared so that index 0 comes from the intents below.
        react.emitted.clear();
        // NEW_TASK is required to start an activity from the application context. An
        // open-left-panel intent to the running activity emits no event, while a task intent emits
        // task with its ids and with otherTasks turned from a Bundle into a map.
        host.app.startActivity(MainActivity.createIntentWithOpenLeftPanel(host.app).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.pump();
        assertTrue(react.emitted.isEmpty());
        host.app.startActivity(MainActivity.createIntentWithManyTaskNotifications(host.app, tasks, id.toString(), "m1", null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.pump();
        assertEquals("task", react.emitted.get(0).eventName);
        Map<?, ?> payload = (Map<?, ?>) react.emitted.get(0).data;
        assertEquals(id.toString(), payload.get("taskId"));
        assertEquals("m1", payload.get("messageId"));
        assertEquals(Map.of("n1", "t1"), payload.get("otherTasks"));
    }

    /** A break sets an exact alarm that later shows its notification; 0 s shows it at once; leaving cancels both. */
    @Test
    public void limitedBreakNotification() throws Exception {
        RNActivityManagerModule activities = host.module("RNActivityManagerModule");
        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        // The alarm must be due 60000 ms after some moment between this reading and the check.
        long before = System.currentTimeMillis();
        activities.userEnteredLimitedBreak(60, "Lunch", "Back soon");
        host.pump();
        // A 60 s break sets an RTC_WAKEUP alarm and shows nothing yet.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
        assertTrue(shown().isEmpty());

        // Sending the alarm's PendingIntent fires it; the break notification then has id 100 and
        // opens MainActivity when tapped.
        alarm.operation.send();
        host.pump();
        Notification shownBreak = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(100);
        assertEquals("Lunch", title(shownBreak));
        assertEquals(MainActivity.class.getName(), tap(shownBreak.contentIntent).getComponent().getClassName());

        // A 0 s break shows at once, replacing notification 100 with the new title.
        activities.userEnteredLimitedBreak(0, "Coffee", "Back soon");
        host.pump();
        assertEquals("Coffee", title(shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(100)));

        // Leaving right after entering removes both the alarm and notification 100.
        activities.userEnteredLimitedBreak(60, "Lunch", "Back soon");
        activities.userLeftLimitedBreak();
        host.pump();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(100));
    }
}
