/*
 * Stand-in for the native engine "miroid-native": its media side, plain (no codec).
 * At start the engine creates DeviceHandlerAndroid, the video capturer (CapturerVideo_Camera) and
 * gives VideoComposerBridge its native side; for a connected call it starts the audio capturer
 * (CapturerAudio_AudioRecord), the audio renderer (RendererAudio_AudioTrack) and asks the camera to
 * run, and stops them when the call ends or is held. What they deliver reaches the natives here:
 * video frames and captured audio are counted and dropped, the renderer gets silence, the
 * composer renders the far end's picture of one colour (FarEnd.picture) or none. The
 * composer's natives keep what Java sets and answer the getters from it. Protected members of the
 * app's media classes are reached by reflection, as a native engine reaches them through JNI.
 */
package miroidnative;

import android.content.Context;
import android.util.Log;

import com.mellera.dylogicmmandroid.CameraFlasherAndroid;
import com.mellera.dylogicmmandroid.CapturerAudio_AudioRecord;
import com.mellera.dylogicmmandroid.CapturerVideo_Camera;
import com.mellera.dylogicmmandroid.DeviceHandlerAndroid;
import com.mellera.dylogicmmandroid.RendererAudio_AudioTrack;
import com.mellera.dylogicmmandroid.VideoComposerBridge;

