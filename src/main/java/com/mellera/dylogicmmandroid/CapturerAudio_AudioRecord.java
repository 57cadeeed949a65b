package com.mellera.dylogicmmandroid;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Audio capturer, which uses Android API Media.AudioRecord.
 * 
 * This class is an adapter which can use Android AudioRecord class, with the aim of implementing the wrapper used as interface
 * with the Dy.Logic native world.
 * 
 */
public class CapturerAudio_AudioRecord implements Runnable
{
	/** Tag for debug purposes, general routines. */
	private static final String TAG = "MelleraSDK.CapturerAudio_AudioRecord";

	/** Pointer to link for native class CapturerAudio_AudioRecordMM. */
	private long ptrToNativeCapturerAudio_AudioRecord_;

	/** Audio record controller. */
	private AudioRecord audioRecord_;

	/** Audio buffer. */
	private ByteBuffer buffer_;

	/** Buffer size in bytes. */
	private int bufferSizeBytes_;

	/** Java thread for recording samples. */
	private Thread thread_;

	/** Thread must stop request. */
	private volatile boolean threadMustStop_ = false;

	/** Thread has stopped flag. */
	private boolean threadStopped_ = true;

	/** Lock synchronization obj. */
	private Object syncObj_ = new Object();

	/** Static singleton. */
	private static CapturerAudio_AudioRecord instance_;

	/** Sample rate, set by the constructor. */
	private int sampleRate_ = -1;

	/** Android Noise Suppressor (NS). */
	private NoiseSuppressor nos_;

	/** Android Acoustic Echo Canceler (AEC). */
	private AcousticEchoCanceler aec_;

	/**
	 * Native callback to post new data.
	 * 
	 * @param ptrToNativeCapturerAudio_AudioRecord Pointer to native link for CapturerAudio
	 * @param buffer Data
	 * @param length Length of data
	 */
	public native void native_onNextBuffer(long ptrToNativeCapturerAudio_AudioRecord, ByteBuffer buffer, int length);

	/**
	 * Constructor.
	 * 
	 * @param ptrToNativeCapturerAudio Pointer to link of native class CapturerAudio_AudioRecordMM
	 * @param sampleRate Guessed sample rate
	 */
	public CapturerAudio_AudioRecord(long ptrToNativeCapturerAudio, int sampleRate)
	{
		ptrToNativeCapturerAudio_AudioRecord_ = ptrToNativeCapturerAudio;

		// Each construction replaces the static instance, so getInstance() returns the most
		// recently built capturer.
		instance_ = this;

		sampleRate_ = sampleRate;
	}

	/**
	 * Singleton instance getter.
	 * 
	 * @return Singleton instance
	 */
	public static CapturerAudio_AudioRecord getInstance()
	{
		return instance_;
	}

