/*
 * Builds the in-call control bar, a table with one centered row of ten image buttons whose clicks
 * are routed to the line handler, the video activity or the video layout. The mic, camera-privacy
 * and PIP controls come in pairs, and only one button of each pair is shown, picked by syncGUI
 * from the line and bridge state. onClick swaps a pair after acting, while syncGUI rebuilds every
 * pair from scratch. setVisible shows or hides the bar, either at once or through 250 ms fades
 * whose listeners set the final visibility.
 */
package com.mellera.softphone.core;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.mellera.android.utils.CameraInfo;
import com.mellera.android.utils.CameraUtils;
import com.mellera.dylogicmmandroid.CapturerVideo_Camera;
import com.mellera.dylogicmmandroid.VideoComposerBridge;

/**
 * Implementation InCallMenu view component.
 */
/* package */class InCallMenu extends TableLayout implements  View.OnClickListener {

    /**
     * Tag of log.
     */
    private static final String TAG = "MelleraSDK.InCallMenu";

    /**
     * Button of drop call.
     */
    private ImageButton btnDrop_;

    /**
     * Button of FECC.
     */
    private ImageButton btnFecc_;

    /**
     * Button for dial keypad.
     */
    private ImageButton btnKeypad_;

    /**
     * Button to switch of microphone.
     */
    private ImageButton btnMic_off_;

    /**
     * Button to switch on microphone.
     */
    private ImageButton btnMic_on_;

    /**
     * Button to switch off camera.
     */
    private ImageButton btnVideoout_off_;

    /**
     * Button to switch on camera.
     */
    private ImageButton btnVideoout_on_;

    /**
     * Button to switch camera (front/back).
     */
    private ImageButton btnCamera_switch_;

    /**
     * Button to show PIP.
     */
    private ImageButton btnPip_on_;

    /**
     * Button to hide PIP.
     */
    private ImageButton btnPip_off_;

    /**
     * Video activity instance.
     */
    private VideoActivity activity_;

    /**
     * Line handler instance.
     */
    private LineHandler lineHandler_;

    /**
     * Video composer bridge instance.
     */
    private VideoComposerBridge bridge_;

    /**
     * Instance of video layout.
     */
    private VideoLayout videoLayout_;

    /**
     * Alpha animation to fade in the view.
     */
    private AlphaAnimation fadeInAnimation_ = new AlphaAnimation(0.0f, 1.0f);

    /**
     * Alpha animation to fade out the view.
     */
    private AlphaAnimation fadeOutAnimation_ = new AlphaAnimation(1.0f, 0.0f);

    /**
     * Default constructor.
     * @param context Application context.
     * @param lineHandler Line handler instance.
     * @param activity Video activity instance.
     * @param layout Video layout instance.
     * @param bridge Video bridge instance.
     */
    public InCallMenu(Context context, LineHandler lineHandler,
            VideoActivity activity, VideoLayout layout,
            VideoComposerBridge bridge) {
        super(context);

        lineHandler_ = lineHandler;
        activity_ = activity;
        videoLayout_ = layout;
        bridge_ = bridge;

        // The fade-in ends by setting VISIBLE and clearing the animation, so getAnimation()
        // returns null again; setVisible relies on that null to tell whether a fade is still
        // running.
        fadeInAnimation_.setDuration(250);
        fadeInAnimation_.setInterpolator(new LinearInterpolator());
        fadeInAnimation_.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(View.VISIBLE);
                Log.d(TAG, "Set visibility visible at the animation end.");

                clearAnimation();
                setAnimation(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        // The fade-out sets GONE only when it ends, so the bar stays in the layout and stays
        // visible while the 250 ms fade plays.
        fadeOutAnimation_.setDuration(250);
        fadeOutAnimation_.setInterpolator(new LinearInterpolator());
        fadeOutAnimation_.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {

                setVisibility(View.GONE);
                Log.d(TAG, "Set visibility gone at the animation end.");

                clearAnimation();
                setAnimation(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });


        // Every button field must be assigned before syncGUI runs at the end of the constructor,
        // since syncGUI dereferences all of them without null checks.
        btnDrop_ = createButton("incall_drop");
        btnFecc_ = createButton("incall_fecc");
        btnKeypad_ = createButton("incall_keypad");
        btnMic_off_ = createButton("incall_mic_off");
        btnMic_on_ = createButton("incall_mic_on");
        btnVideoout_off_ = createButton("incall_videoout_off");
        btnVideoout_on_ = createButton("incall_videoout_on");
        btnCamera_switch_ = createButton("incall_camera_switch");
        btnPip_on_ = createButton("incall_pip_on");
        btnPip_off_ = createButton("incall_pip_off");

        setPadding(10, 10, 10, 10);

        // An anonymous TableRow adds the buttons in its initializer, and the add order is the
        // on-screen order, so camera switch comes last although it is created before the PIP pair.
        // One try covers all ten adds, so an exception is logged and the buttons after the failing
        // one are left out.
        addView(new TableRow(context) {

            {
                setGravity(Gravity.CENTER);

                try {

                    addView(btnDrop_);
                    addView(btnFecc_);
                    addView(btnKeypad_);
                    addView(btnMic_off_);
                    addView(btnMic_on_);
                    addView(btnVideoout_off_);
                    addView(btnVideoout_on_);
                    addView(btnPip_on_);
                    addView(btnPip_off_);
                    addView(btnCamera_switch_);

                } catch (Exception ex) {
                    Log.e(TAG, "Exception", ex);
                }
            }
        });

        syncGUI();
    }

    /**
     * Create image button and set it properties.
     * @param name Resource name of button.
     */
    private ImageButton createButton(String name) {

        // Each button gets the shared selector background and this menu as its listener, so
        // onClick has to tell buttons apart by reference.
        ImageButton button = new ImageButton(getContext());
        button.setBackgroundResource(getResId("incall_button_bg_selector"));

        button.setImageResource(getResId(name));

        button.setOnClickListener(this);

        return button;
    }

    /**
     * Get resource id of resource name.
     * @param name Resource name.
     * @return Resource id.
     */
    private int getResId(String name) {

        // getIdentifier returns 0 when no drawable with that name exists in the app package.
        return getContext().getResources().getIdentifier(name, "drawable",
                getContext().getPackageName());
    }

    /**
     * Get sum of height children elements.
     * @return Sum of height children elements.
     */
    public int getChildHeight() {

        // Sums the heights of direct children only; the constructor adds a single TableRow, so
        // this is that row's height, and it is 0 before the first layout pass.
        int height = 0;

        for (int index = 0; index < getChildCount(); ++index) {

            height += getChildAt(index).getHeight();
        }

        return height;
    }

    /**
     * Callback method for click event.
     * @param v Instance of clicked view.
     */
    @Override
    public void onClick(View v) {

        // Buttons are matched by identity. In each toggle pair, the visible button shows the
        // current state. For example, btnMic_on_ is shown while unmuted; clicking it mutes and
        // shows btnMic_off_. Likewise btnVideoout_on_ turns privacy mode on.
        if (v == btnDrop_) {

            lineHandler_.dropCall(false);

        } else if (v == btnVideoout_on_) {

            lineHandler_.setCameraPrivacyMode(true);

            btnVideoout_off_.setVisibility(View.VISIBLE);
            btnVideoout_on_.setVisibility(View.GONE);

        } else if (v == btnVideoout_off_) {

            lineHandler_.setCameraPrivacyMode(false);

            btnVideoout_off_.setVisibility(View.GONE);
            btnVideoout_on_.setVisibility(View.VISIBLE);

        } else if (v == btnMic_on_) {

            lineHandler_.setMicMuted(true);

            btnMic_on_.setVisibility(View.GONE);
            btnMic_off_.setVisibility(View.VISIBLE);

        } else if (v == btnMic_off_) {

            lineHandler_.setMicMuted(false);
            btnMic_on_.setVisibility(View.VISIBLE);
            btnMic_off_.setVisibility(View.GONE);

        } else if (v == btnKeypad_) {

            activity_.showDialog(VideoActivity.DIALOG_KEYPAD);

        } else if (v == btnPip_on_) {

            // With no video layout the PIP call is skipped, but the pair is still swapped, so the
            // buttons can show a state the layout never received.
            if (videoLayout_ != null) {
                videoLayout_.setPIPOff();
            }

            btnPip_on_.setVisibility(View.GONE);
            btnPip_off_.setVisibility(View.VISIBLE);
        } else if (v == btnPip_off_) {

            if (videoLayout_ != null) {
                videoLayout_.setPIPOn();
            }

            btnPip_on_.setVisibility(View.VISIBLE);
            btnPip_off_.setVisibility(View.GONE);

        } else if (v == btnFecc_) {

            activity_.showDialog(VideoActivity.DIALOG_DPAD);

        } else if (v == btnCamera_switch_) {

            activity_.switchCamera();

        }
    }

    /**
     * Set visible property of view.
     * @param value Boolean value that indicates if object must be visible.
     * @param animated Boolean value that indicates if object must be animated.
     */
    public void setVisible(boolean value, boolean animated) {

        if (value == true) {

            // The buttons are resynced before showing, so the bar appears with the current line
            // state; hiding skips this.
            syncGUI();
        }

        if (animated) {

            // A running fade is cancelled and the new one always starts, even toward the same
            // state. With no fade running, the call returns early when the bar is already in the
            // requested state. Example: GONE and value true gives (false == true) = false, so the
            // fade-in starts. INVISIBLE counts as hidden here.
            if (getAnimation() != null) {

                clearAnimation();
                setAnimation(null);

            } else if ((getVisibility() == VISIBLE) == value) {
                return;
            }

            if (value) {
                startAnimation(fadeInAnimation_);
            } else {
                startAnimation(fadeOutAnimation_);
            }

        } else if (value) {

            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * Update view component to match a state of line.
     */
    public void syncGUI() {

        // For each pair exactly one button ends up VISIBLE and the other GONE, no matter what
        // onClick left behind.
        if (lineHandler_.isMicMuted()) {

            btnMic_on_.setVisibility(View.GONE);
            btnMic_off_.setVisibility(View.VISIBLE);
        } else {

            btnMic_on_.setVisibility(View.VISIBLE);
            btnMic_off_.setVisibility(View.GONE);
        }

        if (lineHandler_.isPrivacyModeOn()) {

            btnVideoout_on_.setVisibility(View.GONE);
            btnVideoout_off_.setVisibility(View.VISIBLE);
        } else {

            btnVideoout_on_.setVisibility(View.VISIBLE);
            btnVideoout_off_.setVisibility(View.GONE);
        }

        // Local video visible means PIP is on, so btnPip_on_ is shown; clicking it turns PIP off.
        if (bridge_.getLocalVideoVisible()) {

            btnPip_on_.setVisibility(View.VISIBLE);
            btnPip_off_.setVisibility(View.GONE);
        } else {

            btnPip_on_.setVisibility(View.GONE);
            btnPip_off_.setVisibility(View.VISIBLE);
        }

        // FECC stays on screen either way, but can only be pressed while an outgoing data channel
        // exists.
        btnFecc_.setEnabled(lineHandler_.hasDataChannelOut());
        int nCameras = CameraUtils.getNumberOfCameras();
        // A count of -1 makes the code fall back to the capturer's main camera. If that camera is
        // not BACK_CAMERA, two cameras are assumed; otherwise one. The switch button is shown only
        // for more than one.
        if (nCameras == -1) {

            CapturerVideo_Camera videoCapturer = CapturerVideo_Camera
                    .getInstanceNotSynchronized();

            CameraInfo cameraInfo = videoCapturer.getMainCameraInfo();
            if (cameraInfo != CameraInfo.BACK_CAMERA) {
                nCameras = 2;
            } else {
                nCameras = 1;
            }
        }

        if (nCameras > 1) {
            btnCamera_switch_.setVisibility(View.VISIBLE);
        } else {
            btnCamera_switch_.setVisibility(View.GONE);
        }
    }

}
