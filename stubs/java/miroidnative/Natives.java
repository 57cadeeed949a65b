/*
 * Stand-in for the native engine "miroid-native": the Java end of its JNI library. Each function
 * of stubs/native/miroid_native.c calls the static method here that carries its native method's
 * name (prefix core_, vcb_, dev_, cam_, mic_ or spk_ for its class), and the method hands the call
 * to the engine (Engine) or to its media side (Media). The four string natives do a real,
 * reversible encryption here: AES-GCM, Base64 text, with a session key drawn at random once per
 * process and a private key derived from the settings file's "privateKey".
 */
package miroidnative;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Routes each native entry point to Engine or Media by pointer, and turns an unknown pointer into
 * a no-op, or into -1 when registering a listener. Encrypted strings are Base64 of a random
 * 12-byte IV followed by the AES-GCM output, which carries a 128-bit tag. The private key is
 * derived again on every call from the first 16 bytes of the SHA-256 of "privateKey", so changing
 * that setting leaves earlier texts undecryptable. The session key lasts only for the process. A
 * failed decrypt gives an empty string from the core_ methods and null from sessionDecrypt.
 */
final class Natives {

    private Natives() {
    }

    // com.mellera.softphone.core.MelleraCoreJNI

    static long core_initialize(Object jni, Object app) {
        return Engine.create(app).ptr;
    }

    static void core_uninitialize(Object jni, long ptr) {
        Engine.destroy(ptr);
    }

    static void core_start(Object jni, long ptr) {
        Engine e = Engine.of(ptr);
        if (e != null)
            e.start();
    }

    static int core_registerListener(Object jni, long ptr, long listener) {
        Engine e = Engine.of(ptr);
        return e == null ? -1 : e.register(listener);
    }

    static void core_unregisterListener(Object jni, long ptr, long listener) {
        Engine e = Engine.of(ptr);
        if (e != null)
            e.unregister(listener);
    }

    static void core_processCommand(Object jni, long ptr, String command) {
        Engine e = Engine.of(ptr);
        if (e != null)
            e.receive(command);
    }

    static String core_privateEncryptString(String s) {
        return encrypt(privateKey(), s);
    }

    static String core_privateDecryptString(String s) {
        String plain = decrypt(privateKey(), s);
        return plain == null ? "" : plain;
    }

    static String core_sessionEncryptString(String s) {
        return encrypt(SESSION, s);
    }

    static String core_sessionDecryptString(String s) {
        String plain = decrypt(SESSION, s);
        return plain == null ? "" : plain;
    }

    // com.mellera.dylogicmmandroid.VideoComposerBridge: the composer's state, kept by Media

    static boolean vcb_isH264HwDecodingCapable(Object b, long p) { return false; }
    static void vcb_onInitGraphic(Object b, long p, int w, int h) { Media.set("graphic", w, h); }
    static void vcb_onChangeLayout(Object b, long p, int x, int y, int w, int h) { Media.set("layout", x, y, w, h); }
    static int vcb_onRender(Object b, long p, boolean force) { return Media.render(); }
    static void vcb_onRenderToBuffer(Object b, long p, int[] wh, ByteBuffer buf) { Media.renderTo(wh, buf); }
    static boolean vcb_videoHaveToUpdate(Object b, long p) { return Media.haveToUpdate(); }
    static void vcb_setLocalVideoSize(Object b, long p, int w, int h) { Media.set("localVideoSize", w, h); }
    static void vcb_setLocalVideoPosition(Object b, long p, int x, int y) { Media.set("localVideoPosition", x, y); }
    static void vcb_setLocalVideoVisible(Object b, long p, boolean v) { Media.set("localVideoVisible", v ? 1 : 0); }
    static void vcb_setRemoteImageRenderingEnabled(Object b, boolean e) { Media.set("remoteImageRendering", e ? 1 : 0); }
    static void vcb_setRemoteVideoSize(Object b, long p, int w, int h) { Media.set("remoteVideoSize", w, h); }
    static void vcb_setAreaSize(Object b, long p, int w, int h) { Media.set("areaSize", w, h); }
    static void vcb_setOrientation(Object b, long p, int o) { Media.set("orientation", o); }
    static void vcb_useCameraSurfaceToShowPiP(Object b, long p, boolean e) { Media.set("cameraSurfacePiP", e ? 1 : 0); }
    static void vcb_Sleep(Object b, int ms) { Media.sleep(ms); }
    static long vcb_getTimeMillis(Object b) { return System.currentTimeMillis(); }
    static void vcb_setInCall(Object b, long p, boolean in) { Media.set("inCall", in ? 1 : 0); }
    static void vcb_setInCallBackgroundColor(Object b, long p, int tl, int tr, int br, int bl) { Media.set("background", tl, tr, br, bl); }
    static void vcb_setLocalVideoLayout(Object b, long p, int layout) { Media.set("localVideoLayout", layout); }
    static void vcb_getLocalVideoPosition(Object b, long p, int[] ltrb) { Media.localPosition(ltrb); }
    static boolean vcb_getLocalVideoVisible(Object b, long p) { return Media.localVisible(); }
    static void vcb_getRemoteVideoPosition(Object b, long p, int[] ltrb) { Media.remotePosition(ltrb); }
    static boolean vcb_getRemoteVideoVisible(Object b, long p) { return Media.remoteVisible(); }
    static boolean vcb_isNVidia2Impl(Object b) { return false; }
    static boolean vcb_isFastOpenGL(Object b, long p) { return false; }

    // com.mellera.dylogicmmandroid.DeviceHandlerAndroid

    static boolean dev_hasHardwareAEC() { return false; }
    static boolean dev_isAECSupported() { return true; }
    static void dev_notifyListeners_deviceChanged(Object handler, long p, int type) { Media.deviceChanged(p, type); }

    // the capturers and the renderer

    static int cam_onNextFrameBuffer(Object cam, long p, byte[] frame, int len, int w, int h,
                                     boolean mirror, boolean flip, boolean rotate) {
        return Media.videoFrame(frame, len, w, h);
    }

    static void mic_onNextBuffer(Object mic, long p, ByteBuffer buf, int len) {
        Media.audioCaptured(buf, len);
    }

    static int spk_onNextRenderedBuffer(Object spk, long p, byte[] dst, int max) {
        return Media.audioToPlay(dst, max);
    }

    // the string encryption

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final SecretKeySpec SESSION = new SecretKeySpec(random(16), "AES");

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static SecretKeySpec privateKey() {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                    Engine.settings().optString("privateKey").getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String sessionEncrypt(String s) {
        return encrypt(SESSION, s);
    }

    /** The plain text, or null when s is not a text this key encrypted. */
    static String sessionDecrypt(String s) {
        return decrypt(SESSION, s);
    }

    private static String encrypt(SecretKeySpec key, String s) {
        try {
            byte[] iv = random(12);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = c.doFinal((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, 12 + sealed.length);
            System.arraycopy(sealed, 0, out, 12, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decrypt(SecretKeySpec key, String s) {
        try {
            byte[] in = Base64.getDecoder().decode(s);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, 12));
            return new String(c.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