	/**
	 * Get a sample rate supported by the audio capturer, trying 32000, 48000, 44100 and 8000Hz in that order.
	 * 
	 * @return Supported sample rate, or -1 if none is supported
	 */
	public static int getSupportedSampleRate()
	{
		int sampleRate = -1;

		// getMinBufferSize() returns a negative error code for an unsupported configuration. The
		// first rate with a non-negative result wins, tried in the order 32000, 48000, 44100,
		// 8000.
		if (AudioRecord.getMinBufferSize(32000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) >= 0)
		{
			sampleRate = 32000;
		}
		else
		{
			if (AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) >= 0)
			{
				sampleRate = 48000;
			}
			else
			{
				if (AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) >= 0)
				{
					sampleRate = 44100;
				}
				else
				{
					if (AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) >= 0)
					{
						sampleRate = 8000;
					}
				}
			}
		}

		return sampleRate;
	}

	/**
	 * Tells whether the recorder exists.
	 * 
	 * @return True for active, false otherwise
	 */
	public synchronized boolean isRunning()
	{
		return (audioRecord_ != null);		
	}

	/**
	 * @see java.lang.Runnable.
	 * 
	 * Entry point for Thread spanned by class.
	 * 
	 */
	@Override
	public void run()
	{
		Log.i(TAG, "Started AudioRecord thread.");

		int readBytes;

		// read(ByteBuffer, int) takes the size in bytes, so each read fills at most half of
		// buffer_. For example, a 10240-byte buffer gives reads of up to 5120 bytes.
		int shortBufferSize = bufferSizeBytes_ / 2;

		// On models containing "mb860" the first read waits 2 s. A stop() issued meanwhile blocks
		// until this sleep ends.
		if (Build.MODEL.toLowerCase().contains(("mb860")))                    // Atrix
		{
			try
			{				
				Thread.sleep(2000);
			}
			catch (InterruptedException e) {
			}
		}

		while (threadMustStop_ == false)
		{
			try
			{
				// A negative result is an error code: it is logged and reading continues. An
				// exception ends the thread instead.
				readBytes = audioRecord_.read(buffer_, shortBufferSize);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Exception reading samples: " + e.getMessage());
				break;
			}

			if (readBytes > 0)
			{
				// buffer_ is overwritten by the next read, so the passed data is only valid during
				// this call.
				native_onNextBuffer(ptrToNativeCapturerAudio_AudioRecord_, buffer_, readBytes);
			}
			else
			{
				Log.e(TAG, "Error reading bytes. Error=" + readBytes + ".");
			}
		}

		// threadStopped_ is set under syncObj_, so the check-then-wait in stop() cannot miss this
		// notify.
		synchronized(syncObj_)
		{
			threadStopped_ = true;
			syncObj_.notify();
		}
		Log.i(TAG, "Stopped AudioRecord thread.");
	}

	/**
	 * Start recording.
	 */
	public synchronized void start()
	{
		if (audioRecord_ != null)
		{
			// A recorder already recording is left alone, except when the model is exactly
			// "MB860". That is an exact match here, unlike the substring test in run(); such a
			// recorder is torn down and recreated.
			if (audioRecord_.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING
					&& Build.MODEL.compareToIgnoreCase("MB860") != 0)
			{
				Log.w(TAG, "Skipping AudioRecord start request, because recorder is just recording.");
				return;
			}
			else
			{
				// Reentrant: this thread already holds the monitor that stop() needs.
				stop();
			}
		}

		// Recorder creation and release are serialized with other holders of MediaMutex.class.
		synchronized(MediaMutex.class)
		{
			// A negative error code here is always below the forced size, so the forced size is
			// used instead.
			bufferSizeBytes_ = AudioRecord.getMinBufferSize(sampleRate_, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

			int sampleEncodingSize = 2;                    // Bytes per sample.         

			// Minimum buffer length in ms, longer on SPH-D700.
			int forcedBufferSizeMs = 160;
			if (Build.MODEL.toUpperCase().contains("SPH-D700"))
			{
				forcedBufferSizeMs = 400;
			}

			// Bytes for forcedBufferSizeMs of mono 16-bit audio. At 32000 Hz and 160 ms: 2 * 32000
			// * 160 / 1000 = 10240 bytes (5120 samples). At 400 ms: 25600 bytes.
			int forcedBufferSize = sampleEncodingSize * sampleRate_ * forcedBufferSizeMs / 1000;
			if (bufferSizeBytes_ < forcedBufferSize)
			{
				Log.w(TAG, "AudioRecord minimum buffer size too small (" + bufferSizeBytes_ * 1000 / (sampleRate_ * sampleEncodingSize) + "ms = " + (bufferSizeBytes_/sampleEncodingSize) + " samples @" + sampleRate_ +"Hz). Forcing to " + (forcedBufferSize/sampleEncodingSize) + " samples.");
				bufferSizeBytes_ = forcedBufferSize;
			}

			buffer_ = ByteBuffer.allocateDirect(bufferSizeBytes_);

			// Samsung and Amazon devices record from MIC instead of VOICE_COMMUNICATION.
			int mediaSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;                            // Default value.
			if (Build.MANUFACTURER.equalsIgnoreCase("samsung"))
				mediaSource = MediaRecorder.AudioSource.MIC;
			else if (Build.MANUFACTURER.equalsIgnoreCase("amazon"))
				mediaSource = MediaRecorder.AudioSource.MIC;

			Log.i(TAG, String.format("Creating AudioRecord: source=%d buffersize=%d, sampleRate=%dHz, " +
					"ChannelCfg=%d, Encoding=%d.", mediaSource, bufferSizeBytes_, sampleRate_,                  
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
			audioRecord_ = new AudioRecord(mediaSource, sampleRate_, AudioFormat.CHANNEL_IN_MONO,              
					AudioFormat.ENCODING_PCM_16BIT, bufferSizeBytes_);

			// A failed recorder is released and nulled, so isRunning() returns false and no thread
			// is started.
			if (audioRecord_.getState() != AudioRecord.STATE_INITIALIZED)
			{
				Log.e(TAG, "Failed to create AudioRecord. State=" + audioRecord_.getState() + ".");

				audioRecord_.release();
				audioRecord_ = null;
			}
			else
			{                                                                   // Succesfull creation.
				Log.i(TAG, "AudioRecord created. Rate=" + audioRecord_.getSampleRate() + "Hz.");

				// Enable noise suppression and AEC if available (API level 16 or later).
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)   // Jelly Bean.
				{
					for (AudioEffect.Descriptor descriptor : AudioEffect.queryEffects())
					{
						Log.d(TAG, "Effect name:" + descriptor.name + ",\tconnMode:" + descriptor.connectMode + ",\timplementor:" + descriptor.implementor);
					}

					if (NoiseSuppressor.isAvailable() == true)
					{
						// Effects attach to the recorder's audio session and are set up before
						// recording starts.
						int sessionId = audioRecord_.getAudioSessionId();

						nos_ = NoiseSuppressor.create(sessionId);

						if (nos_ != null)
						{
							int returnCode = nos_.setEnabled(true);
							if (returnCode == NoiseSuppressor.SUCCESS)
							{
								Log.i(TAG, "AudioRecord (sessionId " + sessionId + ") " + "NOS is " + (nos_.getEnabled() ? "enabled" : "disabled") + ".");
							}
							else
							{
								Log.e(TAG, "Failed to enable AudioRecord (sessionId " + sessionId + ") " + "NOS, return code: " + returnCode + ".");
							}
						}
						else
						{
							Log.e(TAG, "Failed to create AudioRecord (sessionId " + sessionId + ") NOS.");
						}
					}
					else
					{
						Log.i(TAG, "AudioRecord NOS is not available.");
					}

					if (AcousticEchoCanceler.isAvailable() == true)
					{
						int sessionId = audioRecord_.getAudioSessionId();

						aec_ = AcousticEchoCanceler.create(sessionId);

						if (aec_ != null)
						{
							int returnCode = aec_.setEnabled(true);
							if (returnCode == AcousticEchoCanceler.SUCCESS)
							{
								Log.i(TAG, "AudioRecord (sessionId " + sessionId + ") " + "AEC is " + (aec_.getEnabled() ? "enabled" : "disabled") + ".");
							}
							else
							{
								Log.e(TAG, "Failed to enable AudioRecord (sessionId " + sessionId + ") " + "AEC, return code: " + returnCode + ".");
							}
						}
						else
						{
							Log.e(TAG, "Failed to create AudioRecord (sessionId " + sessionId + ") AEC.");
						}
					}
					else
					{
						Log.i(TAG, "AudioRecord AEC is not available.");
					}
				}

				audioRecord_.startRecording();
				Log.i(TAG, "AudioRecord started.");

				thread_ = new Thread(this, this.getClass().getSimpleName());
				threadMustStop_ = false;
				// Cleared before the thread starts so that a stop() arriving right away waits for
				// it rather than skipping the wait.
				threadStopped_ = false;
				thread_.start();
			}
		}
	}

	/**
	 * Stop recording and release the recorder.
	 */
	public synchronized void stop()
	{
		// Set first, so the read loop exits after its current read returns.
		threadMustStop_ = true;

		synchronized(MediaMutex.class)
		{
			if (aec_ != null)
			{
				aec_.release();
			}

			if (nos_ != null)
			{
				nos_.release();
			}

			if (audioRecord_ != null)
			{
				try
				{
					// The recorder is stopped before waiting for the thread and released only
					// after the thread has ended, so read() never runs on a released recorder.
					audioRecord_.stop();

					Log.i(TAG, "Stopped AudioRecord");
				}
				catch (Exception e)
				{
					Log.e(TAG, "Exception during AudioRecord stop, Exception: " + e.getMessage());
				}

				try
				{
					synchronized(syncObj_)
					{
						// No wait when no thread was started or it has already finished. An
						// interrupt abandons the wait, and release proceeds anyway.
						if (threadStopped_ == false)
						{
							syncObj_.wait();
						}
					}
				}
				catch (InterruptedException e) {}

				thread_ = null;

				try
				{
					audioRecord_.release();
					Log.i(TAG, "Released AudioRecord.");
				}
				catch (Exception e)
				{
					Log.e(TAG, "Exception durung AudioRecord release, Exception: " + e.getMessage());
				}

				audioRecord_ = null;
			}
		}
	}
}
