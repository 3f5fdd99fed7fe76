/*
 * Launches the React Native screen and turns Intent extras into its initial props. Static factory
 * methods build Intents that carry a few string or bundle extras. When React loads,
 * getLaunchOptions copies only the extras actually present into a nested "prop" bundle, so a key
 * the Intent lacks is absent from the props rather than null. Lifecycle overrides only log, except
 * onResume, which also asks the system to dismiss the lock screen. Extra keys must match exactly
 * on the writing and reading sides.
 */
package com.ralrario;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.ralrario.util.RalrarioLogger;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Hosts the "RalrarioApp" React component. The static createIntent* helpers below write the extras
 * that getLaunchOptions turns into the component's initial props.
 */
public class MainActivity extends ReactActivity {

  private static final String TAG = "MainActivity";


  @Override
  protected String getMainComponentName() {
    return "RalrarioApp";
  }

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName()) {
      @Nullable
      @Override
      protected Bundle getLaunchOptions() {
        // Launch options become the component's initial props, so the component sees one prop
        // named "prop" holding everything copied below.
        Bundle launchOptions = new Bundle();
        Bundle prop = new Bundle();

        Intent intent = getIntent();
        putStringNotNull(prop, "userId", intent);
        putStringNotNull(prop, "taskId", intent);
        putStringNotNull(prop, "messageId", intent);
        putStringNotNull(prop, "notifId", intent);
        putStringNotNull(prop, "commentId", intent);
        putStringNotNull(prop, "workspaceId", intent);
        putStringNotNull(prop, "transferId", intent);
        putStringNotNull(prop, "roomId", intent);
        putStringNotNull(prop, "roomInvitationId", intent);
        putStringNotNull(prop, "roomInvitationResponseId", intent);

        putStringNotNull(prop, "roomName", intent);

        // A bundle extra, copied as a nested bundle; createIntentWithManyTaskNotifications is the
        // only factory here that writes it.
        putBundleNotNull(prop, "otherTasks", intent);


        // Unlike the other props this one is always present: it is false when the Intent lacks the
        // extra, as with every factory except createIntentWithRoomInvitationResponded.
        prop.putBoolean("response", intent.getBooleanExtra(
            "response",
            false // Default value if the key is not found
        ));

        launchOptions.putBundle("prop", prop);
        return launchOptions;
      }

      @Override
      protected ReactRootView createRootView() {
        // This root view lets react-native-gesture-handler receive touch events on this screen.
        return new RNGestureHandlerEnabledRootView(MainActivity.this);
      }
    };
  }

  /**
   * Copies a bundle extra under the same key only when the Intent has one, so missing keys stay
   * absent instead of being stored as null.
   */
  private void putBundleNotNull(Bundle bundle, String k, Intent i) {
    Bundle v = i.getBundleExtra(k);
    if (v != null) {
      bundle.putBundle(k, v);
    }
  }
  /**
   * String counterpart of putBundleNotNull; it also skips an extra stored as null, such as a null
   * roomName.
   */
  private void putStringNotNull(Bundle bundle, String k, Intent i) {
    String v = i.getStringExtra(k);
    if (v != null) {
      bundle.putString(k, v);
    }
  }


  @Override
  protected void onPause() {
    super.onPause();
    RalrarioLogger.info(TAG, "isPaused");
  }



  @Override
  protected void onResume() {
    super.onResume();
    RalrarioLogger.info(TAG, "isResumed");

    KeyguardManager kmgr = getSystemService(KeyguardManager.class);

    // requestDismissKeyguard exists only from API 26 (O), so older devices skip this; with a null
    // callback the outcome is not reported back.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      if(kmgr != null) {
        if (kmgr.isDeviceLocked()) {
          kmgr.requestDismissKeyguard(this, null);
        }
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    RalrarioLogger.info(TAG, "isDestroyed");
  }

  @Override
  protected void onStart() {
    super.onStart();
    RalrarioLogger.info(TAG, "isStarted");
  }

  @Override
  protected void onStop() {
    super.onStop();
    RalrarioLogger.info(TAG, "isStopped");
  }



  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Logs before super.onCreate, so the line appears before React starts loading; a missing type
    // or action prints as "null".
    RalrarioLogger.info(TAG, "CREATING MAIN ACTIVITY: " + getIntent().getType() + " " + getIntent().getAction() + " ");
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onNewIntent(Intent intent) {
    // Reached when a SINGLE_TOP Intent targets this activity while it is already on top, instead
    // of a new instance being created.
    RalrarioLogger.info(TAG, "NEW INTENT RECEIVED " + intent.getType() + " " + intent.getAction() + " " + intent.toString());
    super.onNewIntent(intent);
  }

  /**
   * NEW_TASK lets callers outside an activity start this activity; no extras are set, so the props
   * hold only response=false.
   */
  public static Intent createIntent(Context context) {
    Intent intent = new Intent(context, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }

  /**
   * The UUID must be non-null because toString on null throws; its string form is what the
   * component receives as userId.
   */
  public static Intent createIntentWithUser(Context context, UUID userId) {
    Intent intent = new Intent(context, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("userId", userId.toString());
    return intent;
  }


  public static Intent createIntentWithRoom(Context context, UUID roomId) {
    Intent intent = new Intent(context, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("roomId", roomId.toString());
    return intent;
  }

  public static Intent createIntentWithRoomInvitation(Context context, UUID roomInvitationId) {
    Intent intent = new Intent(context, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("roomInvitationId", roomInvitationId.toString());
    return intent;
  }

  /**
   * Sets three extras; a null roomName is left out of the props, while response is passed through
   * as given.
   */
  public static Intent createIntentWithRoomInvitationResponded(Context context, UUID roomInvitationResponseId, boolean response, String roomName) {
    Intent intent = new Intent(context, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("roomInvitationResponseId", roomInvitationResponseId.toString());
    intent.putExtra("response", response);
    intent.putExtra("roomName", roomName);
    return intent;
  }

  /**
   * taskId is written even when activeNotificationId is null, but getLaunchOptions then skips the
   * null string; messageId and workspaceId are written only when present.
   */
  public static Intent createIntentWithManyTaskNotifications(
      Context context,
      Bundle notifications,
      String activeNotificationId,
      String messageId,
      String workspaceId
  ) {
    Intent intent = new Intent(context, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("otherTasks", notifications);
    intent.putExtra("taskId", activeNotificationId);
    if (messageId != null) {
      intent.putExtra("messageId", messageId);
    }
    if (workspaceId != null) {
      intent.putExtra("workspaceId", workspaceId);
    }

    return intent;
  }

  public static Intent createIntentWithCommentNotification(Context context, UUID taskActionId, UUID commentActionId, String workspaceId) {
    Intent intent = new Intent(context, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("taskId", taskActionId.toString());
    intent.putExtra("commentId", commentActionId.toString());
    if (workspaceId != null) {
      intent.putExtra("workspaceId", workspaceId);
    }
    return intent;
  }

  public static Intent createIntentWithTransfer(Context context, UUID transferId) {
    Intent intent = new Intent(context, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("transferId", transferId.toString());
    return intent;
  }

  /**
   * Carries no extras, so the component gets only response=false.
   */
  public static Intent createIntentWithOpenLeftPanel(Context context) {
    Intent intent = new Intent(context, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return intent;
  }

}