import java.lang.reflect.AccessibleObject;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class Media {

    private static Engine engine;
    private static DeviceHandlerAndroid devices;
    private static CapturerAudio_AudioRecord mic;
    private static RendererAudio_AudioTrack speaker;
    private static CameraFlasherAndroid flasher;
    private static int sampleRate;
    private static boolean inCall;
    private static final Map<String, int[]> composer = new ConcurrentHashMap<>();
    private static final Map<String, Long> counts = new ConcurrentHashMap<>();

    private Media() {
    }

    // ---- driven by the engine

    static synchronized void engineStarted(Engine e) {
        call(false);
        engine = e;
        // a new engine (a new process) starts from nothing
        composer.clear();
        counts.clear();
        String camera = Engine.copy(e.data.optJSONObject("media")).optString("camera", "Front Camera");
        try {
            VideoComposerBridge.getInstance().initNativeSide(e.ptr);
            make(CapturerVideo_Camera.class.getDeclaredConstructor(long.class, String.class), e.ptr, camera);
            devices = new DeviceHandlerAndroid(e.ptr);
        } catch (Exception x) {
            e.failed(x);
            Log.e(Engine.TAG, "media objects not created", x);
        }
    }

    static synchronized void engineStopped(Engine e) {
        if (engine != e)
            return;
        call(false);
        flash(false, false);
        if (devices != null) {
            devices.invalidateNativePtr();
            try {
                ((Context) e.app).unregisterReceiver(devices);
            } catch (RuntimeException ignored) {
                // not registered any more
            }
        }
        VideoComposerBridge.getInstance().releaseNativeSide();
        CapturerVideo_Camera cam = CapturerVideo_Camera.getInstance();
        if (cam != null) {
            invoke(cam, "requestNativeStop");
            invoke(cam, "detachNativeInstance");
        }
        devices = null;
        engine = null;
    }

    /** The audio capturer and renderer run (a call is connected and not held) or stop. */
    static synchronized void call(boolean on) {
        if (inCall == on || on && engine == null)
            return;
        inCall = on;
        if (on) {
            sampleRate = Engine.copy(engine.data.optJSONObject("media")).optInt("sampleRate", 0);
            if (sampleRate <= 0)
                sampleRate = Math.max(8000, CapturerAudio_AudioRecord.getSupportedSampleRate());
            mic = new CapturerAudio_AudioRecord(engine.ptr, sampleRate);
            speaker = new RendererAudio_AudioTrack(engine.ptr, sampleRate);
            mic.start();
            speaker.start();
        } else {
            if (mic != null)
                mic.stop();
            if (speaker != null)
                speaker.stop();
        }
    }

    /** The engine asks the camera to run (the call's video is sent) or to stop. */
    static synchronized void camera(boolean on) {
        CapturerVideo_Camera cam = CapturerVideo_Camera.getInstance();
        if (engine == null || cam == null)
            return;
        if (on) {
            JSONObject m = Engine.copy(engine.data.optJSONObject("media"));
            cam.setFormat(m.optInt("width", 640), m.optInt("height", 480), m.optDouble("fps", 15));
        }
        invoke(cam, on ? "requestNativeStart" : "requestNativeStop");
    }

    /** "Flasher Notification" playback: the camera flash blinks while it rings. */
    static synchronized void flash(boolean on, boolean loop) {
        if (on && flasher == null) {
            flasher = new CameraFlasherAndroid();
            flasher.start(new long[] {500, 500}, loop);
        } else if (!on && flasher != null) {
            flasher.stop();
            flasher = null;
        }
    }

    // ---- called through the natives

    static void set(String key, int... values) {
        composer.put(key, values);
    }

    private static int get(String key, int i, int fallback) {
        int[] v = composer.get(key);
        return v == null || v.length <= i ? fallback : v[i];
    }

    /** The picture-in-picture: a quarter of the area's width, the camera's aspect, in the layout's corner or where it was put. */
    static void localPosition(int[] ltrb) {
        int areaW = get("areaSize", 0, 0), areaH = get("areaSize", 1, 0);
        int w = areaW / 4, h = get("localVideoSize", 0, 0) > 0 ? w * get("localVideoSize", 1, 0) / get("localVideoSize", 0, 1) : areaH / 4;
        int layout = get("localVideoLayout", 0, 1), margin = areaW / 40;
        int x = layout == 0 || layout == 2 ? margin : areaW - w - margin;
        int y = layout == 2 || layout == 3 ? margin : areaH - h - margin;
        if (composer.containsKey("localVideoPosition") && layout == 4) {
            x = Math.max(0, Math.min(areaW - w, get("localVideoPosition", 0, 0)));
            y = Math.max(0, Math.min(areaH - h, get("localVideoPosition", 1, 0)));
        }
        fill(ltrb, x, y, x + w, y + h);
    }

    static boolean localVisible() {
        return get("localVideoVisible", 0, 1) == 1 && get("localVideoLayout", 0, 1) != 5 && get("inCall", 0, 0) == 1;
    }

    /** The remote picture fills the area. */
    static void remotePosition(int[] ltrb) {
        fill(ltrb, 0, 0, get("areaSize", 0, 0), get("areaSize", 1, 0));
    }

    static boolean remoteVisible() {
        return get("inCall", 0, 0) == 1 && get("remoteImageRendering", 0, 1) == 1;
    }

    private static void fill(int[] ltrb, int... v) {
        System.arraycopy(v, 0, ltrb, 0, Math.min(ltrb.length, v.length));
    }

    static int render() {
        count("renders", 1);
        return 1;
    }

    /**
     * The far end's picture (FarEnd.picture), if any and if it fits: a native renderer writes it
     * from the buffer's start as an ARGB_8888 bitmap lies in memory (R, G, B, A) and leaves the
     * buffer's position alone.
     */
    static void renderTo(int[] wh, ByteBuffer buf) {
        count("renders", 1);
        int w = get("picture", 0, 0), h = get("picture", 1, 0), argb = get("picture", 2, 0);
        boolean fits = w <= wh[0] && h <= wh[1];
        wh[0] = fits ? w : 0;
        wh[1] = fits ? h : 0;
        for (int i = 0; i < wh[0] * wh[1]; i++)
            buf.putInt(i * 4, Integer.rotateLeft(argb, 8));
    }

    static boolean haveToUpdate() {
        return false;
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(Math.max(0, ms));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static int videoFrame(byte[] frame, int len, int w, int h) {
        count("videoFrames", 1);
        set("lastVideoFrame", w, h, len);
        return 0;
    }

    /**
     * Captured PCM, dropped. A native reader leaves the direct buffer's position alone; the buffer
     * is rewound for Java, and the call takes the time the samples last, as a device's read does.
     */
    static void audioCaptured(ByteBuffer buf, int len) {
        count("audioBytesCaptured", len);
        buf.rewind();
        sleep(len * 1000 / (2 * Math.max(8000, sampleRate)));
    }

    /** Silence for the renderer. */
    static int audioToPlay(byte[] dst, int max) {
        Arrays.fill(dst, 0, Math.min(max, dst.length), (byte) 0);
        count("audioBytesRendered", max);
        return max;
    }

    /** A network change seen by DeviceHandlerAndroid: a registered endpoint registers again. */
    static void deviceChanged(long ptr, int type) {
        count("deviceChanges", 1);
        Engine e = Engine.of(ptr);
        if (e != null && type == DeviceHandlerAndroid.CHANGED_TYPE_NETWORK)
            e.post(() -> {
                if (e.registered)
                    e.register();
            });
    }

    private static void count(String key, long n) {
        counts.merge(key, n, Long::sum);
    }

    // ---- reflection on the app's media classes

    private static Object make(java.lang.reflect.Constructor<?> c, Object... args) throws Exception {
        open(c);
        return c.newInstance(args);
    }

    private static void invoke(Object target, String method) {
        try {
            java.lang.reflect.Method m = target.getClass().getDeclaredMethod(method);
            open(m);
            m.invoke(target);
        } catch (Exception e) {
            throw new IllegalStateException(method, e);
        }
    }

    private static void open(AccessibleObject o) {
        o.setAccessible(true);
    }

    // ---- for tests

    /** What the media side holds: the composer's values, the counters, whether call media run. */
    public static JSONObject state() {
        JSONObject s = Engine.o("callMedia", inCall, "flashing", flasher != null);
        for (Map.Entry<String, int[]> c : composer.entrySet())
            Engine.put(s, c.getKey(), Arrays.toString(c.getValue()));
        for (Map.Entry<String, Long> c : counts.entrySet())
            Engine.put(s, c.getKey(), c.getValue());
        return s;
    }
}
