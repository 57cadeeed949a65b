/*
 * Drives a whole in-call session under Robolectric, acting as a user and checking both the
 * engine's side and the app's own state. call() boots the app through host.Start, logs in, waits
 * for registration, places a call from the search tab and keeps the VideoActivity that the View
 * tab hosts. Most tests then click the in-call menu's image buttons, tap, drag, press keys or send
 * broadcasts. They check the commands and states recorded by Engine and FarEnd, and the app's
 * objects such as LineHandler, VideoComposerBridge and the capturers. Each action is followed by
 * Start.settle or Start.advance, so that what the main looper and the app's threads do in answer
 * has run before the asserts.
 */
package com.mellera.softphone.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.mellera.android.utils.CameraUtils;
import com.mellera.android.utils.NetUtils;
import com.mellera.dylogicmmandroid.CapturerAudio_AudioRecord;
import com.mellera.dylogicmmandroid.CapturerVideo_Camera;
import com.mellera.dylogicmmandroid.DeviceHandlerAndroid;
import com.mellera.dylogicmmandroid.RendererAudio_AudioTrack;
import com.mellera.dylogicmmandroid.VideoComposerBridge;
import com.mellera.miroid.EndpointHandler;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;
import com.mellera.miroid.ui.MainActivity;

import host.Start;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import miroidnative.Engine;
import miroidnative.FarEnd;
import miroidnative.Media;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class InCallTest {

    /**
     * Set by call() or by Start.boot; each boot is a new process, so nothing carries over from an
     * earlier test.
     */
    private MiroidApplication app;
    /**
     * Hosts the tabs; the View tab's activity runs inside it through its LocalActivityManager.
     */
    private MainActivity main;
    /**
     * Only set by call(); tests that never place a call leave it null.
     */
    private VideoActivity video;

    /** Logs in as alice on a device with a back and a front camera and calls bob; the View tab shows the call. */
    private void call() {
        // Both cameras must be known before boot: the capturer starts on the front one, and the
        // switch tests need a back one to move to.
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // boot() clears the statics an earlier boot left, so app, main and video are looked up
        // anew after it.
        app = Start.boot();
        // From here the app's threads sleep in real time; otherwise a thread sleeping in a loop
        // runs the looper clock away and the in-call timers, such as the fullscreen delay, fire at
        // the first settle.
        Start.realTime();
        Start.login("alice", "alice123");
        // until() settles again and again and fails after 15 seconds of wall time; registration is
        // answered asynchronously by the engine.
        Start.until(() -> app.getEndpointHandler().getRegisterStatus() == EndpointHandler.EndpointStatus.REGISTERED, "registration");
        main = app.getMainActivity();
        ((EditText) main.findViewById(R.id.editText_tab_search)).setText("bob");
        // The search button places the call; the View tab's activity appears only once the call is
        // set up, hence the wait that follows.
        Start.click(main.findViewById(R.id.button_tab_search));
        Start.until(() -> main.getLocalActivityManager().getActivity(MainActivity.TABID_VIEW) != null, "the View tab");
        video = (VideoActivity) main.getLocalActivityManager().getActivity(MainActivity.TABID_VIEW);
        // One step of Start.advance, which moves the clock in 100 ms steps and settles after each.
        Start.advance(100); // the screen draws its frames
        assertEquals("CONNECTED", FarEnd.line().optString("state"));
    }

    /** The in-call view (menu button, H.239 button) showing that drawable. */
    private ImageView button(int drawable) {
        // The whole in-call window flattened depth-first; the first ImageView whose drawable came
        // from the given resource is returned, whether or not it is visible.
        List<View> all = new ArrayList<>();
        views(video.getWindow().getDecorView(), all);
        for (View v : all)
            if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                    && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable)
                return (ImageView) v;
        // A missing drawable fails at once, naming the resource id, instead of a later null
        // pointer.
        throw new AssertionError("no button with drawable " + drawable);
    }

    /**
     * Pre-order walk: a group is added before its children, recursing through every nested
     * ViewGroup.
     */
    private static void views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                views(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Two drawables can share a place in the menu (mic on/off, pip on/off); only the view's own
     * VISIBLE flag is checked, not its ancestors'.
     */
    private boolean shown(int drawable) {
        return button(drawable).getVisibility() == View.VISIBLE;
    }

    /**
     * Fetched on each use instead of kept, since the ApplicationHandler instance is cleared at
     * every boot.
     */
    private LineHandler line() {
        return ApplicationHandler.getApplicationHandler().getLineHandler();
    }

    /**
     * Down time and event time are the same moment, so a DOWN and an UP sent this way form a press
     * with no duration at one point.
     */
    private void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The engine tells of a media channel opening or closing (DATA_TX: far-end camera control). */
    private void media(String type) {
        FarEnd.event("callNotification", new JSONObject(Map.of("lineNum", 0, "type", type)));
        Start.settle();
    }

    /** A tap on the picture. */
    private static void tap(VideoActivity video, float x, float y) {
        tap(video, x, y, SystemClock.uptimeMillis());
    }

    /** A tap put down at time t: the app's sleeping threads may move the clock between taps. */
    private static void tap(VideoActivity video, float x, float y, long t) {
        // The UP comes 10 ms after the DOWN at the same point, so the screen sees a short tap, not
        // a drag.
        video.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        video.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the picture when the screen is not as wanted: the delay may have made it fullscreen already. */
    public static void fullscreen(VideoActivity video, boolean on) {
        // A tap toggles fullscreen, so it is sent only when the state differs; 500 ms is what
        // fullscreenOnTapAndAfterTheDelay shows one toggle needs.
        if (video.isFullscreen() != on) {
            tap(video, 50, 50);
            Start.advance(500);
        }
        assertEquals(on, video.isFullscreen());
    }

    private void key(int code) {
        // Down and up both go through dispatchKeyEvent as a hardware key would; settling lets the
        // digit or direction reach the engine.
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Start.settle();
    }

    @Test
    public void hangUpFromTheMenu() {
        call();
        Start.click(button(R.drawable.incall_drop));
        // Exactly one dropCall: the click must not send it twice.
        assertEquals(1, Engine.commands("dropCall").size());
        assertEquals("FREE", FarEnd.line().optString("state"));
        assertTrue(line().isFree());
        // The menu hides after a delay, so time is advanced before isShown is checked.
        Start.advance(300);
        assertFalse("the menu goes", button(R.drawable.incall_drop).isShown());
    }

    @Test
    public void muteAndUnmute() {
        call();
        // After each click the other drawable of the pair is the visible one, so the next click
        // uses it.
        Start.click(button(R.drawable.incall_mic_on));
        assertTrue(Engine.lastParams("setMicMuted").optBoolean("micMuted"));
        assertTrue(line().isMicMuted());
        assertTrue(shown(R.drawable.incall_mic_off));
        assertFalse(shown(R.drawable.incall_mic_on));
        Start.click(button(R.drawable.incall_mic_off));
        // Mute is checked on the last command's parameters and unmute on the far end's line state:
        // both must agree.
        assertFalse(FarEnd.line().optBoolean("micMuted"));
        assertFalse(line().isMicMuted());
        assertTrue(shown(R.drawable.incall_mic_on));
    }

    @Test
    public void cameraPrivacyByHandAndWhenLeavingTheView() {
        call();
        Start.click(button(R.drawable.incall_videoout_on));
        assertTrue(Engine.lastParams("setCameraPrivacyMode").optBoolean("privacyMode"));
        assertTrue(line().isPrivacyModeOn());
        // The layout's own preview view, read by reflection; privacy removes it from the layout
        // (GONE), not just blanks it.
        View pip = ReflectionHelpers.getField(VideoLayout.getLastInstance(), "localVideo_");
        assertEquals(View.GONE, pip.getVisibility());
        Start.click(button(R.drawable.incall_videoout_off));
        assertFalse(FarEnd.line().optBoolean("privacyMode"));
        assertEquals(View.VISIBLE, pip.getVisibility());
        // Leaving the View tab turns privacy on by itself, and coming back turns it off again,
        // without the button.
        main.getTabHost().setCurrentTabByTag(MainActivity.TABID_CONTACTS);
        Start.settle();
        assertTrue(FarEnd.line().optBoolean("privacyMode"));
        main.getTabHost().setCurrentTabByTag(MainActivity.TABID_VIEW);
        Start.settle();
        assertFalse(FarEnd.line().optBoolean("privacyMode"));
    }

    @Test
    public void dtmfFromKeypadAndKeys() {
        call();
        Start.click(button(R.drawable.incall_keypad));
        View five = null;
        List<View> all = new ArrayList<>();
        // The keypad is a dialog; the digit is found by the text of its KeypadButton, the last
        // match wins.
        views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), all);
        for (View v : all)
            if (v instanceof KeypadButton && ((KeypadButton) v).getText().toString().equals("5"))
                five = v;
        Start.click(five);
        // With the dialog gone the next digits come as key events to the activity; the far end
        // records all three in order.
        ShadowDialog.getLatestDialog().dismiss();
        key(KeyEvent.KEYCODE_7);
        key(KeyEvent.KEYCODE_POUND);
        assertEquals("57#", FarEnd.dtmf());
    }

    @Test
    public void farEndCameraControl() {
        call();
        // The menu is only checked while it shows, that is outside fullscreen.
        fullscreen(video, false);
        assertTrue(button(R.drawable.incall_fecc).isEnabled());
        // DATA_TX_END closes the camera-control channel and disables the button; DATA_TX opens it
        // again before the click.
        media("DATA_TX_END");
        fullscreen(video, false); // the menu follows the line when it shows
        assertFalse(button(R.drawable.incall_fecc).isEnabled());
        media("DATA_TX");
        Start.click(button(R.drawable.incall_fecc));
        List<View> all = new ArrayList<>();
        views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), all);
        // Only the zoom-in pad button gets a press and release, giving the first two entries of
        // the expected list.
        for (View v : all)
            if (v instanceof DpadButton && shadowOf(((DpadButton) v).getDrawable()).getCreatedFromResId() == R.drawable.incall_dpad_zoom_in) {
                touch(v, MotionEvent.ACTION_DOWN, 5, 5);
                touch(v, MotionEvent.ACTION_UP, 5, 5);
            }
        ShadowDialog.getLatestDialog().dismiss();
        Start.settle();
        // A D-pad key on the activity also steers the far-end camera: LEFT pressed and released.
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        long t = SystemClock.uptimeMillis();
        // A quick drag from x 50 to 250 in 20 ms reads as RIGHT, the last pair of the expected
        // list.
        video.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        video.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 100, 0));
        video.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 250, 100, 0));
        Start.settle();
        assertEquals("[ZOOMIN pressed, ZOOMIN released, LEFT pressed, LEFT released, RIGHT pressed, RIGHT released]", FarEnd.fecc().toString());
    }

    @Test
    public void slowDragReleasesTheFarEndCamera() {
        call();
        long t = SystemClock.uptimeMillis();
        // The finger rests at x 150 for about a second before lifting; the camera still gets one
        // RIGHT press and its release, not a second press.
        video.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        video.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 100, 0));
        video.onTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 150, 100, 0));
        video.onTouchEvent(MotionEvent.obtain(t, t + 1010, MotionEvent.ACTION_UP, 150, 100, 0));
        Start.settle();
        assertEquals("[RIGHT pressed, RIGHT released]", FarEnd.fecc().toString());
    }

    @Test
    public void switchCameraByButtonAndTripleTap() {
        call();
        // Front camera in use at first, as call() set up both cameras.
        assertTrue(shown(R.drawable.incall_camera_switch));
        assertFalse(CapturerVideo_Camera.getInstance().usingBackCamera());
        Start.click(button(R.drawable.incall_camera_switch));
        assertTrue(CapturerVideo_Camera.getInstance().usingBackCamera());
        // Three taps 50 ms apart on the centre of the picture-in-picture switch back to the front
        // camera; each tap gets its own down time so that moves of the clock by the app's threads
        // do not merge or split them.
        Rect pip = VideoComposerBridge.getInstance().getLocalVideoPosition();
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++)
            tap(video, pip.centerX(), pip.centerY(), t + 50 * i);
        // Lets the tap series time out so the switch has happened before the check.
        Start.advance(300);
        assertFalse(CapturerVideo_Camera.getInstance().usingBackCamera());
    }

    @Test
    public void slowTapsOnThePictureThenADoubleTapKeepTheCamera() {
        call();
        Rect pip = VideoComposerBridge.getInstance().getLocalVideoPosition();
        // A single tap, then after a second two quick taps: the pause keeps the first out of the
        // series, so the two taps alone do not switch the camera.
        tap(video, pip.centerX(), pip.centerY());
        Start.advance(1000);
        pip = VideoComposerBridge.getInstance().getLocalVideoPosition(); // the tap changed the screen
        tap(video, pip.centerX(), pip.centerY());
        tap(video, pip.centerX(), pip.centerY());
        Start.advance(300);
        assertFalse(CapturerVideo_Camera.getInstance().usingBackCamera());
    }

    @Test
    public void pictureInPictureOnAndOff() {
        call();
        // The preview leaves the composed picture, and the button changes to its off drawable.
        Start.click(button(R.drawable.incall_pip_on));
        assertFalse(VideoComposerBridge.getInstance().getLocalVideoVisible());
        assertTrue(shown(R.drawable.incall_pip_off));
        Start.click(button(R.drawable.incall_pip_off));
        assertTrue(VideoComposerBridge.getInstance().getLocalVideoVisible());
    }

    @Test
    public void contentButtonFollowsH239() {
        call();
        // Found while GONE, as button() ignores visibility.
        ImageView h239 = button(R.drawable.incall_switch_h239);
        assertEquals(View.GONE, h239.getVisibility());
        // Content from the far end makes the button VISIBLE and starts rendering without a click.
        FarEnd.content(true);
        Start.settle();
        assertEquals(View.VISIBLE, h239.getVisibility());
        // the content shows at once; the button hides it and shows it again
        assertTrue(VideoComposerBridge.getInstance().getH239Rendering());
        // Each click flips rendering and sends showH239Stream with the new value to the engine.
        Start.click(h239);
        assertFalse(Engine.lastParams("showH239Stream").optBoolean("show"));
        assertFalse(VideoComposerBridge.getInstance().getH239Rendering());
        Start.click(h239);
        assertTrue(Engine.lastParams("showH239Stream").optBoolean("show"));
        assertTrue(VideoComposerBridge.getInstance().getH239Rendering());
        FarEnd.content(false);
        Start.settle();
        assertEquals(View.GONE, h239.getVisibility());
    }

    @Test
    public void fullscreenOnTapAndAfterTheDelay() {
        call();
        // The tab bar and action bar hide with fullscreen and come back with the menu.
        View tabs = main.getTabHost().getTabWidget();
        fullscreen(video, false);
        tap(video, 50, 50);
        Start.advance(500);
        assertTrue(video.isFullscreen());
        assertFalse(main.getActionBar().isShowing());
        assertEquals(View.GONE, tabs.getVisibility());
        tap(video, 50, 50);
        Start.advance(500);
        assertFalse(video.isFullscreen());
        assertTrue(main.getActionBar().isShowing());
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // With the menu showing and no input for 5 s, the screen goes fullscreen on its own.
        Start.advance(5000);
        assertTrue(video.isFullscreen());
    }

    @Test
    public void videoFormatAndAudioRouting() {
        call();
        fullscreen(video, true); // the picture keeps its size from now on
        media("VIDEO_RX");
        JSONObject format = Engine.lastParams("requestVideoFormat");
        View area = VideoLayout.getLastInstance();
        // The request is the video area's full width and half its height; for an area 480 by 800
        // it asks 480 by 400.
        assertEquals(area.getWidth(), format.optInt("requestedWidth"));
        assertEquals(area.getHeight() / 2, format.optInt("requestedHeight"));
        AudioManager audio = app.getSystemService(AudioManager.class);
        assertTrue(audio.isSpeakerphoneOn());
        // A wired headset plugged in (state 1) takes the audio off the loudspeaker.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Start.settle();
        assertFalse(audio.isSpeakerphoneOn());
        // An SCO connected broadcast marks Bluetooth as connected in the app's handler.
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        Start.settle();
        assertTrue(ApplicationHandler.getApplicationHandler().getBluetoothHandler().isBluetoothConnected());
    }

    @Test
    public void bluetoothHeadsetTakesTheCallAudioFromTheLoudspeaker() {
        // A bonded hands-free device, an enabled adapter and SCO available off call, all set
        // before call(), so the app routes the call's audio to Bluetooth when the call starts.
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(headset).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(headset));
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        call();
        assertTrue(audio.isBluetoothScoOn());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void remotePictureShowsEachFrame() {
        call();
        // The layout's remote view, read by reflection; it keeps the last frame in bitmap_.
        RemoteView remote = ReflectionHelpers.getField(VideoLayout.getLastInstance(), "remoteVideo_");
        Canvas screen = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // Three colors in turn: each frame must replace the one before, not stay on the first.
        for (int color : new int[] {Color.GREEN, Color.MAGENTA, Color.DKGRAY}) {
            FarEnd.picture(640, 480, color);
            Start.settle();
            remote.draw(screen);
            Bitmap frame = ReflectionHelpers.getField(remote, "bitmap_");
            // (320, 240) is the centre of the 640x480 frame.
            assertEquals(color, frame.getPixel(320, 240));
        }
    }

    @Test
    public void outputSurfaceTeardownAfterTheLayoutIsGone() {
        call();
        // The static surface teardown runs before the layout's onDestroy; afterwards no last
        // instance is left.
        VideoLayout.destroyNVidiaOutSurfaceStatic();
        VideoLayout.getLastInstance().onDestroy();
        Start.settle();
        assertNull(VideoLayout.getLastInstance());
    }

    @Test
    public void callStartsAndEndsTheMedia() throws Exception {
        call();
        CapturerVideo_Camera camera = CapturerVideo_Camera.getInstance();
        // While the call runs, camera preview, audio capture and the speaker's AudioTrack are all
        // live.
        assertEquals(CapturerVideo_Camera.CameraStatus.STATUS_RUNNING, camera.getCameraStatus());
        assertTrue(shadowOf(camera.getCamera()).isPreviewing());
        assertTrue(CapturerAudio_AudioRecord.getInstance().isRunning());
        Object speaker = ReflectionHelpers.getStaticField(Media.class, "speaker");
        AudioTrack track = ReflectionHelpers.getField(speaker, "audioTrack_");
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        // the device's camera and audio output deliver, as their drivers would
        Camera.Size size = camera.getCamera().getParameters().getPreviewSize();
        // A buffer of width*height*3/2 bytes, one 12-bit-per-pixel frame; for a 320x240 preview
        // that is 115200.
        shadowOf(camera.getCamera()).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        ((RendererAudio_AudioTrack) speaker).onPeriodicNotification(track);
        // Audio capture is counted from the app's own thread, so it is waited for.
        Start.until(() -> Media.state().optLong("audioBytesCaptured") > 0, "captured audio");
        JSONObject media = Media.state();
        // Exactly one video frame: the single buffer given above.
        assertEquals(1, media.optLong("videoFrames"));
        assertTrue(media.optLong("audioBytesRendered") > 0);
        // After the far end hangs up, the camera rests, capture stops, the speaker lets go of its
        // track and call media is off.
        FarEnd.hangUp();
        Start.settle();
        assertEquals(CapturerVideo_Camera.CameraStatus.STATUS_REST, camera.getCameraStatus());
        assertFalse(CapturerAudio_AudioRecord.getInstance().isRunning());
        assertNull(ReflectionHelpers.getField(speaker, "audioTrack_"));
        assertFalse(Media.state().optBoolean("callMedia"));
    }

    @Test
    public void draggedPictureInPictureIsRememberedAtTheEnd() throws Exception {
        // Landscape qualifiers are set before boot, so the activities start in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        call();
        // Remember Last makes the end of the call save the picture-in-picture position in the core
        // settings.
        FarEnd.coreSettings(new JSONObject().put("inCallLayoutConfiguration", "Remember Last"));
        Start.settle();
        Rect pip = VideoComposerBridge.getInstance().getLocalVideoPosition();
        long t = SystemClock.uptimeMillis();
        video.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pip.centerX(), pip.centerY(), 0));
        Thread.sleep(20);
        video.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, pip.centerX() - 100, pip.centerY() - 50, 0));
        video.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, pip.centerX() - 100, pip.centerY() - 50, 0));
        Start.settle();
        FarEnd.hangUp();
        Start.settle();
        JSONObject core = Engine.coreSettings();
        // The saved position is the old corner moved by the drag's offset, stored as text: left
        // 500 becomes "400", top 300 becomes "250".
        assertEquals(String.valueOf(pip.left - 100), core.optString("pipPositionLeft"));
        assertEquals(String.valueOf(pip.top - 50), core.optString("pipPositionTop"));
    }

    @Test
    public void connectivityChangeReachesTheEngine() {
        app = Start.boot();
        Start.login("alice", "alice123");
        Start.until(() -> app.getEndpointHandler().getRegisterStatus() == EndpointHandler.EndpointStatus.REGISTERED, "registration");
        // Drops the registration traffic, so only the events caused by the broadcast below are
        // seen.
        Engine.clearLog();
        NetworkInfo wifi = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // Re-sends the current Wi-Fi network as a change: the engine counts one device change and
        // the endpoint starts registering again.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        Start.settle();
        assertEquals(1, Media.state().optLong("deviceChanges"));
        assertEquals("STATUS_REGISTERING", Engine.events("endpointNotification").get(0).optString("type"));
    }

    @Test
    public void wifiInterfaceIsFoundByTheWifiAddress() throws Exception {
        app = Start.boot();
        // The loopback address given as the Wi-Fi address; NetUtils must return the interface the
        // JVM reports for it.
        InetAddress address = InetAddress.getByName("127.0.0.1");
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(address);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        assertEquals(NetworkInterface.getByInetAddress(address), NetUtils.getWifiInterface());
    }

    /** A platform whose camera class lacks the buffer methods: each call reports false. */
    @Test
    public void callbackBufferCallsFailWithoutTheMethods() {
        // Object has no buffer methods and the cached methods are cleared, so both calls report
        // false.
        ReflectionHelpers.setStaticField(CameraUtils.class, "cameraClass_", Object.class);
        ReflectionHelpers.setStaticField(CameraUtils.class, "addCallbackBufferMethod_", null);
        ReflectionHelpers.setStaticField(CameraUtils.class, "setPreviewCallbackWithBuffer_", null);
        try {
            assertFalse(CameraUtils.invokeAddCallbackBuffer(null, new byte[16], "test"));
            assertFalse(CameraUtils.invokeSetPreviewCallbackWithBuffer(null, null, "test"));
        } finally {
            // Reset so later tests in the same JVM look the camera class up again.
            ReflectionHelpers.setStaticField(CameraUtils.class, "cameraClass_", null);
        }
    }

    @Test
    public void cameraPreviewFollowsTheCameraInUseAndItsSize() {
        call();
        CapturerVideo_Camera camera = CapturerVideo_Camera.getInstance();
        // The back camera is registered anew with orientation 90 before the switch, so the
        // preview's display orientation follows it.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, back);
        Start.click(button(R.drawable.incall_camera_switch));
        assertTrue(camera.usingBackCamera());
        assertEquals(90, shadowOf(camera.getCamera()).getDisplayOrientation());
        // With the screen rotated by 90 the preview turns to 0: 90 for the camera less 90 for the
        // screen.
        VideoLayout.getLastInstance().changeLayout(VideoLayout.Layout.LAYOUT_LANDSCAPE, Surface.ROTATION_90, Configuration.ORIENTATION_PORTRAIT, true);
        assertEquals(0, shadowOf(camera.getCamera()).getDisplayOrientation());
        // every supported size (320x240, 640x480) is larger than the format: the smallest one is taken
        camera.setFormat(176, 144, 15);
        Camera.Size size = camera.getCamera().getParameters().getPreviewSize();
        assertEquals("320x240", size.width + "x" + size.height);
    }

    @Test
    public void bitmapToI420() {
        // row 0: red, white, blue, white; row 1: black
        int[] argb = {0xffff0000, 0xffffffff, 0xff0000ff, 0xffffffff, 0xff000000, 0xff000000, 0xff000000, 0xff000000};
        // A 4x2 bitmap gives 8 Y bytes, then one U and one V for each 2x2 block: 8 + 2 + 2 = 12
        // bytes.
        Bitmap bmp = Bitmap.createBitmap(argb, 4, 2, Bitmap.Config.ARGB_8888);
        byte[] yuv = VideoComposerBridge.getInstance().getYUVBufferFromBitmap(bmp).array();
        byte[] expected = {82, (byte) 235, 41, (byte) 235, 16, 16, 16, 16, // Y
                90, (byte) 240, // U of the even columns of row 0
                (byte) 240, 110}; // V
        assertArrayEquals(expected, yuv);
    }

    @Test
    public void invalidatedDeviceHandlerNoLongerReceivesBroadcasts() {
        app = Start.boot();
        // Native pointer 0; constructing it registers it as a receiver of connectivity changes.
        DeviceHandlerAndroid handler = new DeviceHandlerAndroid(0);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        assertTrue(shadowOf(app).getReceiversForIntent(change).contains(handler));
        // Invalidating unregisters it, so later broadcasts do not reach it.
        handler.invalidateNativePtr();
        assertFalse(shadowOf(app).getReceiversForIntent(change).contains(handler));
    }
}
