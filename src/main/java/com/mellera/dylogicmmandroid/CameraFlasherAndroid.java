package com.mellera.dylogicmmandroid;

import android.hardware.Camera;
import android.util.Log;

/**
 * Class for handling flash on video camera on Android phones.
 */
public class CameraFlasherAndroid implements Runnable
{
	/** Log tag for class. */
	private static final String TAG = "MelleraSDK.CameraFlasherAndroid";

	/** Thread handling flash. */
	private Thread thread_;

	/** Thread running flag. */
	private Boolean running_ = false;

	/** Lock for the thread running flag. */
	private final Object runningLock_ = new Object();

	/** Flash pattern, array of milliseconds between ON/OFF of flash. */
	private long [] pattern_;

	/** Looping pattern flag. */
	private boolean looping_ = false;

	/** Thread must stop flag. */
	private volatile boolean threadMustStop_;

	/**
	 * Return true if the thread is running.
	 * 
	 * @return True in case the thread is running
	 */
	public boolean isRunning()
	{
		// Returns true from the start of run() until its cleanup has finished.
		synchronized(runningLock_)
		{
			return running_;
		}
	}

	/**
	 * @see java.lang.Runnable#run().
	 */
	@Override
	public void run()
	{
		synchronized(runningLock_)
		{
			running_ = true;
		}

		// The capturer singleton stays locked until after the camera is stopped and released
		// below. Every path through run(), including camera exceptions, reaches the unlock.
		CapturerVideo_Camera singleton = CapturerVideo_Camera.getInstance();
		singleton.lock();

		Camera androidCam = null;
		try
		{
			// open() returns null when there is no back-facing camera. The following call then
			// throws, the catch below logs it and the release step is skipped.
			androidCam = Camera.open();

			Camera.Parameters androidCamParameters = androidCam.getParameters();
			androidCamParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			androidCam.setParameters(androidCamParameters);
			androidCam.startPreview();

			int loopNr = 0;
			// Runs the pattern once, or until stopped when looping.
			while (threadMustStop_ == false && (looping_ == true || loopNr != 1))
			{
				for (int i = 0; i < pattern_.length;i++)
				{
					if (threadMustStop_ == true)
					{
						break;
					}

					// i never reaches pattern_.length, so index always equals i.
					int index = i%pattern_.length;
					// Even steps turn the torch on and odd steps turn it off. For example, {200,
					// 100, 200} gives 200 ms on, 100 ms off, 200 ms on, then the final off below.
					if (i%2 == 0)
					{
						androidCamParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						androidCam.setParameters(androidCamParameters);
					}
					else
					{
						androidCamParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						androidCam.setParameters(androidCamParameters);
					}

					long remainingSleepTimeMs = pattern_[index];
					// Sleeps in slices of at most 100 ms, so a stop request is seen within about
					// 100 ms. For example, 250 ms becomes 100 + 100 + 50. An interrupted slice
					// still counts as fully elapsed.
					while (remainingSleepTimeMs > 0 && threadMustStop_ == false)
					{
						if (remainingSleepTimeMs > 100)
						{
							try {
								Thread.sleep(100);
							}
							catch (InterruptedException e) {
							}
							remainingSleepTimeMs -= 100;
						}
						else
						{
							try {
								Thread.sleep(remainingSleepTimeMs);
							}
							catch (InterruptedException e) {
							}
							remainingSleepTimeMs = 0;
						}
					}
				}
				loopNr++;
			}
			// Also reached when stopped in the middle of the pattern, so the torch is left off.
			androidCamParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			androidCam.setParameters(androidCamParameters);				
		}
		catch (Exception e) {
			Log.e(TAG, "Error during usage of camera Flash. Exception=" + e.getMessage());
		}

		if (androidCam != null)
		{
			try
			{
				Log.d(TAG, "Stopping camera.");
				androidCam.stopPreview();
				Log.d(TAG, "Stopped camera.");
			}
			catch (Exception e)
			{
				Log.e(TAG, "Failed to stop camera. Exception=" + e.getMessage());
			}

			try
			{
				Log.d(TAG, "Releasing camera.");
				androidCam.release();
				Log.d(TAG, "Released camera.");
			}
			catch (Exception e)
			{
				Log.e(TAG, "Failed to release camera. Exception=" + e.getMessage());
			}
		}

		singleton.unlock();

		Log.d(TAG, "Stopped camera flasher.");

		synchronized(runningLock_)
		{
			running_ = false;
		}
	}

	/**
	 * Start the camera flasher.
	 * 
	 * @param pattern On/Off flash pattern
	 * @param looping True for looping pattern, false for one shot
	 */
	public synchronized void start(long [] pattern, boolean looping)
	{
		// Only one flasher thread at a time. A second start() while thread_ is set is ignored,
		// along with its pattern and looping flag.
		if (thread_ == null)
		{
			pattern_ = pattern;
			looping_ = looping;
			thread_ = new Thread(this);
			threadMustStop_ = false;
			thread_.start();
			Log.d(TAG, "Requested start camera flasher.");
		}
		else
		{
			Log.e(TAG, "Requested start camera flasher igonred, just running.");
		}
	}

	/**
	 * Stop the camera flasher.
	 */
	public synchronized void stop()
	{
		// Waits until run() has released the camera and the singleton, so that a following start()
		// cannot clear the stop request of the old thread.
		if (thread_ != null)
		{
			threadMustStop_ = true;
			try { thread_.join(); } catch (InterruptedException e) {}
			thread_ = null;
			Log.d(TAG, "Requested stop camera flasher.");
		}
	}
}
