/*
 * Plays mono 16-bit PCM produced by native code through an Android AudioTrack in streaming mode.
 * The constructor sizes the buffer once. start() builds the track under the MediaMutex class lock,
 * registers this object as its position listener and primes it with silence. Each periodic
 * notification pulls half a buffer from native code and writes it to the track, so playback
 * progress paces native rendering. start(), stop() and the callback all synchronize on this
 * object.
 */
package com.mellera.dylogicmmandroid;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.mellera.android.utils.DeviceModelInfo;

public class RendererAudio_AudioTrack
	implements AudioTrack.OnPlaybackPositionUpdateListener {

	private final static String TAG = "MelleraSDK.RendererAudio_AudioTrack";

	/**
	 * Opaque native handle passed back on every buffer request; it is stored as given and never
	 * dereferenced in Java.
	 */
	private long ptrToNativeRendererAudio_AudioTrack_;

	private AudioTrack audioTrack_;
	private int sampleRate_;
	private int bufferSizeBytes_;
	private int channelConfig_ = AudioFormat.CHANNEL_OUT_MONO;
	private int audioFormat_ = AudioFormat.ENCODING_PCM_16BIT;
	private byte[] audioData_;

	public RendererAudio_AudioTrack(long ptrToNativeRendererAudio_AudioTrack, int sampleRate) {
		ptrToNativeRendererAudio_AudioTrack_ = ptrToNativeRendererAudio_AudioTrack;

		sampleRate_ = sampleRate;

		bufferSizeBytes_ = AudioTrack
			.getMinBufferSize(sampleRate_, channelConfig_, audioFormat_);
		int buffMSecs;
		// Larger minimum buffer on Samsung SPH-D700
		if (Build.MODEL.toUpperCase().contains("SPH-D700"))
			buffMSecs = 300;
		else buffMSecs = 120;
		// The buffer is the larger of the platform minimum and a fixed duration: 300 ms on one
		// device model and 120 ms elsewhere. Each mono 16-bit sample is 2 bytes, so 120 ms at 8000
		// Hz gives 120*2*8000/1000 = 1920 bytes.
		int minSizeBuffBytes = buffMSecs * 2 * sampleRate_ / 1000;
		if (bufferSizeBytes_ < minSizeBuffBytes) {
			Log.w(TAG, "AudioTrack minimum buffer size too small ("
				+ (bufferSizeBytes_ * 1000 / (sampleRate_ * 2)) + "ms = "
				+ (bufferSizeBytes_ / 2) + " samples @" + sampleRate_
				+ "Hz). Forcing to " + (minSizeBuffBytes / 2) + " samples.");
			bufferSizeBytes_ = minSizeBuffBytes;
		}

		// This is half the track buffer. With 1920 bytes it holds 960 bytes, which is 480 samples
		// and exactly one notification period as set in start().
		audioData_ = new byte[bufferSizeBytes_ / 2];
		Log.i(TAG, "Initialized Renderer audio (AudioTrack): buffer size set to "
			+ ((bufferSizeBytes_ * 1000) / (sampleRate_ * 2)) + "ms = "
			+ (bufferSizeBytes_ / 2) + " samples @" + sampleRate_ + "Hz.");
	}

	/**
	 * Returns the voice-call stream unless one model-string match or one DeviceModelInfo check
	 * selects the music stream; start() also uses the result for its native-rate log.
	 */
	static public int getStreamType() {

		// Voice call stream by default; music stream on the Panasonic ToughPad FZ-A1
		// and on the Samsung Galaxy S4.
		int streamType = AudioManager.STREAM_VOICE_CALL;

		if (android.os.Build.MODEL.equals("FZ-A1B")) {
			streamType = AudioManager.STREAM_MUSIC;
			Log.i(TAG, "Detected a Panasonic ToughPad FZ-A1, the audio stream will be setted as music type instead of voice type.");
		}

		if (DeviceModelInfo.isSamsungGalaxyS4()) {
			streamType = AudioManager.STREAM_MUSIC;
			Log.i(TAG, "Detected a Samsung Galaxy S4, the audio stream will be setted as music type instead of voice type.");
		}

		return streamType;
	}

	@Override
	synchronized public void onPeriodicNotification(AudioTrack track)
	{
		// The native return value is not used; the full array is always written to the track.
		int audioBytes = audioData_.length;

		native_onNextRenderedBuffer(
			ptrToNativeRendererAudio_AudioTrack_, audioData_, audioBytes);

		// audioData holds 16 bit samples (AudioFormat.ENCODING_PCM_16BIT),
		// so the sample count is half the byte count
		int writtenBytes = track.write(audioData_, 0, audioBytes);
		if (writtenBytes != audioBytes)
			Log.e(TAG, "Failed to write " + (audioBytes / 2) + " to AudioTrack. Write returned " + writtenBytes);
	}

	@Override
	public void onMarkerReached(AudioTrack track) {
	}

	/**
	 * Any existing track is torn down first, so each instance holds at most one track.
	 */
	synchronized public void start() {
		if (audioTrack_ != null) {
			stop();
		}

		synchronized (MediaMutex.class) {
			int streamType = getStreamType();
			Log.i(TAG,
				"Creating AudioTrack: streamType=" + streamType
					+ ", sampleRate=" + sampleRate_
					+ ", channelConfig=" + channelConfig_
					+ ", audioFormat=" + audioFormat_
					+ ", bufferSize=" + bufferSizeBytes_ + ".");
			audioTrack_ = new AudioTrack(
				streamType,
				sampleRate_,
				channelConfig_,
				audioFormat_,
				bufferSizeBytes_,
				AudioTrack.MODE_STREAM);

			// On failure the track is released and left null, so stop() does nothing and no
			// notifications arrive.
			if (audioTrack_.getState() != AudioTrack.STATE_INITIALIZED) {
				Log.e(TAG, "Failed to initialize AudioTrack. State=" + audioTrack_.getState() + ".");
				audioTrack_.release();
				audioTrack_ = null;
			} else {
				Log.i(TAG, "AudioTrack created. Rate=" + audioTrack_.getPlaybackRate()
					+ "Hz, NativeRate=" + AudioTrack.getNativeOutputSampleRate(streamType) + "Hz.");

				audioTrack_.setPlaybackPositionUpdateListener(this);
				// The period is counted in frames, and one mono 16-bit frame is 2 bytes. So
				// bufferSizeBytes_/4 frames equals audioData_.length bytes: 1920 bytes gives 480
				// frames, which is 960 bytes.
				int err = audioTrack_.setPositionNotificationPeriod(bufferSizeBytes_ / 4);
				if (err != AudioTrack.SUCCESS)
					Log.w(TAG, "Failed to set notification period to "
						+ (bufferSizeBytes_ / 2) + " samples. Result code=" + err
						+ ", Current notification period is "
						+ audioTrack_.getPositionNotificationPeriod() + ".");

				// A zero-filled full buffer written right after play() starts output with silence,
				// so the playback position advances and notifications begin.
				byte[] audioBuffer = new byte[bufferSizeBytes_];
				audioTrack_.play();
				audioTrack_.write(audioBuffer, 0, audioBuffer.length);

				Log.i(TAG, "AudioTrack started.");
			}
		}
	}

	synchronized public void stop() {
		synchronized (MediaMutex.class) {
			if (audioTrack_ != null) {
				// The listener is cleared first, which stops further notifications before the
				// track is stopped and released.
				audioTrack_.setPlaybackPositionUpdateListener(null);
				audioTrack_.stop();
				audioTrack_.release();
				audioTrack_ = null;

				Log.i(TAG, "AudioTrack stopped.");
			}
		}
	}

	private native int native_onNextRenderedBuffer(
		long ptrToNativeAudioRenderer, byte[] dst, int maxBytes);
}
