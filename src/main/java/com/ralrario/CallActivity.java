/*
 * Shows a full-screen call screen that can appear over the lock screen and turn the display on,
 * driven by call state carried in intents. The first intent is applied in onCreate by a one-off
 * handler, and later ones in onNewIntent by stateHandler. Each update goes through updateCall,
 * which picks one of the empty, ringing, active or held looks and then refreshes the name,
 * duration, skills, speaker and mute views. Taps and typed DTMF digits go to CallService as
 * actions for the current callLegId. The screen also sends the service resumed and closed notices,
 * with callDone preventing a second closed notice once the call is released.
 */
package com.ralrario;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.flexbox.FlexboxLayout;
import com.ralrario.animation.ResizeAnimation;
import com.ralrario.components.Skill;
import com.ralrario.service.CallService;
import com.ralrario.state.call.CallStateActions;
import com.ralrario.state.call.ClientCallState;
import com.ralrario.state.call.SkillDetail;
import com.ralrario.util.AndroidUtils;
import com.ralrario.util.CallUtils;
import com.ralrario.util.RalrarioLogger;
import com.ralrario.webRTC.CallLegId;
import com.ralrario.widget.DtmfEditText;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class CallActivity extends Activity implements TextWatcher, View.OnKeyListener, DtmfEditText.OnCloseListener {

    /**
     * Shared duration for the background fade, the text-colour fade and the button width resize,
     * so all three change together.
     */
    private static final int STATE_TRANSITION_MS = 300;
    private static final String TAG = "CallActivity";
    /**
     * Set only by readDisplayWidth in onCreate; drawButton sizes each button to half or all of
     * this pixel width.
     */
    private Integer screenWidth = 0;
    private LinearLayout leftButtonLayout = null;
    private ImageButton leftImageButton = null;
    private TextView leftTextView = null;
    private LinearLayout rightButtonLayout = null;
    private ImageButton rightImageButton = null;
    private TextView rightTextView = null;
    private LinearLayout loader = null;
    private ImageButton transferButton = null;
    private ImageButton keyboardButton = null;
    private RelativeLayout callButtons = null;
    private FlexboxLayout callSkills = null;
    private DtmfEditText dtmfInput = null;
    /**
     * Toggled by showKeyboard and reset by hideKeyboard; it only tracks the keypad button's state
     * and does not move the soft keyboard itself.
     */
    private Boolean keyboardVisible = false;
    private ClientCallState callState = null;
    private CallLegId callLegId = null;
    /**
     * Maps the session id of each other call that can take a transfer to its display name; it is
     * replaced on every state update and read by transferToDialog.
     */
    private Map<UUID, String> transferToCalls = null;
    /**
     * Becomes true when a released state arrives; once true, onPause no longer sends a closed
     * notice because close has already reported the finished call.
     */
    private Boolean callDone = false;

    /**
     * Set by onUserLeaveHint and cleared in onResume, so onPause can tell that the user is leaving
     * the screen even when the window has lost focus.
     */
    private boolean userLeaving = false;

    /**
     * Handles every intent after the first one (see onNewIntent); the first is applied by a
     * separate handler in onCreate.
     */
    private CallActivityStateHandler stateHandler = new CallActivityStateHandler(this);

    /**
     * Writes each state update from an intent into the fields of the activity it was built with
     * and redraws it, or closes the activity when the call is released.
     */
    static class CallActivityStateHandler extends CallUtils.CallStateHandler {

        CallActivity activity;

        public CallActivityStateHandler(CallActivity activity) {
            this.activity = activity;
        }

        /**
         * A released call sets callDone and sends the closed notice first, then finishes the
         * activity, so onPause sends no second notice.
         */
        @Override
        public void callUpdated(ClientCallState state, CallLegId legId, Boolean isMuted, Boolean speakerOn, Map<UUID, String> transferToCalls, Boolean callReleased) {
            if(callReleased) {
                activity.callDone = true;
                activity.close();
                activity.finish();
            } else {
                activity.transferToCalls = transferToCalls;
                activity.callState = state;
                // Because callDone is always non-null, this is true whenever the new leg id
                // differs from the stored one, including when none is stored yet; the result
                // becomes updateCall's animate flag.
                boolean legChanged = activity.callDone != null && !legId.equals(activity.callLegId);
                activity.callLegId = legId;
                activity.updateCall(activity.callState, isMuted, speakerOn, legChanged);
            }
        }
    }

    /**
     * With no other calls known, this goes straight to MainActivity to pick a transfer target.
     * Otherwise it lists the other calls for a consult transfer, with a button to start a new call
     * instead.
     */
    private void transferToDialog() {
        // Created before it is filled so the item listener below can capture it; it is filled
        // before the dialog is shown, so it is ready by the time an item can be tapped.
        UUID[] sessionIds = new UUID[transferToCalls.size()];
        CallActivity activity = this;
        DialogInterface.OnClickListener transferListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only taps on list positions with a matching session id send a consult transfer.
                if(sessionIds.length > which) {
                    CallService.callAction(activity, callLegId, CallStateActions.CallCommandAction.transferConsult(sessionIds[which]));
                }
            }
        };

        DialogInterface.OnClickListener dialogButtonListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // A new call opens MainActivity with the current session marked for
                        // transfer, then sends a plain transfer command for this leg.
                        startActivity(MainActivity.createIntentWithTransfer(activity,  callState.sessionId));
                        CallService.callAction(activity, callLegId, CallStateActions.CallCommandAction.transfer());
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        // In this branch no transfer command is sent; only MainActivity is opened.
        if(transferToCalls.isEmpty()) {
            startActivity(MainActivity.createIntentWithTransfer(this, callState.sessionId));
        } else {
            // Fills two parallel arrays in keySet order, so the tapped list position indexes the
            // same session id that produced the name shown there.
            String[] sessionNames = new String[transferToCalls.size()];
            Integer index = 0;
            for (UUID sessionId : transferToCalls.keySet()) {
                sessionNames[index] = transferToCalls.get(sessionId);
                sessionIds[index] = sessionId;
                index += 1;
            }

            new AlertDialog.Builder(this)
                    .setTitle(R.string.transfer_to)
                    .setItems(sessionNames, transferListener)
                    .setPositiveButton(R.string.new_call, dialogButtonListener)
                    .setNegativeButton(R.string.cancel, dialogButtonListener)
                    .show();
        }
    }

    /**
     * Reads the display size in pixels; only the width is kept, for button sizing.
     */
    private void readDisplayWidth() {
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        screenWidth = point.x;
    }

    /**
     * From Android 8.1 the activity's own lock-screen methods are used and the keyguard is asked
     * to dismiss, with no callback for the result. Older versions set the matching window flags;
     * both paths keep the screen on.
     */
    private void setWindowFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
            if (keyguardManager != null) {
                keyguardManager.requestDismissKeyguard(this, null);
            }
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
    }

    /**
     * Must run after setContentView, because the views are looked up in the inflated layout. It
     * also registers this activity for text changes, key presses and keyboard-close events from
     * the DTMF input.
     */
    private void findLayoutItems() {
        leftButtonLayout = findViewById(R.id.left_button_layout);
        leftImageButton = findViewById(R.id.left_image_button);
        leftTextView = findViewById(R.id.left_text_view);
        rightButtonLayout = findViewById(R.id.right_button_layout);
        rightImageButton = findViewById(R.id.right_image_button);
        rightTextView = findViewById(R.id.right_text_view);
        loader = findViewById(R.id.loader);
        transferButton = findViewById(R.id.transfer_button);
        keyboardButton = findViewById(R.id.keyboard_button);
        callButtons = findViewById(R.id.call_buttons);
        callSkills = findViewById(R.id.call_skills);
        dtmfInput = findViewById(R.id.dtmf_input);

        dtmfInput.addTextChangedListener(this);
        dtmfInput.setOnKeyListener(this);
        dtmfInput.setOnKeyboardClose(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window flags and screen width are set before the layout is drawn; drawButton needs
        // screenWidth from the first state update on.
        setWindowFlags();
        readDisplayWidth();
        setContentView(R.layout.call_actitivy);
        findLayoutItems();
        // The soft keyboard starts hidden, and the window resizes rather than pans when it opens,
        // so the call buttons stay visible above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Starts the staggered fade of the three loader dots.
        dotAnimation(0, new int[]{R.id.blue_dot_1, R.id.blue_dot_2, R.id.blue_dot_3}, this);

        // Applies the launch intent. Unlike stateHandler, it ignores the released flag and always
        // animates, but a released state is still caught inside updateCall.
        new CallUtils.CallStateHandler() {
            @Override
            public void callUpdated(ClientCallState state, CallLegId legId, Boolean isMuted, Boolean speakerOn, Map<UUID, String> transferToCalls, Boolean released) {
                callState = state;
                callLegId = legId;
                CallActivity.this.transferToCalls = transferToCalls;
                updateCall(callState, isMuted, speakerOn, true);
            }
        }.handleIntent(getIntent());
        // Started after the first state is applied; if callState is still null at the first tick,
        // the timer never runs again.
        setOneSecondTimer();
    }

    /**
     * Each step posts the next one 240 ms later on the current thread's looper. With three dots,
     * the fades start at 240, 480 and 720 ms, and the post at 960 ms finds idx 3 and stops.
     */
    private void dotAnimation(int idx, int[] dots, Context context) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(idx < dots.length) {
                    TextView tv = findViewById(dots[idx]);
                    Animation anim = AnimationUtils.loadAnimation(context, R.anim.alpha_animation);
                    tv.startAnimation(anim);
                    dotAnimation(idx + 1, dots, context);
                }
            }
        }, 240);
    }

    /**
     * This ticks every second on the handler's looper. Once callState is null at a tick, or the
     * activity is destroyed, the loop stops for good, and only onCreate starts it.
     */
    private void setOneSecondTimer() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(null != callState && !isDestroyed()) {
                    updateCallDuration();
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    /**
     * A null state hides the call buttons and shows only the loader. A released state reports the
     * close and finishes the activity. Any other state picks a look, then refreshes every detail
     * view.
     */
    private void updateCall(ClientCallState state, Boolean isMuted, Boolean speakerOn, Boolean animate) {
        if(state == null) {
            hideLayout(callButtons);
            displayEmpty();
            return;
        }
        showLayout(callButtons);
        if(state.released) {
            callDone = true;
            close();
            finish();
            return;
        }

        // Held is tested before connected, so a held call gets the held look even if it also
        // counts as connected. Outgoing versus incoming decides only among calls that are neither
        // held nor connected.
        if(state.isHeldCall()) {
            displayHeld(animate);
        } else if (state.isConnectedCall()) {
            displayActive(animate);
        } else if(state.outgoing){
            displayOutgoingRinging();
        } else {
            displayIncomingRinging();
        }
        setOtherPartyName(state.otherParty, state.transferredFrom, state.transferredTo);
        // Reads the field rather than the parameter; every caller assigns state to callState
        // before calling, so both are the same object.
        showConnectedCallButtons(callState.isConnectedCall());
        updateCallDuration();
        updateCallSkills(state.skills);
        setSpeaker(speakerOn);
        setMuteMic(isMuted);
    }

    /**
     * Transfer and keypad buttons appear only while the call is connected; GONE also removes their
     * space from the layout.
     */
    private void showConnectedCallButtons(Boolean isVisible) {
        if(isVisible) {
            transferButton.setVisibility(View.VISIBLE);
            keyboardButton.setVisibility(View.VISIBLE);
        } else {
            transferButton.setVisibility(View.GONE);
            keyboardButton.setVisibility(View.GONE);
        }
    }

    /**
     * Fades the full-screen background from its current colour to colorRes. If the background is
     * not a plain colour, the fade starts from 0, which is fully transparent in ARGB.
     */
    private void setScreenColors(Integer colorRes) {
        final LinearLayout fullScreenLayout = findViewById(R.id.full_screen_layout);
        Drawable background = fullScreenLayout.getBackground();
        int colorFrom;
        if(background instanceof ColorDrawable) {
            colorFrom = ((ColorDrawable) background).getColor();
        } else {
            colorFrom = 0;
        }
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, ContextCompat.getColor(this,colorRes));
        colorAnimation.setDuration(STATE_TRANSITION_MS);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                fullScreenLayout.setBackgroundColor((int) animator.getAnimatedValue());
            }

        });
        colorAnimation.start();
    }

    /**
     * Starts from other_party's current text colour and applies each animated value to four text
     * views, so they all change colour together.
     */
    private void setTextColor(Integer colorRes) {
        final TextView otherParty = findViewById(R.id.other_party);
        final TextView callDuration = findViewById(R.id.call_duration);
        int colorFrom = otherParty.getCurrentTextColor();
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, ContextCompat.getColor(this,colorRes));
        colorAnimation.setDuration(STATE_TRANSITION_MS);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                otherParty.setTextColor((int) animator.getAnimatedValue());
                callDuration.setTextColor((int) animator.getAnimatedValue());
                leftTextView.setTextColor((int) animator.getAnimatedValue());
                rightTextView.setTextColor((int) animator.getAnimatedValue());
            }

        });
        colorAnimation.start();
    }

    /**
     * transferredFrom wins over transferredTo, and whitespace-only values count as missing. For
     * example, otherParty "X" with transferredFrom "Y" shows "X" and then "(Y)" on a second line.
     */
    private void setOtherPartyName(String otherParty, String transferredFrom, String transferredTo) {
        TextView otherPartyTextView = findViewById(R.id.other_party);
        if (transferredFrom != null && transferredFrom.trim().length() != 0) {
            otherPartyTextView.setText(otherParty + "\n(" + transferredFrom + ")");
        } else if (transferredTo != null && transferredTo.trim().length() != 0) {
            otherPartyTextView.setText(otherParty + "\n(" + transferredTo + ")");
        } else {
            otherPartyTextView.setText(otherParty);
        }
    }

    private void updateCallDuration() {
        if(null != callState) {
            // Adds the time since this state arrived to the call time the state carries in
            // seconds. For example, time() = 65 with the state received 5000 ms ago gives 70000
            // ms, so 1 minute and 70 − 60 = 10 seconds, shown as "01:10".
            Long duration = System.currentTimeMillis() - callState.timeReceived + callState.time() * 1000;
            Long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
            // Minutes are padded only to two digits, so calls of 100 minutes or more show three or
            // more digits.
            String time = String.format("%02d:%02d", minutes, TimeUnit.MILLISECONDS.toSeconds(duration) -
                    TimeUnit.MINUTES.toSeconds(minutes));
            TextView callDuration = findViewById(R.id.call_duration);
            callDuration.setText(time);
        }
    }

    /**
     * Rebuilds the skill chips on every update by clearing all old views first. Each chip gets 4
     * dp of start and end margin through one params instance.
     */
    private void updateCallSkills(List<SkillDetail> callSkillsList) {
        callSkills.removeAllViews();
        int margin4 = AndroidUtils.dp2px(this, 4);
        FlexboxLayout.LayoutParams llp = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
        llp.setMarginStart(margin4);
        llp.setMarginEnd(margin4);
        for(SkillDetail skillDetail : callSkillsList){

            callSkills.addView(Skill.display(skillDetail, this), llp);
        }
    }

    /**
     * INVISIBLE keeps the view's space in the layout, unlike the GONE used for the transfer and
     * keypad buttons.
     */
    private void hideLayout(ViewGroup layout) {
        layout.setVisibility(View.INVISIBLE);
    }

    private void showLayout(ViewGroup layout) {
        layout.setVisibility(View.VISIBLE);
    }

    private void displayEmpty() {
        setScreenColors(R.color.sp_color_gray);
        setTextColor(R.color.black);
        showLayout(loader);
    }

    /**
     * Answer on the left and release on the right, each at half width and resized with animation.
     */
    private void displayIncomingRinging() {
        setScreenColors(R.color.sp_color_gray);
        setTextColor(R.color.black);
        showLayout(leftButtonLayout);
        showLayout(loader);
        drawLeftButton(R.string.call_answer, R.drawable.ic_icons_32_call, R.drawable.green_rounded_button,  false, true, answerCall(this));
        drawRightButton(R.string.call_release, R.drawable.ic_icons_32_call_end, R.drawable.red_rounded_button, false, true, releaseCall(this));
    }

    /**
     * The left button is hidden and the release button takes the full width; the left button is
     * still given a hold action and full width while hidden.
     */
    private void displayOutgoingRinging() {
        setScreenColors(R.color.sp_color_gray);
        setTextColor(R.color.black);
        hideLayout(leftButtonLayout);
        showLayout(loader);
        drawLeftButton(R.string.call_answer, R.drawable.ic_icons_32_pause, R.drawable.gray_rounded_button, true,  false, holdCall(this));
        drawRightButton(R.string.call_release, R.drawable.ic_icons_32_call_end, R.drawable.red_rounded_button, true, false, releaseCall(this));
    }

    /**
     * Width changes animate only when animateState is false, so on a leg change (animateState
     * true) the buttons snap to half width at once.
     */
    private void displayActive(Boolean animateState) {
        showLayout(leftButtonLayout);
        setScreenColors(R.color.sp_color_green);
        setTextColor(R.color.white);
        hideLayout(loader);
        drawLeftButton(R.string.call_hold, R.drawable.ic_icons_32_pause, R.drawable.gray_rounded_button, false,  !animateState, holdCall(this));
        drawRightButton(R.string.call_release, R.drawable.ic_icons_32_call_end, R.drawable.red_rounded_button, false, !animateState, releaseCall(this));
    }

    /**
     * The left button becomes resume, which reuses the answer action; its width is never animated.
     */
    private void displayHeld(Boolean animateState) {
        setScreenColors(R.color.sp_color_gray_border);
        setTextColor(R.color.white);
        hideLayout(loader);
        drawLeftButton(R.string.call_unhold, R.drawable.ic_icons_32_play, R.drawable.blue_rounded_button,  false,  false,  answerCall(this));
        drawRightButton(R.string.call_release, R.drawable.ic_icons_32_call_end, R.drawable.red_rounded_button,  false,  !animateState,  releaseCall(this));
    }
    /**
     * This listener and the two below read callLegId when tapped rather than when created, so they
     * act on whatever leg is current at that moment.
     */
    private View.OnClickListener answerCall(final Context context) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CallService.callAction(context, callLegId, CallStateActions.CallCommandAction.answer());
            }
        };
    }

    private View.OnClickListener releaseCall(final Context context) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes immediately after asking the service to cancel, without waiting for a
                // released state, so callDone is still false at this point.
                CallService.cancelCall(context, callLegId, true);
                finish();
            }
        };
    }

    private View.OnClickListener holdCall(final Context context){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CallService.callAction(context, callLegId, CallStateActions.CallCommandAction.hold());
            }
        };
    }
    private void drawLeftButton(int textId, int iconId, int colorId, Boolean fullWidth, Boolean animate, View.OnClickListener onClickListener) {
        drawButton(leftButtonLayout, leftImageButton, leftTextView, textId, iconId, colorId, fullWidth, animate, onClickListener);
    }

    private void drawRightButton(int textId, int iconId, int colorId, Boolean fullWidth, Boolean animate,  View.OnClickListener onClickListener) {
        drawButton(rightButtonLayout, rightImageButton, rightTextView, textId, iconId, colorId, fullWidth, animate, onClickListener);
    }


    /**
     * Sets the label, background, icon, click action and matching content description, then sizes
     * the parent to half or all of screenWidth (with 1080 px, either 540 or 1080). It animates the
     * resize or clears any animation and sets the width directly.
     */
    private void drawButton(LinearLayout parent, ImageButton iconButton, TextView textView, int textId, int iconId, int colorId, Boolean fullWidth, Boolean animate, View.OnClickListener onClickListener) {
        textView.setText(textId);
        iconButton.setBackground(getResources().getDrawable(colorId, null));
        iconButton.setOnClickListener(onClickListener);
        iconButton.setContentDescription(getResources().getString(textId));

        iconButton.setImageDrawable(getResources().getDrawable(iconId, null));
        Integer newWidth = screenWidth / 2;
        if(fullWidth) {
            newWidth = screenWidth;
        }

        if(animate) {
            ResizeAnimation resizeAnim = ResizeAnimation.widthOnly(parent, newWidth, STATE_TRANSITION_MS);
            parent.setAnimation(resizeAnim);
            parent.startAnimation(resizeAnim);
        } else {
            parent.clearAnimation();
            parent.getLayoutParams().width = newWidth;
            parent.requestLayout();
        }
    }

    /**
     * A muted mic shows a red button with the muted icon; otherwise it shows a gray button with
     * the normal icon.
     */
    private void setMuteMic(Boolean isMuted) {
        ImageButton micButton = findViewById(R.id.mic_button);
        if(isMuted) {
            micButton.setBackgroundResource(R.drawable.red_rounded_button);
            micButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_ico_32_microphone_muted, null));
        } else {
            micButton.setBackgroundResource(R.drawable.gray_rounded_button);
            micButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_ico_32_microphone, null));
        }
    }

    /**
     * Only the background changes for the speaker: blue when the speaker is on, gray when it is
     * off.
     */
    private void setSpeaker(Boolean onSpeaker) {
        ImageButton speakerButton = findViewById(R.id.speaker_button);
        if(onSpeaker) {
            speakerButton.setBackgroundResource(R.drawable.blue_rounded_button);
        } else {
            speakerButton.setBackgroundResource(R.drawable.gray_rounded_button);
        }
    }

    /**
     * Takes a View so it can serve as a click handler, like the toggle and transfer methods below.
     */
    public void toApp(View v) { startActivity(MainActivity.createIntent(this));}

    /**
     * Ignored until a first state has arrived, because the session id comes from callState.
     */
    public void toggleMuteMic(View v) {
        if(callState != null)
            CallService.toggleMic(this, callState.sessionId, callLegId);
    }

    public void toggleSpeaker(View v) {
        if(callState != null)
            CallService.toggleSpeaker(this, callState.sessionId);

    }

    /**
     * Puts the current leg on hold before the transfer choice is shown, so the call is already
     * held whichever option is picked.
     */
    public void transferCall(View v) {
        CallService.callAction(this, callLegId, CallStateActions.CallCommandAction.hold());
        transferToDialog();
    }

    /**
     * Resets only the toggle state and the button colour; callers that need the soft keyboard
     * closed must also hide it through InputMethodManager.
     */
    private void hideKeyboard() {
        keyboardVisible = false;
        keyboardButton.setBackgroundResource(R.drawable.gray_rounded_button);
    }

    /**
     * Flips keyboardVisible first. When it becomes visible, the DTMF input takes focus and the
     * soft keyboard is requested; when it becomes hidden, the state is reset and the keyboard is
     * hidden from the input's window.
     */
    public void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboardVisible =! keyboardVisible;
        if(keyboardVisible) {
            keyboardVisible = true;
            keyboardButton.setBackgroundResource(R.drawable.blue_rounded_button);
            dtmfInput.requestFocus();
            imm.showSoftInput(dtmfInput, InputMethodManager.SHOW_IMPLICIT);
        } else {
            hideKeyboard();
            imm.hideSoftInputFromWindow(dtmfInput.getWindowToken(), 0);
        }
    }

    /**
     * Sends the closed notice only when a leg is known; callDone tells the service whether the
     * call ended or only the screen was left.
     */
    private void close() {
        if(callLegId != null)
            callActivityClosed(callLegId, callDone);
    }

    @Override
    protected void onResume() {
        // Tells the service the screen is showing this leg, passing the time the last state
        // arrived, or -1 when no state has been applied yet.
        if(callLegId != null) {
            Long timeReceived = -1l;
            if(null != callState)
                timeReceived = callState.timeReceived;
            callActivityCreated(callLegId, timeReceived);
        }
        userLeaving = false;
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
        // Runs just before onPause when the user leaves on purpose, such as with Home, and marks
        // that exit for onPause.
        userLeaving = true;
    }

    @Override
    protected void onPause() {
        RalrarioLogger.info(TAG, "Has focus: " + hasWindowFocus() );
        // Sends a closed notice for a live call only if the window still has focus or the user is
        // leaving. If focus has already moved elsewhere and the user is not leaving, the pause
        // sends nothing.
        if(!callDone && (hasWindowFocus() || userLeaving)) {
            RalrarioLogger.info(TAG, "Just closing as a pillock should when on pause");
            close();
        }
        RalrarioLogger.info(TAG, "Pausing, plese");
        super.onPause();
    }

    /**
     * Reverses the lock-screen and wake settings made in setWindowFlags, using the same version
     * split.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false);
            setTurnScreenOn(false);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
    }

    /**
     * Starts CallService with the screen-closed action and the leg and callDone as extras.
     */
    private void callActivityClosed(CallLegId legId, Boolean callDone) {
        final Intent intent = CallService.getIntent(this, CallService.CALL_SCREEN_CLOSED);
        intent.putExtra("legId", legId);
        intent.putExtra("callDone", callDone);
        startService(intent);
    }

    /**
     * Starts CallService with the screen-resumed action, the leg and the last-received time as a
     * primitive long.
     */
    private void callActivityCreated(CallLegId callLegId, Long lastCallEventReceived) {
        final Intent intent = CallService.getIntent(this, CallService.CALL_SCREEN_RESUMED);
        intent.putExtra("legId", callLegId);
        intent.putExtra("lastReceived", lastCallEventReceived.longValue());
        startService(intent);
    }

    /**
     * Later intents go through stateHandler, which closes the activity on a released flag and
     * animates only when the leg changes.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        RalrarioLogger.info(TAG, "On new intent received!");
        this.stateHandler.handleIntent(intent);
    }

    public static Intent getIntent(Context context) {
        Intent intent = new Intent(context, CallActivity.class);
        // NEW_TASK is needed when this is started from a non-activity context such as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void displayCall(Context context, ClientCallState callState, CallLegId callLegId, Map<UUID, String> transferToCalls, Boolean isMuted, Boolean speakerOn, boolean sessionDone) {
        context.startActivity(CallUtils.setCallExtras(getIntent(context), callState, callLegId, transferToCalls, isMuted, speakerOn, sessionDone));
    }

    public static PendingIntent displayCallPending(Context context, ClientCallState callState, CallLegId callLegId, Map<UUID, String> transferToCalls, Boolean isMuted, Boolean speakerOn, boolean sessionDone) {
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse the same pending intent
        // and replace its extras with the latest call details.
        return PendingIntent.getActivity(context, 0, CallUtils.setCallExtras(getIntent(context), callState, callLegId, transferToCalls, isMuted, speakerOn, sessionDone), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // count == 1 means exactly one character was inserted, which is sent as one DTMF tone. For
        // example, typing "5" after "12" gives start 2, so "5" is sent. Deletions and
        // multi-character pastes send nothing.
        if(count == 1) {
            String input = s.subSequence(start, start + 1).toString();
            CallService.callAction(this, this.callLegId, CallStateActions.CallCommandAction.dtmf(input));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Enter or Back on key-down resets the keypad state. Returning false leaves the key
        // unconsumed, so the system still handles it, for example closing the keyboard on Back.
        if(keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_BACK:
                    hideKeyboard();
                    break;
            }
        }
        return false;
    }

    @Override
    public void onCloseAction() {
        hideKeyboard();
    }
}
