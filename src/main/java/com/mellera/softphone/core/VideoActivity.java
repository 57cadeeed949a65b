/*
 * Runs the video screen of a call: it builds the video surface through VideoComposerBridge and
 * lays the in-call menu and an H239 switch button over it. It also turns touches and keys into
 * FECC camera commands, DTMF digits, fullscreen toggles and PiP drags. Call notifications from
 * MelleraCoreJNI arrive through onEvent and drive the wake lock, the screen flags, the
 * auto-fullscreen timer and the menu. All timed work runs as runnables on handler_. A rotation
 * poll every 100 ms re-lays the video out in two phases once the surface reaches its new size. A
 * static VideoActivityListener, set before onCreate, is told when an instance becomes available,
 * when it is destroyed, and about every fullscreen request.
 */
package com.mellera.softphone.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.mellera.android.utils.CameraInfo;
import com.mellera.android.utils.CameraUtils;
import com.mellera.dylogicmmandroid.CapturerVideo_Camera;
import com.mellera.dylogicmmandroid.RendererAudio_AudioTrack;
import com.mellera.dylogicmmandroid.VideoComposerBridge;
import com.mellera.softphone.core.LineHandler.LineStatus;
import com.mellera.softphone.sdk.MelleraCoreSDKListener;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoActivity extends Activity implements OnGestureListener, MelleraCoreSDKListener,
		DialogInterface.OnCancelListener, DialogInterface.OnShowListener {

	private static final String TAG = "MelleraSDK.VideoActivity";

	/**
	 * Per-event scroll distance, in pixels, that decides direction in onScroll: a move below it on
	 * one axis is read as a move along the other axis, and a move below it on both axes is
	 * ignored.
	 */
	private static final float GESTURE_DIR_TOLERANCE = 20;
	/**
	 * Delay before a connected call with no taps hides the menu by going fullscreen; each single
	 * tap that leaves the screen non-fullscreen re-arms it.
	 */
	private static final int AUTO_FULLSCREEN_TIMEOUT_MILLIS = 5000;
	/**
	 * Longest gap, in milliseconds, between two tap-downs on the PiP for them to count as one
	 * series; it is also the delay before tripleTapTimerTask_ runs.
	 */
	private static final int MAX_TIME_BEFORE_TAP_BECOMES_SINGLETAP = 250;

	private MelleraCoreJNI core_;

	private VideoLayout videoLayout_;

	private LineHandler lineHandler_;
	private ImageButton h239button_;
	private VideoComposerBridge bridge_;

	/**
	 * Bright-screen lock held while a call has media and the activity is in the foreground;
	 * onCreate makes it non-reference-counted.
	 */
	PowerManager.WakeLock wakeLockScreenBrightness_;
	private InCallMenu inCallMenu_;
	private Dialog keypadDialog_;
	private Dialog dpadDialog_;

	private GestureDetector gestureDetector_;

	/**
	 * True from onStart/onResume until onPause/onStop; it gates the rotation poll and whether call
	 * events acquire the wake lock.
	 */
	private boolean isForeground_ = false;
	/**
	 * Mirrors the last value passed to the listener's onFullscreenRequest; it never changes while
	 * listener_ is null.
	 */
	private boolean fullscreen_ = false;
	private boolean usePortrait_;

	/**
	 * True only while a finger is dragging the local PiP window; while it is set, onScroll sends
	 * no FECC.
	 */
	private boolean isInPIPMovement_ = false;
	/**
	 * Offset from the touch point to the PiP's top-left corner, kept fixed for the whole drag so
	 * the window does not jump under the finger.
	 */
	private int pipTouchOffsetX_, pipTouchOffsetY_;

	/**
	 * FECC action held down by the current scroll; it is sent with true when it starts and with
	 * false when it is replaced or the finger lifts.
	 */
	private FECCAction currentScrollAction_;

	/**
	 * Every periodic and delayed task of this class runs through this handler, so it runs on the
	 * thread that created the activity.
	 */
	private Handler handler_ = new Handler();

	private boolean isUsingOpenGL_ = false;
	/**
	 * Asks the bridge for a render every 66 ms, about 15 frames a second; it is posted only when
	 * isUsingOpenGL_ is false.
	 */
	private Runnable updateVideoTimerTask_;

	private Runnable updateRotationTimerTask_;
	/**
	 * Set between preUpdateLayout and the matching updateLayout, so the poll keeps re-checking
	 * sizes even after lastRotation_ already matches.
	 */
	private boolean orientationChangeStarted_ = false;

	private Runnable autoFullscreenTask_;

	public long lastTapDownEventTime_;

	/**
	 * Number of consecutive PiP taps in the current series; it is written into tapDownTimeRecords_
	 * modulo 3, so an index of 4 writes slot 1.
	 */
	public int tapDownTimeRecordsIndex_ = 0;
	public long[] tapDownTimeRecords_ = new long[3];
	/**
	 * True when the API level allows sensor rotation; when it is false, the screen is locked to
	 * portrait and switchCamera re-applies a fixed capturer layout.
	 */
	public boolean deviceSupportsRotationChange_ = false;

	/**
	 * Orientation the device has at rotation 0, worked out in onCreate; checkUpdatedLayout uses it
	 * to map a rotation to a layout.
	 */
	public int naturalOrientation_ = Configuration.ORIENTATION_PORTRAIT;

	/**
	 * Rotation and camera side last applied by updateLayout; a change in either starts a
	 * re-layout.
	 */
	private int lastRotation_;
	private boolean lastUsingBackCamera_;

	/**
	 * Static, so it outlives each activity instance; onCreate announces this instance and
	 * onDestroy announces null.
	 */
	private static VideoActivityListener listener_;

	private TripleTapRunner tripleTapTimerTask_;

	/**
	 * Ids that onCreateDialog accepts; any other id yields no dialog.
	 */
	public static final int DIALOG_KEYPAD = 1;
	public static final int DIALOG_DPAD = 2;


	/**
	 * Maps only the four D-pad arrows to FECC directions; every other key, including the centre
	 * key, gives null so callers fall back to default key handling.
	 */
	private FECCAction convKeyEventToFECCAction(final KeyEvent event) {

		FECCAction action = null;

		if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
			action = FECCAction.FECC_ACTION_LEFT;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
			action = FECCAction.FECC_ACTION_RIGHT;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
			action = FECCAction.FECC_ACTION_UP;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
			action = FECCAction.FECC_ACTION_DOWN;
		}

		return action;

	}

	/**
	 * First phase of a rotation: it switches videoLayout_ to the new layout with the final flag
	 * false while the surface has not yet reached its new size. Unlike updateLayout, it does
	 * nothing when videoLayout_ is null.
	 */
	private void preUpdateLayout(final int layout, final int rotation, final int width, final int height) {
		if (layout == Configuration.ORIENTATION_LANDSCAPE) {
			if (videoLayout_ != null) {

				usePortrait_ = false;
				videoLayout_.changeLayout(VideoLayout.Layout.LAYOUT_LANDSCAPE, rotation, naturalOrientation_, false);

			}

		} else if (layout == Configuration.ORIENTATION_PORTRAIT) {
			if (videoLayout_ != null) {

				usePortrait_ = true;
				videoLayout_.changeLayout(VideoLayout.Layout.LAYOUT_PORTRAIT, rotation, naturalOrientation_, false);

			}
		}
	}

	/**
	 * True keeps the screen on, shows the window over the lock screen, turns the screen on and
	 * clears the allow-lock flag; false reverses each of these flags. The callers in this class
	 * reach it through ApplicationHandler.runOnMainThread.
	 */
	private void setScreenKeepOn(final boolean value) {
		if (value) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		}

	}

	/**
	 * Static setter, so a listener set once serves later instances of the activity as well.
	 */
	public static void setVideoActivityListener(final VideoActivityListener listener) {
		listener_ = listener;
	}

	/**
	 * Walks the view tree depth-first: it detaches each background's callback and empties each
	 * ViewGroup after its children are handled. Any exception ends the walk without a log.
	 */
	private void unbindDrawables(final View view) {
		try {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		} catch (final Exception e) {

		}

	}

	/**
	 * Applies the layout with the final flag true. It does not check videoLayout_ for null; it is
	 * called only after createSurface in onCreate and from inside checkUpdatedLayout's null check.
	 */
	private void updateLayout(final int layout, final int rotation) {
		if (layout == Configuration.ORIENTATION_LANDSCAPE) {

			usePortrait_ = false;
			videoLayout_.changeLayout(VideoLayout.Layout.LAYOUT_LANDSCAPE, rotation, naturalOrientation_, true);

		} else if (layout == Configuration.ORIENTATION_PORTRAIT) {

			usePortrait_ = true;
			videoLayout_.changeLayout(VideoLayout.Layout.LAYOUT_PORTRAIT, rotation, naturalOrientation_, true);
		}

	}

	/**
	 * Polled every 100 ms by updateRotationTimerTask_. It returns early while the activity is in
	 * the background or no camera capturer exists. Otherwise it re-lays the video out when the
	 * rotation, the camera side or a pending change calls for it. Because the view and surface
	 * resize after the rotation, it first calls preUpdateLayout and then waits. Only when both the
	 * view and the surface measure the expected size does it call updateLayout and record the
	 * state.
	 */
	public void checkUpdatedLayout() {

		if (videoLayout_ != null) {

			if (!isForeground_) { // if not in foreground don't update surfaces
				return;
			}

			final int surfaceRotation = getRotation();
			final CapturerVideo_Camera capturerCamera = CapturerVideo_Camera.getInstanceNotSynchronized();
			if (capturerCamera == null) {
				return;
			}

			// A re-layout is needed on a new rotation, on a change already under way, or after the
			// front and back cameras were swapped.
			if (lastRotation_ != surfaceRotation
					|| orientationChangeStarted_
					|| lastUsingBackCamera_ != capturerCamera.usingBackCamera()) {

				int layout;
				final int width = videoLayout_.getWidth();
				final int height = videoLayout_.getHeight();
				int newWidth, newHeight;

				// On a portrait-natural phone, rotation 90 or 270 means landscape; on a
				// landscape-natural tablet, rotation 0 or 180 does.
				if (naturalOrientation_ == Configuration.ORIENTATION_PORTRAIT) {

					if (surfaceRotation == Surface.ROTATION_90 || surfaceRotation == Surface.ROTATION_270) {
						layout = Configuration.ORIENTATION_LANDSCAPE;
					} else {
						layout = Configuration.ORIENTATION_PORTRAIT;
					}
				} else {
					if (surfaceRotation == Surface.ROTATION_0 || surfaceRotation == Surface.ROTATION_180) {
						layout = Configuration.ORIENTATION_LANDSCAPE;
					} else {
						layout = Configuration.ORIENTATION_PORTRAIT;
					}
				}

				// The expected size reuses the current dimensions: a 720x1280 view turning
				// landscape expects 1280x720.
				if (layout == Configuration.ORIENTATION_LANDSCAPE) {

					newWidth = Math.max(width, height);
					newHeight = Math.min(width, height);

				} else {

					newWidth = Math.min(width, height);
					newHeight = Math.max(width, height);

				}

				Log.i(TAG,
						"naturalOrientation is "
								+ (naturalOrientation_ == Configuration.ORIENTATION_PORTRAIT ? "PORTRAIT"
										: "LANDSCAPE") + ", videoLayout_.getSurfaceWidth()="
								+ videoLayout_.getSurfaceWidth() + ", newWidth=" + newWidth
								+ ", videoLayout_.getSurfaceHeight()=" + videoLayout_.getSurfaceHeight() + ", newHeight="
								+ newHeight + ", width=" + width + ", height=" + height);

				// Apply the layout only once the surface has reached the new size
				if ((videoLayout_.getSurfaceWidth() == newWidth && videoLayout_.getSurfaceHeight() == newHeight)
						&& (width == newWidth && height == newHeight)) {

					// Recording the rotation and camera here lets the next polls see no change and
					// stop until something moves again.
					orientationChangeStarted_ = false;

					lastRotation_ = surfaceRotation;
					lastUsingBackCamera_ = capturerCamera.usingBackCamera();

					if (layout == Configuration.ORIENTATION_LANDSCAPE) {
						updateLayout(Configuration.ORIENTATION_LANDSCAPE, surfaceRotation);
					} else {
						updateLayout(Configuration.ORIENTATION_PORTRAIT, surfaceRotation);
					}

				} else if (!orientationChangeStarted_) {

					// The flag makes preUpdateLayout run once per change; later polls only wait
					// for the sizes to match.
					orientationChangeStarted_ = true;

					if (layout == Configuration.ORIENTATION_LANDSCAPE) {

						preUpdateLayout(Configuration.ORIENTATION_LANDSCAPE, surfaceRotation, newWidth, newHeight);

					} else {

						preUpdateLayout(Configuration.ORIENTATION_PORTRAIT, surfaceRotation, newWidth, newHeight);

					}

				}
			}
		}

	}

	public void destroyNVidiaOutSurface() {
		videoLayout_.destroyNVidiaOutSurface();
	}

	/**
	 * Display.getRotation exists only from API 8, so older devices are treated as always at
	 * ROTATION_0.
	 */
	public int getRotation() {
		if (Build.VERSION.SDK_INT < 8) {
			return Surface.ROTATION_0;
		} else {
			return getWindowManager().getDefaultDisplay().getRotation();
		}
	}

	public boolean isForeground() {
		return isForeground_;
	}

	public synchronized boolean isFullscreen() {
		return fullscreen_;
	}

	/**
	 * Toggles fullscreen and refreshes the menu. When a call is up and the screen is now
	 * non-fullscreen, it restarts the auto-fullscreen timer; the earlier pending copy is removed
	 * first, so only one copy stays queued.
	 */
	public synchronized void manageSingleTap() {

		// single tap
		requestFullscreen(!fullscreen_);

		// update in call menu
		refreshInCallMenu(true);

		// repost auto full screen
		if (!lineHandler_.isFree() && !fullscreen_) {

			handler_.removeCallbacks(autoFullscreenTask_);
			handler_.postDelayed(autoFullscreenTask_, AUTO_FULLSCREEN_TIMEOUT_MILLIS);

			Log.i(TAG, "Posting auto-fullscreen");
		}
	}

	/**
	 * A triple tap switches between the front and back camera.
	 */
	public synchronized void manageTripleTap() {

		// triple tap
		switchCamera();

	}

	/**
	 * A cancelled keypad or D-pad dialog brings the menu back in line with the call state and
	 * fullscreen_.
	 */
	@Override
	public void onCancel(final DialogInterface dialog) {
		refreshInCallMenu(true);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		// Set thread priority to maximum
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		// Hardware acceleration exists only from API 11, so the flag is set only there.
		if (Build.VERSION.SDK_INT >= 11) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		getWindow().setBackgroundDrawable(null);

		final int width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		final int height = getWindow().getWindowManager().getDefaultDisplay().getHeight();

		// The bridge receives the display size before the surface is created further down.
		VideoComposerBridge.getInstance().setVideoSize(width, height);

		Log.i(TAG, "onCreate " + hashCode());

		super.onCreate(savedInstanceState);

		core_ = MelleraCoreJNI.getInstance();
		lineHandler_ = ApplicationHandler.getApplicationHandler().getLineHandler();
		bridge_ = VideoComposerBridge.getInstance();

		// Reset first so that, below API 8, lastRotation_ matches the fixed ROTATION_0 that
		// getRotation returns.
		lastRotation_ = 0;
		// Periodically check for rotation and layout changes
		updateRotationTimerTask_ = new Runnable() {

			@Override
			public synchronized void run() {

				checkUpdatedLayout();
				handler_.postDelayed(this, 100);

			}
		};

		this.tripleTapTimerTask_ = new TripleTapRunner(this);

		// Goes fullscreen only if the screen is still not fullscreen and a call is still up when
		// the timer fires.
		autoFullscreenTask_ = new Runnable() {

			@Override
			public synchronized void run() {
				if (!fullscreen_ && !lineHandler_.isFree()) {
					requestFullscreen(!fullscreen_);
					refreshInCallMenu(true);
				}
			}

		};

		isUsingOpenGL_ = bridge_.isFastOpenGL();

		// Check rotation permitted and initialize rotation management
		if (Build.VERSION.SDK_INT >= 8) {

			lastRotation_ = getRotation();

			// Exec runnable to init size
			handler_.removeCallbacks(updateRotationTimerTask_);
			handler_.postDelayed(updateRotationTimerTask_, 100);

			final int deviceHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
			final int deviceWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();

			// Works out the orientation at rotation 0: at rotation 90, a display 1280 wide and 720
			// tall is a portrait-natural phone, while at rotation 0 the same size is a
			// landscape-natural device.
			if ((lastRotation_ == Surface.ROTATION_0 || lastRotation_ == Surface.ROTATION_180)
					&& deviceHeight > deviceWidth
					|| (lastRotation_ == Surface.ROTATION_90 || lastRotation_ == Surface.ROTATION_270)
					&& deviceWidth > deviceHeight) {
				naturalOrientation_ = Configuration.ORIENTATION_PORTRAIT;
			} else {
				naturalOrientation_ = Configuration.ORIENTATION_LANDSCAPE;
			}

			usePortrait_ = deviceWidth < deviceHeight;

			deviceSupportsRotationChange_ = true;

			// The sensor rotates the screen freely; the rotation poll started above then follows
			// with the layout.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		} else {

			// Below API 8 the rotation cannot be read, so the screen is fixed in portrait.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			usePortrait_ = true;

			deviceSupportsRotationChange_ = false;

		}

		// Periodically requests a render
		updateVideoTimerTask_ = new Runnable() {
			@Override
			public synchronized void run() {

				if (bridge_ != null)
					bridge_.requestRender();

				handler_.postDelayed(this, 66);

			}
		};

		// Volume keys act on the stream that carries call audio.
		setVolumeControlStream(RendererAudio_AudioTrack.getStreamType());

		gestureDetector_ = new GestureDetector(this, this);
		// The bridge builds the video view with the starting layout and rotation; it becomes the
		// content view further down.
		videoLayout_ = bridge_.createSurface(this, isUsingOpenGL_, usePortrait_
				? VideoLayout.Layout.LAYOUT_PORTRAIT
				: VideoLayout.Layout.LAYOUT_LANDSCAPE, getRotation(), deviceSupportsRotationChange_);

		inCallMenu_ = new InCallMenu(this, lineHandler_, this, videoLayout_, bridge_);
		
		inCallMenu_.setBackgroundDrawable(null);
		inCallMenu_.setGravity(Gravity.BOTTOM);
				
		h239button_ = new ImageButton(this);

		// Drawables are looked up by name at run time; getIdentifier returns 0 when no drawable of
		// that name exists.
		h239button_.setBackgroundResource(getResources().getIdentifier("incall_button_bg_selector", "drawable", getPackageName()));
		h239button_.setImageResource(getResources().getIdentifier("incall_switch_h239", "drawable", getPackageName()));

		h239button_.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// On NVidia rendering the button stays disabled for 2 seconds after a switch
				if (bridge_.isNVidia2Impl()) {
					h239button_.setEnabled(false);
				}

				switchRenderH239();

				if (bridge_.isNVidia2Impl()) {

					handler_.postDelayed(new Runnable() {

						@Override
						public void run() {
							h239button_.setEnabled(true);
						}

					}, 2000);
				}
			}
		});

		// The video is the content view, and the menu and H239 button are overlaid; bringToFront
		// keeps both drawn above the video.
		setContentView(videoLayout_);

		addContentView(inCallMenu_, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		addContentView(h239button_, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		inCallMenu_.bringToFront();
		h239button_.bringToFront();

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// Keeps the screen bright during a call; ON_AFTER_RELEASE lets the screen stay on for a
		// short time after the lock is released.
		wakeLockScreenBrightness_ = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, TAG);
		// A single release must free the lock, however often it was acquired
		wakeLockScreenBrightness_.setReferenceCounted(false);

		// Adjust the surface views size
		if (usePortrait_) {
			// The surface was just created at the current size, so the layout is applied directly
			// without the two-phase wait.
			updateLayout(Configuration.ORIENTATION_PORTRAIT, getRotation());
		} else {
			updateLayout(Configuration.ORIENTATION_LANDSCAPE, getRotation());
		}

		// Restore thread priority to normal after 3 secs
		handler_.postDelayed(new Runnable() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
					}
				});
			}
		}, 3000);

		// Registering routes core notifications into onEvent; onDestroy unregisters.
		core_.registerListener(this);

		if (listener_ != null) {
			listener_.onVideoActivityAvailable(this);
		}
	}

	/**
	 * Builds each dialog once and keeps it, so later requests reuse the same instance. Both
	 * dialogs sit at the bottom right, close on an outside touch and any key, and report show and
	 * cancel to this activity. The keypad has four rows of three buttons and the D-pad two rows of
	 * four; an unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {

		Dialog dialog = null;

		switch (id) {

		case DIALOG_KEYPAD:

			if (keypadDialog_ == null) {

				keypadDialog_ = new Dialog(this, android.R.style.Theme_Light_Panel);

				// Returning true consumes the key, so keys pressed while the dialog is open close
				// it and never reach onKeyDown or onKeyUp.
				keypadDialog_.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {

						dialog.dismiss();
						return true;
					}
				});

				final Window keypadWindow = keypadDialog_.getWindow();
				keypadDialog_.setCanceledOnTouchOutside(true);
				keypadDialog_.setOnShowListener(this);
				keypadDialog_.setOnCancelListener(this);

				final TableLayout keypadLayout = new TableLayout(keypadDialog_.getContext());

				keypadWindow.setGravity(Gravity.BOTTOM | Gravity.RIGHT);

				keypadLayout.setPadding(4, 4, 4, 4);

				// Each row is an anonymous TableRow whose instance initializer adds its buttons;
				// if one throws, the error is logged and the row keeps the buttons added so far.
				keypadLayout.addView(new TableRow(keypadDialog_.getContext()) {
					{
						try {
							addView(new KeypadButton(getContext(), "1", lineHandler_));
							addView(new KeypadButton(getContext(), "2", lineHandler_));
							addView(new KeypadButton(getContext(), "3", lineHandler_));
						} catch (final Exception ex) {
							Log.e(TAG, "Exception", ex);
						}

					}
				});

				keypadLayout.addView(new TableRow(keypadDialog_.getContext()) {
					{
						try {
							addView(new KeypadButton(getContext(), "4", lineHandler_));
							addView(new KeypadButton(getContext(), "5", lineHandler_));
							addView(new KeypadButton(getContext(), "6", lineHandler_));
						} catch (final Exception ex) {
							Log.e(TAG, "Exception", ex);
						}

					}
				});

				keypadLayout.addView(new TableRow(keypadDialog_.getContext()) {
					{
						try {
							addView(new KeypadButton(getContext(), "7", lineHandler_));
							addView(new KeypadButton(getContext(), "8", lineHandler_));
							addView(new KeypadButton(getContext(), "9", lineHandler_));
						} catch (final Exception ex) {
							Log.e(TAG, "Exception", ex);
						}

					}
				});

				keypadLayout.addView(new TableRow(keypadDialog_.getContext()) {
					{
						try {
							addView(new KeypadButton(getContext(), "*", lineHandler_));
							addView(new KeypadButton(getContext(), "0", lineHandler_));
							addView(new KeypadButton(getContext(), "#", lineHandler_));
						} catch (final Exception ex) {
							Log.e(TAG, "Exception", ex);
						}

					}
				});

				keypadDialog_.setContentView(keypadLayout);
			}

			dialog = keypadDialog_;
			break;

		case DIALOG_DPAD:

			if (this.dpadDialog_ == null) {

				this.dpadDialog_ = new Dialog(this, android.R.style.Theme_Light_Panel);
				this.dpadDialog_.setOnShowListener(this);
				this.dpadDialog_.setOnCancelListener(this);

				this.dpadDialog_.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {

						dialog.dismiss();
						return true;
					}
				});

				final Window dpadWindow = this.dpadDialog_.getWindow();
				dpadDialog_.setCanceledOnTouchOutside(true);

				final TableLayout dpadLayout = new TableLayout(dpadDialog_.getContext());

				dpadWindow.setGravity(Gravity.BOTTOM | Gravity.RIGHT);

				dpadLayout.setPadding(4, 4, 4, 4);

				dpadLayout.addView(new TableRow(dpadDialog_.getContext()) {
					{
						try {
							addView(new DpadButton(getContext(), "incall_dpad_focus_in",
									FECCAction.FECC_ACTION_FOCUSIN, lineHandler_));
							addView(new DpadButton(getContext(), "incall_dpad_zoom_in",
									FECCAction.FECC_ACTION_ZOOMIN, lineHandler_));
							addView(new DpadButton(getContext(), "incall_dpad_arrow_up",
									FECCAction.FECC_ACTION_UP, lineHandler_));
							addView(new DpadButton(getContext(), "incall_dpad_zoom_out",
									FECCAction.FECC_ACTION_ZOOMOUT, lineHandler_));
						} catch (final Exception ex) {
							Log.e(TAG, "Exception", ex);
						}

					}
				});

				dpadLayout.addView(new TableRow(dpadDialog_.getContext()) {
					{
						try {
							addView(new DpadButton(getContext(), "incall_dpad_focus_out",
									FECCAction.FECC_ACTION_FOCUSOUT, lineHandler_));
							addView(new DpadButton(getContext(), "incall_dpad_arrow_left",
									FECCAction.FECC_ACTION_LEFT, lineHandler_));
							addView(new DpadButton(getContext(), "incall_dpad_arrow_down",
									FECCAction.FECC_ACTION_DOWN, lineHandler_));
							addView(new DpadButton(getContext(), "incall_dpad_arrow_right",
									FECCAction.FECC_ACTION_RIGHT, lineHandler_));
						} catch (final Exception ex) {
							Log.e(TAG, "Exception", ex);
						}

					}
				});
				
				dpadDialog_.setContentView(dpadLayout);

			}

			dialog = dpadDialog_;

			break;
		}

		return dialog;
	}

	/**
	 * Cancels the render, rotation, triple-tap and auto-fullscreen tasks so none of them runs on
	 * the destroyed activity. It also tells the listener that no activity is available and
	 * releases the wake lock.
	 */
	@Override
	protected void onDestroy() {

		Log.i(TAG, "onDestroy " + hashCode());

		super.onDestroy();
		isForeground_ = false;

		if (listener_ != null) {
			listener_.onVideoActivityAvailable(null);
		}

		core_.unregisterListener(this);

		unbindDrawables(videoLayout_);

		handler_.removeCallbacks(updateVideoTimerTask_);
		handler_.removeCallbacks(updateRotationTimerTask_);
		handler_.removeCallbacks(tripleTapTimerTask_);

		// Both calls only suggest a collection to the runtime.
		System.gc();
		Runtime.getRuntime().gc();

		if (updateRotationTimerTask_ != null) {
			handler_.removeCallbacks(updateRotationTimerTask_);
		}

		if (wakeLockScreenBrightness_.isHeld()) {
			wakeLockScreenBrightness_.release();
		}

		if (videoLayout_ != null) {
			videoLayout_.onDestroy();
		}

		handler_.removeCallbacks(autoFullscreenTask_);

	}

	/**
	 * Each new gesture forgets any held scroll action; returning true makes the detector report
	 * the down as handled.
	 */
	@Override
	public boolean onDown(final MotionEvent e) {
		currentScrollAction_ = null;
		return true;
	}

	/**
	 * The data is JSON whose "details" object carries a "type". It is parsed before the category
	 * is checked, so any event without "details" ends in the logged JSONException. Only
	 * "callNotification" is acted on, and every such notification ends with a menu refresh on the
	 * main thread.
	 */
	@Override
	public void onEvent(final String category, final String data) {

		try {
			JSONObject jsonData = new JSONObject(data);
			jsonData = jsonData.getJSONObject("details");

			if (category.equals("callNotification")) {

				final String type = jsonData.getString("type");

				if (type.equals("STATE_INCOMING") || type.equals("STATE_DIALTONE")
						|| type.equals("STATE_REMOTE_RINGING")) {

					// Nothing to do for these states

				} else if (type.equals("STATE_EARLYMEDIA") || type.equals("STATE_CONNECTED")) {

					// The wake lock is taken only in the foreground; since it is not
					// reference-counted, a single release frees it after repeated acquires.
					if (isForeground_) {
						wakeLockScreenBrightness_.acquire();
					}

					if (!fullscreen_) {
						handler_.postDelayed(autoFullscreenTask_, AUTO_FULLSCREEN_TIMEOUT_MILLIS);
					}

					// Window flags and view changes are handed to the main thread through
					// ApplicationHandler.runOnMainThread.
					ApplicationHandler.runOnMainThread(new Runnable() {
						@Override
						public void run() {

							setScreenKeepOn(true);

							if (videoLayout_ != null) {
								videoLayout_.callIsStartingNotification();
							}

						}
					});

				} else if (type.equals("STATE_DISCONNECTED") || type.equals("STATE_TERMINATED")) {

					// At call end the lock is released and any pending auto-fullscreen is
					// cancelled before the screen flags are cleared.
					if (wakeLockScreenBrightness_.isHeld()) {
						wakeLockScreenBrightness_.release();
					}

					handler_.removeCallbacks(autoFullscreenTask_);

					ApplicationHandler.runOnMainThread(new Runnable() {
						@Override
						public void run() {

							setScreenKeepOn(false);
							h239button_.setVisibility(View.GONE);

							if (videoLayout_ != null) {

								videoLayout_.callIsClosingNotification();

							}

						}
					});
				} else if (type.equals("VIDEO_H239_RX")) {

					// An incoming H239 stream shows the button that toggles its rendering;
					// VIDEO_H239_RX_END hides it again.
					ApplicationHandler.runOnMainThread(new Runnable() {

						@Override
						public void run() {

							h239button_.setVisibility(View.VISIBLE);

						}

					});

				} else if (type.equals("VIDEO_H239_RX_END")) {

					ApplicationHandler.runOnMainThread(new Runnable() {

						@Override
						public void run() {

							h239button_.setVisibility(View.GONE);

						}

					});

				}

				ApplicationHandler.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						refreshInCallMenu(true);
					}
				});

			}

		} catch (final JSONException e) {
			Log.e(TAG, "Error processing when JSON event: [" + data + "], error: " + e.getMessage());
		}

	}

	/**
	 * Ends the held scroll action: it sends the release only while a call is up, and clears it in
	 * any case. onTouchEvent also calls it with a null start event on every finger lift.
	 */
	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {

		if (currentScrollAction_ != null) {
			if (!lineHandler_.isFree()) {
				lineHandler_.sendFECC(currentScrollAction_, false);
			}

			currentScrollAction_ = null;
		}

		return true;
	}

	/**
	 * During a call, a D-pad arrow press starts FECC movement and is consumed; other keys get
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		if (!lineHandler_.isFree()) {
			final FECCAction action = convKeyEventToFECCAction(event);

			if (action != null) {
				lineHandler_.sendFECC(action, true);
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * During a call, an arrow release stops FECC movement. A key whose character is a digit, A to
	 * F, '#' or '*' is sent as DTMF; letters are upper-cased first, so 'b' sends "B". All other
	 * keys get default handling.
	 */
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {

		if (!lineHandler_.isFree()) {
			final FECCAction action = convKeyEventToFECCAction(event);

			if (action != null) {
				lineHandler_.sendFECC(action, false);
				return true;
			} else if (event.getUnicodeChar() != 0) {
				char data = (char) event.getUnicodeChar();

				// Characters with the COMBINING_ACCENT bit come from dead keys and are never sent.
				if ((KeyCharacterMap.COMBINING_ACCENT & data) == 0) {
					data = Character.toUpperCase(data);
					boolean send = false;

					if (data >= '0' && data <= '9') {
						send = true;
					} else if (data >= 'A' && data <= 'F') {
						send = true;
					} else if (data == '#' || data == '*') {
						send = true;
					}

					if (send) {
						lineHandler_.sendDTMF(Character.toString(data));
						return true;
					}
				}
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onLongPress(final MotionEvent e) {

	}

	/**
	 * Turns on camera privacy only if it is off, and marks the privacy as requested here, so
	 * onResume lifts only privacy that this class set. Open dialogs are dismissed, the video is
	 * paused, and the render loop and auto-fullscreen timer are cancelled.
	 */
	@Override
	protected void onPause() {
		Log.i(TAG, "onPause " + hashCode());
		super.onPause();
		isForeground_ = false;

		if (wakeLockScreenBrightness_.isHeld()) {
			wakeLockScreenBrightness_.release();
		}

		if (!lineHandler_.isPrivacyModeOn()) {
			lineHandler_.setInCallRequestedPrivacyModeOn(true);
			lineHandler_.setCameraPrivacyMode(true);
		}

		if (keypadDialog_ != null && keypadDialog_.isShowing()) {
			keypadDialog_.dismiss();
		}

		if (dpadDialog_ != null && dpadDialog_.isShowing()) {
			dpadDialog_.dismiss();
		}

		if (videoLayout_ != null) {
			videoLayout_.onPause();
		}

		if (!isUsingOpenGL_) {
			handler_.removeCallbacks(updateVideoTimerTask_);
		}

		handler_.removeCallbacks(autoFullscreenTask_);

	}

	@Override
	public void onResponse(final String category, final String data) {

	}

	@Override
	protected void onResume() {

		Log.i(TAG, "onResume " + hashCode());

		super.onResume();
		isForeground_ = true;

		if (lineHandler_.isInCallRequestedPrivacyModeOn()) {
			lineHandler_.setCameraPrivacyMode(false);
			lineHandler_.setInCallRequestedPrivacyModeOn(false);
		}

		if (videoLayout_ != null) {
			videoLayout_.onResume();
		}

		// Only CONNECTED re-arms the timer and takes the wake lock here; early media does that
		// through onEvent.
		if (lineHandler_.getStatus() == LineStatus.CONNECTED) {

			handler_.removeCallbacks(autoFullscreenTask_);
			handler_.postDelayed(autoFullscreenTask_, AUTO_FULLSCREEN_TIMEOUT_MILLIS);

			wakeLockScreenBrightness_.acquire();

		}

		if (!isUsingOpenGL_) {
			// Removing before posting keeps a single render loop running even when onStart posted
			// one already.
			handler_.removeCallbacks(updateVideoTimerTask_);
			handler_.postDelayed(updateVideoTimerTask_, 66);
		}

		// Button visibility is re-read from the line, because H239 events may have arrived while
		// the activity was in the background.
		h239button_.setVisibility(lineHandler_.getH239Rx() ? View.VISIBLE : View.GONE);

		refreshInCallMenu(false);

	}

	/**
	 * Sends FECC while a finger drags over the video. The drag is ignored with no call or during a
	 * PiP drag, and needs at least GESTURE_DIR_TOLERANCE on one axis. A drag from y=100 to y=300
	 * whose event has distanceX 5 is below the tolerance on x, so it means DOWN. When both axes
	 * reach the tolerance, the drag is diagonal and sends nothing.
	 */
	@Override
	public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {

		if (lineHandler_.isFree() || isInPIPMovement_) {
			return true;
		}

		final float absX = Math.abs(distanceX);
		final float absY = Math.abs(distanceY);

		if (absX < GESTURE_DIR_TOLERANCE && absY < GESTURE_DIR_TOLERANCE) {
			return false;
		}

		if (e1 == null) {
			return true;
		}

		if (e2 == null) {
			return false;
		}

		FECCAction action = null;

		final float x1 = e1.getX();
		final float y1 = e1.getY();
		final float x2 = e2.getX();
		final float y2 = e2.getY();

		if (absX < GESTURE_DIR_TOLERANCE) {
			if (y1 < y2) {
				action = FECCAction.FECC_ACTION_DOWN;
			} else {
				action = FECCAction.FECC_ACTION_UP;
			}
		}

		if (absY < GESTURE_DIR_TOLERANCE) {
			if (x1 < x2) {
				action = FECCAction.FECC_ACTION_RIGHT;
			} else {
				action = FECCAction.FECC_ACTION_LEFT;
			}
		}

		if (action != null) {

			// A change of direction first releases the old action; the same action is re-sent with
			// true on each scroll event.
			if (currentScrollAction_ != null) {
				if (action != currentScrollAction_) {
					lineHandler_.sendFECC(currentScrollAction_, false);
				}
			}

			lineHandler_.sendFECC(action, true);
			currentScrollAction_ = action;
		}

		return true;

	}

	/**
	 * Showing a keypad or D-pad dialog requests fullscreen, so the menu hides behind it.
	 */
	@Override
	public void onShow(final DialogInterface dialog) {
		requestFullscreen(true);
		refreshInCallMenu(true);
	}

	@Override
	public void onShowPress(final MotionEvent e) {

	}

	@Override
	public synchronized boolean onSingleTapUp(final MotionEvent e) {

		// The time since the previous tap is taken first; then lastTapDownEventTime_ is set from
		// this tap, before any of the checks below.
		final long sinceLastTapDown = e.getDownTime() - lastTapDownEventTime_;
		lastTapDownEventTime_ = e.getDownTime();

		// With no call there is no PiP to tap, so every tap toggles fullscreen.
		if (lineHandler_.isFree()) {

			manageSingleTap();

			return false;

		}

		final boolean isLocalVideoVisible = bridge_.getLocalVideoVisible();

		if (isLocalVideoVisible) {

			final Rect localVideoRect = bridge_.getLocalVideoPosition();

			// Taps on the PiP are counted, not acted on: a down within 250 ms of the previous one
			// extends the series, and anything later starts over at 0. Taps 100 ms apart give
			// indexes 0, 1 and 2.
			if (localVideoRect.contains((int) e.getX(), (int) e.getY())) {

				if (sinceLastTapDown > MAX_TIME_BEFORE_TAP_BECOMES_SINGLETAP) {
					tapDownTimeRecordsIndex_ = 0;
				} else {
					tapDownTimeRecordsIndex_++;
				}

				tapDownTimeRecords_[tapDownTimeRecordsIndex_ % 3] = lastTapDownEventTime_;

				// Each tap re-posts the runner with the current index, so only the runner of the
				// last tap in a series runs, 250 ms after that tap.
				handler_.removeCallbacks(tripleTapTimerTask_);
				tripleTapTimerTask_.setTapDownIndexWhenRunnerPosted(tapDownTimeRecordsIndex_);
				handler_.postDelayed(tripleTapTimerTask_, MAX_TIME_BEFORE_TAP_BECOMES_SINGLETAP);

				return true;
			}

		}

		// A tap anywhere else ends any PiP tap series.
		tapDownTimeRecordsIndex_ = 0;

		manageSingleTap();

		return false;
	}

	/**
	 * Restarts what onStop ended: the render loop, the auto-fullscreen timer and wake lock on a
	 * connected call, the H239 button state and a menu shown without fade. isForeground_ is set
	 * last.
	 */
	@Override
	protected void onStart() {

		Log.i(TAG, "onStart " + hashCode());

		super.onStart();

		setVolumeControlStream(RendererAudio_AudioTrack.getStreamType());

		if (videoLayout_ != null) {
			videoLayout_.callIsStartingNotification();
			videoLayout_.invalidate();
		}

		if (!isUsingOpenGL_) {
			handler_.removeCallbacks(updateVideoTimerTask_);
			handler_.postDelayed(updateVideoTimerTask_, 66);
		}

		if (lineHandler_.getStatus() == LineStatus.CONNECTED) {

			handler_.removeCallbacks(autoFullscreenTask_);
			handler_.postDelayed(autoFullscreenTask_, AUTO_FULLSCREEN_TIMEOUT_MILLIS);
			wakeLockScreenBrightness_.acquire();

		}

		h239button_.setVisibility(lineHandler_.getH239Rx() ? View.VISIBLE : View.GONE);

		refreshInCallMenu(false);

		isForeground_ = true;

	}

	/**
	 * Same release steps as onPause, without touching privacy mode or the video layout.
	 */
	@Override
	protected void onStop() {
		Log.i(TAG, "onStop " + hashCode());
		super.onStop();
		isForeground_ = false;

		if (wakeLockScreenBrightness_.isHeld()) {
			wakeLockScreenBrightness_.release();
		}

		if (keypadDialog_ != null && keypadDialog_.isShowing()) {
			keypadDialog_.dismiss();
		}

		if (dpadDialog_ != null && dpadDialog_.isShowing()) {
			dpadDialog_.dismiss();
		}

		if (!isUsingOpenGL_) {
			handler_.removeCallbacks(updateVideoTimerTask_);
		}

	}

	/**
	 * Moves the local PiP under the finger only in landscape, on a connected line, and when
	 * rendering through OpenGL or a camera surface; every other case clears the drag flag. Then
	 * every event also goes to the gesture detector.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		final boolean isLocalVisible = bridge_.getLocalVideoVisible();

		if (isLocalVisible) {

			if (usePortrait_) {
				isInPIPMovement_ = false; // Just in case.
			}

			// PiP dragging is handled only when rendering through OpenGL or the camera surface
			else if (isUsingOpenGL_ || videoLayout_.isUsingCameraSurfaceToShowPiP()) {

				if (!lineHandler_.isFree()) {

					final Rect localRect = bridge_.getLocalVideoPosition();

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:

						if (localRect.contains((int) event.getX(), (int) event.getY()) && !isInPIPMovement_) {

							isInPIPMovement_ = true;
							// The offset from the touch point to the corner keeps the grab point
							// fixed: with the rect at (500,40) and a touch at (560,70), the offset
							// is (-60,-30). Moving to (600,200) then places the corner at
							// (540,170).
							pipTouchOffsetX_ = (int) (localRect.left - event.getX());
							pipTouchOffsetY_ = (int) (localRect.top - event.getY());

							// Moving to the touch point and back by the offset leaves the rect
							// where it was, so a press alone never moves the PiP.
							localRect.offsetTo((int) event.getX(), (int) event.getY());
							localRect.offset(pipTouchOffsetX_, pipTouchOffsetY_);

							videoLayout_.setLocalPosition(localRect.left, localRect.top);

						}

						break;
					case MotionEvent.ACTION_UP:

						if (isInPIPMovement_) {
							isInPIPMovement_ = false;
						}

						break;
					case MotionEvent.ACTION_MOVE:

						if (isInPIPMovement_) {
							localRect.offsetTo((int) event.getX(), (int) event.getY());
							localRect.offset(pipTouchOffsetX_, pipTouchOffsetY_);
							videoLayout_.setLocalPosition(localRect.left, localRect.top);
						}

						break;

					}
				} else {
					isInPIPMovement_ = false;
				}
			} else {
				isInPIPMovement_ = false;
			}

		} else {
			isInPIPMovement_ = false;
		}

		// A slow lift ends a drag without a fling, so the lift releases the FECC action held by
		// onScroll too.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// The null first event still works, because onFling reads only currentScrollAction_.
			onFling(null, event, 0, 0);
		}

		if (gestureDetector_.onTouchEvent(event)) {
			return true;

		} else {
			return super.onTouchEvent(event);
		}

	}

	/**
	 * The menu shows only in CONNECTED or EARLYMEDIA while not fullscreen; the flag chooses
	 * whether the change fades.
	 */
	public void refreshInCallMenu(final boolean fadeAnimation) {

		if (lineHandler_.getStatus() != LineStatus.CONNECTED && lineHandler_.getStatus() != LineStatus.EARLYMEDIA) {

			inCallMenu_.setVisible(false, fadeAnimation);
		} else {

			if (fullscreen_) {
				inCallMenu_.setVisible(false, fadeAnimation);
			} else {
				inCallMenu_.setVisible(true, fadeAnimation);
			}

		}
	}

	/**
	 * Without a listener, nothing is requested and fullscreen_ keeps its value, so taps do not
	 * toggle it.
	 */
	public synchronized void requestFullscreen(final boolean fullscreen) {

		if (listener_ != null) {
			listener_.onFullscreenRequest(fullscreen);
			fullscreen_ = fullscreen;
		}

	}

	/**
	 * Callable from any thread; the work is posted to the UI thread, where forceLayout marks the
	 * view dirty and requestLayout schedules the pass.
	 */
	public void requestRelayout() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (videoLayout_ != null) {
					videoLayout_.forceLayout();
					videoLayout_.requestLayout();
				}
			}
		});
	}

	public void switchCamera() {

		// When the camera count cannot be read (-1), it is assumed to be 1 if the main camera is
		// the back camera, and 2 otherwise.
		int numOfCams = CameraUtils.getNumberOfCameras();
		if (numOfCams == -1) {

			final CameraInfo mainCamera = CapturerVideo_Camera.getInstanceNotSynchronized().getMainCameraInfo();
			numOfCams = 2;

			if (mainCamera == CameraInfo.BACK_CAMERA) {
				numOfCams = 1;
			}
		}

		if (numOfCams <= 1) {

			Log.d(TAG, "Switch camera isn't supported, ignoring switch.");

		} else {

			final CapturerVideo_Camera capturer = CapturerVideo_Camera.getInstance();

			final boolean useBackCamera = !capturer.usingBackCamera();

			capturer.useBackCamera(useBackCamera);

			// With rotation support, the rotation poll notices the camera change through
			// lastUsingBackCamera_; without it, the capturer gets a fixed landscape layout at
			// rotation 90.
			if (!deviceSupportsRotationChange_) {
				capturer.setLayout(VideoLayout.Layout.LAYOUT_LANDSCAPE, Surface.ROTATION_90, naturalOrientation_,
						deviceSupportsRotationChange_, videoLayout_.isUsingCameraSurfaceToShowPiP(),
						bridge_.isNVidia2Impl());
			}
		}
	}

	/**
	 * Toggles whether the bridge renders the H239 stream and tells the line which medium is now
	 * active.
	 */
	public void switchRenderH239() {

		boolean h239Rendering = !bridge_.getH239Rendering();

		bridge_.setH239Rendering(h239Rendering);

		ApplicationHandler.getApplicationHandler().getLineHandler().setIsH239ActiveMedium(h239Rendering);

	}
}
