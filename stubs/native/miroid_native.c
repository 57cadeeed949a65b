/*
 * Stand-in for the native engine "miroid-native" (libmiroid-native.so). It holds no engine: every
 * native method of MelleraCoreJNI, VideoComposerBridge, DeviceHandlerAndroid, CapturerVideo_Camera,
 * CapturerAudio_AudioRecord and RendererAudio_AudioTrack hands its call to the static method of
 * the same role in the Java stand-in, miroidnative.Natives (stubs/java), found through the class
 * loader of the calling class. Instance methods pass their object first; static ones pass only
 * their arguments. The one addition: native_initialize calls back onInitializedNative with the
 * handle the Java engine returns.
 */
#include <jni.h>
#include <stdarg.h>
#include <string.h>

#define O "Ljava/lang/Object;"
#define S "Ljava/lang/String;"

/* Calls miroidnative.Natives.<name><sig> with the arguments that follow; the kind of call comes
 * from the return type in sig. A Java exception stays pending and reaches the caller. */
static jvalue fwd(JNIEnv *env, const char *name, const char *sig, ...)
{
    jvalue r;
    va_list ap;
    jclass c = (*env)->FindClass(env, "miroidnative/Natives");
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL;
    memset(&r, 0, sizeof r);
    if (m == NULL)
        return r;
    va_start(ap, sig);
    switch (strchr(sig, ')')[1]) {
    case 'V': (*env)->CallStaticVoidMethodV(env, c, m, ap); break;
    case 'Z': r.z = (*env)->CallStaticBooleanMethodV(env, c, m, ap); break;
    case 'I': r.i = (*env)->CallStaticIntMethodV(env, c, m, ap); break;
    case 'J': r.j = (*env)->CallStaticLongMethodV(env, c, m, ap); break;
    default:  r.l = (*env)->CallStaticObjectMethodV(env, c, m, ap); break;
    }
    va_end(ap);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

#define CORE(m) JNIEXPORT JNICALL Java_com_mellera_softphone_core_MelleraCoreJNI_native_1##m
#define VCB(m)  JNIEXPORT JNICALL Java_com_mellera_dylogicmmandroid_VideoComposerBridge_native_1##m
#define DEV(m)  JNIEXPORT JNICALL Java_com_mellera_dylogicmmandroid_DeviceHandlerAndroid_native_1##m
#define MM(c, m) JNIEXPORT JNICALL Java_com_mellera_dylogicmmandroid_##c##_native_1##m

/* com.mellera.softphone.core.MelleraCoreJNI */
void CORE(initialize)(JNIEnv *env, jobject self, jobject app)
{
    jlong ptr = fwd(env, "core_initialize", "(" O O ")J", self, app).j;
    jclass c = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetMethodID(env, c, "onInitializedNative", "(J)V");
    if (m != NULL && ptr != 0 && !(*env)->ExceptionCheck(env))
        (*env)->CallVoidMethod(env, self, m, ptr);
}
void CORE(uninitialize)(JNIEnv *env, jobject self, jlong p) { fwd(env, "core_uninitialize", "(" O "J)V", self, p); }
void CORE(start)(JNIEnv *env, jobject self, jlong p) { fwd(env, "core_start", "(" O "J)V", self, p); }
jint CORE(registerListener)(JNIEnv *env, jobject self, jlong p, jlong l) { return fwd(env, "core_registerListener", "(" O "JJ)I", self, p, l).i; }
void CORE(unregisterListener)(JNIEnv *env, jobject self, jlong p, jlong l) { fwd(env, "core_unregisterListener", "(" O "JJ)V", self, p, l); }
void CORE(processCommand)(JNIEnv *env, jobject self, jlong p, jstring cmd) { fwd(env, "core_processCommand", "(" O "J" S ")V", self, p, cmd); }
jstring CORE(privateEncryptString)(JNIEnv *env, jclass c, jstring s) { return fwd(env, "core_privateEncryptString", "(" S ")" S, s).l; }
jstring CORE(privateDecryptString)(JNIEnv *env, jclass c, jstring s) { return fwd(env, "core_privateDecryptString", "(" S ")" S, s).l; }
jstring CORE(sessionEncryptString)(JNIEnv *env, jclass c, jstring s) { return fwd(env, "core_sessionEncryptString", "(" S ")" S, s).l; }
jstring CORE(sessionDecryptString)(JNIEnv *env, jclass c, jstring s) { return fwd(env, "core_sessionDecryptString", "(" S ")" S, s).l; }

/* com.mellera.dylogicmmandroid.VideoComposerBridge */
jboolean VCB(isH264HwDecodingCapable)(JNIEnv *env, jobject self, jlong p) { return fwd(env, "vcb_isH264HwDecodingCapable", "(" O "J)Z", self, p).z; }
void VCB(onInitGraphic)(JNIEnv *env, jobject self, jlong p, jint w, jint h) { fwd(env, "vcb_onInitGraphic", "(" O "JII)V", self, p, w, h); }
void VCB(onChangeLayout)(JNIEnv *env, jobject self, jlong p, jint x, jint y, jint w, jint h) { fwd(env, "vcb_onChangeLayout", "(" O "JIIII)V", self, p, x, y, w, h); }
jint VCB(onRender)(JNIEnv *env, jobject self, jlong p, jboolean force) { return fwd(env, "vcb_onRender", "(" O "JZ)I", self, p, force).i; }
void VCB(onRenderToBuffer)(JNIEnv *env, jobject self, jlong p, jintArray wh, jobject buf) { fwd(env, "vcb_onRenderToBuffer", "(" O "J[ILjava/nio/ByteBuffer;)V", self, p, wh, buf); }
jboolean VCB(videoHaveToUpdate)(JNIEnv *env, jobject self, jlong p) { return fwd(env, "vcb_videoHaveToUpdate", "(" O "J)Z", self, p).z; }
void VCB(setLocalVideoSize)(JNIEnv *env, jobject self, jlong p, jint w, jint h) { fwd(env, "vcb_setLocalVideoSize", "(" O "JII)V", self, p, w, h); }
void VCB(setLocalVideoPosition)(JNIEnv *env, jobject self, jlong p, jint x, jint y) { fwd(env, "vcb_setLocalVideoPosition", "(" O "JII)V", self, p, x, y); }
void VCB(setLocalVideoVisible)(JNIEnv *env, jobject self, jlong p, jboolean v) { fwd(env, "vcb_setLocalVideoVisible", "(" O "JZ)V", self, p, v); }
void VCB(setRemoteImageRenderingEnabled)(JNIEnv *env, jobject self, jboolean e) { fwd(env, "vcb_setRemoteImageRenderingEnabled", "(" O "Z)V", self, e); }
void VCB(setRemoteVideoSize)(JNIEnv *env, jobject self, jlong p, jint w, jint h) { fwd(env, "vcb_setRemoteVideoSize", "(" O "JII)V", self, p, w, h); }
void VCB(setAreaSize)(JNIEnv *env, jobject self, jlong p, jint w, jint h) { fwd(env, "vcb_setAreaSize", "(" O "JII)V", self, p, w, h); }
void VCB(setOrientation)(JNIEnv *env, jobject self, jlong p, jint o) { fwd(env, "vcb_setOrientation", "(" O "JI)V", self, p, o); }
void VCB(useCameraSurfaceToShowPiP)(JNIEnv *env, jobject self, jlong p, jboolean e) { fwd(env, "vcb_useCameraSurfaceToShowPiP", "(" O "JZ)V", self, p, e); }
void VCB(Sleep)(JNIEnv *env, jobject self, jint ms) { fwd(env, "vcb_Sleep", "(" O "I)V", self, ms); }
jlong VCB(getTimeMillis)(JNIEnv *env, jobject self) { return fwd(env, "vcb_getTimeMillis", "(" O ")J", self).j; }
void VCB(setInCall)(JNIEnv *env, jobject self, jlong p, jboolean in) { fwd(env, "vcb_setInCall", "(" O "JZ)V", self, p, in); }
void VCB(setInCallBackgroundColor)(JNIEnv *env, jobject self, jlong p, jint r, jint g, jint b, jint a) { fwd(env, "vcb_setInCallBackgroundColor", "(" O "JIIII)V", self, p, r, g, b, a); }
void VCB(setLocalVideoLayout)(JNIEnv *env, jobject self, jlong p, jint l) { fwd(env, "vcb_setLocalVideoLayout", "(" O "JI)V", self, p, l); }
void VCB(getLocalVideoPosition)(JNIEnv *env, jobject self, jlong p, jintArray r) { fwd(env, "vcb_getLocalVideoPosition", "(" O "J[I)V", self, p, r); }
jboolean VCB(getLocalVideoVisible)(JNIEnv *env, jobject self, jlong p) { return fwd(env, "vcb_getLocalVideoVisible", "(" O "J)Z", self, p).z; }
void VCB(getRemoteVideoPosition)(JNIEnv *env, jobject self, jlong p, jintArray r) { fwd(env, "vcb_getRemoteVideoPosition", "(" O "J[I)V", self, p, r); }
jboolean VCB(getRemoteVideoVisible)(JNIEnv *env, jobject self, jlong p) { return fwd(env, "vcb_getRemoteVideoVisible", "(" O "J)Z", self, p).z; }
jboolean VCB(isNVidia2Impl)(JNIEnv *env, jobject self) { return fwd(env, "vcb_isNVidia2Impl", "(" O ")Z", self).z; }
jboolean VCB(isFastOpenGL)(JNIEnv *env, jobject self, jlong p) { return fwd(env, "vcb_isFastOpenGL", "(" O "J)Z", self, p).z; }

/* com.mellera.dylogicmmandroid.DeviceHandlerAndroid */
jboolean DEV(hasHardwareAEC)(JNIEnv *env, jclass c) { return fwd(env, "dev_hasHardwareAEC", "()Z").z; }
jboolean DEV(isAECSupported)(JNIEnv *env, jclass c) { return fwd(env, "dev_isAECSupported", "()Z").z; }
void DEV(notifyListeners_1deviceChanged)(JNIEnv *env, jobject self, jlong p, jint type) { fwd(env, "dev_notifyListeners_deviceChanged", "(" O "JI)V", self, p, type); }

/* the capturers and the renderer of com.mellera.dylogicmmandroid */
jint MM(CapturerVideo_1Camera, onNextFrameBuffer)(JNIEnv *env, jobject self, jlong p, jbyteArray f, jint len, jint w, jint h, jboolean mirror, jboolean flip, jboolean rotate)
{ return fwd(env, "cam_onNextFrameBuffer", "(" O "J[BIIIZZZ)I", self, p, f, len, w, h, mirror, flip, rotate).i; }
void MM(CapturerAudio_1AudioRecord, onNextBuffer)(JNIEnv *env, jobject self, jlong p, jobject buf, jint len)
{ fwd(env, "mic_onNextBuffer", "(" O "JLjava/nio/ByteBuffer;I)V", self, p, buf, len); }
jint MM(RendererAudio_1AudioTrack, onNextRenderedBuffer)(JNIEnv *env, jobject self, jlong p, jbyteArray dst, jint max)
{ return fwd(env, "spk_onNextRenderedBuffer", "(" O "J[BI)I", self, p, dst, max).i; }
