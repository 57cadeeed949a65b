package com.mellera.dylogicmmandroid;

import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.mellera.android.utils.CameraInfo;
import com.mellera.android.utils.CameraUtils;
import com.mellera.softphone.core.ApplicationHandler;
import com.mellera.softphone.core.VideoLayout;

/**
 * Once internal_start registers this object with the camera, the camera calls onPreviewFrame and
 * onError on it.
 */
public class CapturerVideo_Camera implements Camera.PreviewCallback
                                            ,Camera.ErrorCallback {
	
	/*
	 * CameraStatus Enum
	 */
	public enum CameraStatus {
		STATUS_REST,
		STATUS_RUNNING
	}
	
	/*
	 * TAG
	 */
	private static final String TAG = "MelleraSDK.CapturerVideo_Camera";
	
	/*
	 * Reference to the only instance
	 */
	private static CapturerVideo_Camera instance_ = null;
	
	/*
	 * Camera
	 */
	private Camera camera_;
	
	/*
	 * Buffers
	 * 
	 * Pre-allocated buffers handed to the camera for the preview callback with buffer,
	 * so that the camera can keep filling one buffer while another one is being processed.
	 */
	private byte[] cameraBuffer01_ = null;
	/**
	 * All three buffers get the same length in internal_start and are dropped whenever the camera
	 * is released.
	 */
	private byte[] cameraBuffer02_ = null;
	private byte[] cameraBuffer03_ = null;
	
	/*
	 * CameraStatus
	 */
	private CameraStatus requestedNativeStatus_ = CameraStatus.STATUS_REST;
	/**
	 * The camera runs only while both requested statuses are RUNNING and locked_ is false, as
	 * decided in syncStatus.
	 */
	private CameraStatus requestedJavaStatus_ = CameraStatus.STATUS_REST;
	/**
	 * Actual state: becomes RUNNING only after startPreview succeeds, and goes back to REST in
	 * internal_stop or on a server-died error.
	 */
	private CameraStatus cameraStatus_ = CameraStatus.STATUS_REST;
	
	/*
	 * Camera locking
	 */
	private boolean locked_ = false;

	/*
	 * Orientation information
	 */
	private boolean deviceSupportsRotationChange_ = false;
	/**
	 * When true, internal_start reports the local video size to VideoComposerBridge and sets a
	 * computed display orientation; when false it sets orientation 0.
	 */
	private boolean isUsingCameraSurfaceToShowPiP_ = true;
	
	/*
	 * Device board information
	 */
	private boolean isNVidia2_ = false;

	/*
	 * Camera information
	 */
	private int width_ = 352;
	/**
	 * Requested size (default 352x288); the size the camera really delivers may differ and is kept
	 * in curWidth_/curHeight_.
	 */
	private int height_ = 288;
	/**
	 * Read back from the camera after setParameters; stays 0 until the first successful start and
	 * is used to size buffers and validate frames.
	 */
	private int curWidth_ = 0;
	private int curHeight_ = 0;
	private int curBitsPerPixel_ = 0;
	/**
	 * Floored to an int before use, so 14.97 is asked for as 14.
	 */
	private double frameRate_ = 15.0;
	/**
	 * Passed back on every native call; set to 0 by detachNativeInstance.
	 */
	private long ptrToNativeCapturerVideo_Camera_;
	private String mainCameraName_;
	private CameraInfo cameraInfo_;
	
	/*
	 * Flag for rotation management
	 */
	private boolean useBackCamera_ = false;
	/**
	 * Portrait swaps width and height when the local video size is reported.
	 */
	private boolean isPortrait_ = false;
	
	/*
	 * Current preview surface
	 */
	private SurfaceHolder surfaceHolder_ = null;
	
	/*
	 * updateRotation stuff
	 */
	int displayRotation_ = 0;
	int naturalOrientation_ = 0;
	boolean haveToRotate_ = false;
	boolean haveToMirror_ = false;
	boolean haveToFlip_ = false;
	/**
	 * Set by setLayout; always 0, 90, 180 or 270, and picks which flag case applies.
	 */
	int resultRotation_ = 0;
	
	/*
	 * Constructor
	 */
	protected CapturerVideo_Camera(long ptrToNativeCapturerVideo_Camera, String mainCameraName) {
		this.ptrToNativeCapturerVideo_Camera_ = ptrToNativeCapturerVideo_Camera;
		mainCameraName_ = mainCameraName;
		cameraInfo_ = CameraInfo.getCameraInfoByDeviceNameAndModel(mainCameraName, Build.MODEL);
		useBackCamera_ = false;
		Log.i(TAG, "CapturerVideo_Camera created.");
		// Each new construction replaces the static instance that getInstance returns.
		instance_ = this;
	}

	/*
	 * getBestPreviewFrameRate
	 */
	private int getBestPreviewFrameRate(int requestedFrameRate, Camera.Parameters cameraParameters) {
		// Starting at -1 means any supported rate closer to the request than -1 replaces it.
		// Example: request 15 with rates [10, 24, 30] picks 10 (distance 5); 24 and 30 are farther
		// and are skipped. Ties keep the earlier rate, and an empty list returns the request.
		int bestSupportedFrameRate = -1;
		for (Integer supportedFrameRateInteger : cameraParameters.getSupportedPreviewFrameRates()) {
			int supportedFrameRate = supportedFrameRateInteger;
			bestSupportedFrameRate = ((Math.abs(supportedFrameRate - requestedFrameRate) <
									   Math.abs(bestSupportedFrameRate - requestedFrameRate)
									  ) ?
									  supportedFrameRate : bestSupportedFrameRate
									 );
		}
		return (bestSupportedFrameRate != -1) ? bestSupportedFrameRate : requestedFrameRate;
	}

	/*
	 * getBestPreviewSize
	 */
	private Camera.Size getBestPreviewSize(int requestedWidth, int requestedHeight, Camera.Parameters cameraParameters) {
		// Picks the largest area whose sides both fit inside the request. Example: request 352x288
		// with [640x480, 320x240, 176x144]: 640x480 is too big, 320x240 (76800) is chosen, and
		// 176x144 is smaller so it is skipped. Equal areas keep the earlier size.
		Camera.Size bestSupportedSize = null;
		int bestSupportedArea = 0;
		for (Camera.Size supportedSize : cameraParameters.getSupportedPreviewSizes()) {
			int currentSupportedArea;
			if ((supportedSize.width <= requestedWidth) && (supportedSize.height <= requestedHeight)) {
				currentSupportedArea = supportedSize.width * supportedSize.height;
				if ((bestSupportedArea == 0) || (currentSupportedArea > bestSupportedArea)) {
					bestSupportedSize = supportedSize;
					bestSupportedArea = currentSupportedArea;
				} else {
					// Reassigning the loop variable to the current best makes the copy at the end
					// of the loop leave the best unchanged.
					currentSupportedArea = bestSupportedArea;
					supportedSize = bestSupportedSize;
				}
			} else {
				currentSupportedArea = bestSupportedArea;
				supportedSize = bestSupportedSize;
			}
			bestSupportedSize = supportedSize;
			bestSupportedArea = currentSupportedArea;
		}
		// Only when no supported size fits, the smallest supported size with a similar ratio is
		// returned.
		return ((bestSupportedSize != null) ?
				bestSupportedSize : getSmallestPreviewSize(requestedWidth, requestedHeight, cameraParameters)
			   );
	}

	/*
	 * getInstance
	 * 
	 * Get the current instance of this class ("singleton")
	 */
	public static synchronized CapturerVideo_Camera getInstance() {
		// Returns null before construction or after detachNativeInstance.
		return instance_;
	}
	
	/*
	 * getInstanceNotSynchronized
	 * 
	 * Same as getInstance, without synchronization.
	 */
	public static CapturerVideo_Camera getInstanceNotSynchronized() {
		return instance_;
	}
	
	/*
	 * getSmallestPreviewSize
	 */
	private Camera.Size getSmallestPreviewSize(int requestedWidth, int requestedHeight, Camera.Parameters cameraParameters) {
		// The first listed size seeds the choice whatever its ratio. A later size replaces it only
		// if its area is no larger and its ratio is within 0.2 of the requested one. Example:
		// 352x288 gives about 1.222; 176x144 (1.222) qualifies, while 640x360 (1.778) does not.
		Camera.Size bestSupportedSize = null;
		int bestSupportedArea = 0;
		float desiredRatio = (float) requestedWidth / requestedHeight;
		for (Camera.Size supportedSize : cameraParameters.getSupportedPreviewSizes()) {
			int currentSupportedArea = supportedSize.width * supportedSize.height;
			float currentRatio = (float) supportedSize.width / supportedSize.height;
			if ((bestSupportedArea == 0) || ((currentSupportedArea <= bestSupportedArea) && (Math.abs(desiredRatio - currentRatio) <= 0.2f))) {
				bestSupportedSize = supportedSize;
				bestSupportedArea = currentSupportedArea;
			} else {
				currentSupportedArea = bestSupportedArea;
				supportedSize = bestSupportedSize;
			}
			bestSupportedSize = supportedSize;
			bestSupportedArea = currentSupportedArea;
		}
		if (bestSupportedSize == null) {
			// No size with a matching ratio: fall back to the smallest supported area.
			for (Camera.Size supportedSize : cameraParameters.getSupportedPreviewSizes()) {
				int currentSupportedArea = supportedSize.width * supportedSize.height;
				if ((bestSupportedArea == 0) || (currentSupportedArea <= bestSupportedArea)) {
					bestSupportedSize = supportedSize;
					bestSupportedArea = currentSupportedArea;
				} else {
					currentSupportedArea = bestSupportedArea;
					supportedSize = bestSupportedSize;
				}
				bestSupportedSize = supportedSize;
				bestSupportedArea = currentSupportedArea;
			}
		}
		return bestSupportedSize;
	}
	
	/**
	 * Takes the instance monitor, then MediaMutex, the same order as internal_stop and
	 * setPreviewDisplay use. Returns early if another caller has already started the camera.
	 */
	private synchronized void internal_start() {
		synchronized (MediaMutex.class) {
			if (cameraStatus_ == CameraStatus.STATUS_RUNNING) {
				
				/*
				 * Started by another caller in the meanwhile.
				 * Do nothing, simply exit...
				 */
				Log.d(TAG, "Request start on a CapturerVideo_Camera that is already running.");
				
			} else {
		
				// Either the back camera or the main camera from the constructor, depending on
				// useBackCamera_.
				final CameraInfo curCameraInfo = getCurCameraInfo();
				
				/*
				 * Acquire the camera
				 */
				try {
					// A thrown exception leaves camera_ unassigned, so the null check below covers
					// both failure paths.
					camera_ = CameraUtils.createCamera(curCameraInfo.getDeviceName());
				} catch (Exception cameraCreationException) {
					Log.e(TAG, 
						  "Failed to acquire camera (" + 
						  curCameraInfo.toString() + 
						  "). Exception: " + cameraCreationException.getMessage() + 
						  "."
						 );
				}
				if (null == camera_) {
					Log.e(TAG, "Failed to acquire camera (" + curCameraInfo.toString() + ").");
	
					/*
					 * Let the user know that the camera is not available.
					 */
					ApplicationHandler.getApplicationHandler().getMainThreadHandler().post(new Runnable() {

						@Override
						public void run() {
							final ApplicationHandler applicationHandler = ApplicationHandler.getApplicationHandler();
							Toast.makeText(applicationHandler.getAndroidApplication(), 
										   applicationHandler.getCoreTranslationsHandler().getStringFromCoreTranslations("ANDROID_CAMERA_ERROR_NOT_AVAILABLE"), 
										   Toast.LENGTH_LONG
										  ).show(); 
						}

					});
	
				} else {
					Camera.Parameters cameraParameters = camera_.getParameters();
					cameraParameters.set("orientation", "portrait");
					cameraParameters.set("rotation", 0);
					cameraParameters.setRotation(0);
					int frameRate; 
					// Zoom queries exist from API level 8.
					if (Build.VERSION.SDK_INT >= 8) {
						if (cameraParameters.isZoomSupported()) {
							cameraParameters.setZoom(0);
						}
					}
					try {
						frameRate = (int)Math.floor(frameRate_);
						Log.i(TAG, "Trying to set camera (" + curCameraInfo.toString() + ") to target resolution of " + width_ + "x" + height_ + "@" + frameRate + "Hz.");
						cameraParameters.setPreviewFormat(ImageFormat.NV21);
						cameraParameters.setColorEffect(Camera.Parameters.EFFECT_NONE);
						// getSupportedAntibanding returns null when the camera has no antibanding
						// setting.
						if (cameraParameters.getSupportedAntibanding() != null) {
							if (cameraParameters.getSupportedAntibanding().contains(Camera.Parameters.ANTIBANDING_OFF)) {
						        cameraParameters.setAntibanding(Camera.Parameters.ANTIBANDING_OFF);
							}
						}
						Camera.Size bestSize;
						// If choosing or setting the best size throws, the smallest similar-ratio
						// size is tried instead with the same frame-rate logic.
						try {
	 						bestSize = getBestPreviewSize(width_, height_, cameraParameters);
	 						frameRate = getBestPreviewFrameRate(frameRate, cameraParameters);
	 						cameraParameters.setPreviewFrameRate(frameRate);
	 						cameraParameters.setPreviewSize(bestSize.width, bestSize.height);
						} catch (Exception bestPreviewSizeException) {
							// Fall back to the smallest supported size with a similar ratio
							bestSize = getSmallestPreviewSize(width_, height_, cameraParameters);
							frameRate = getBestPreviewFrameRate(frameRate, cameraParameters);
							cameraParameters.setPreviewFrameRate(frameRate);
	 						cameraParameters.setPreviewSize(bestSize.width, bestSize.height);
						}
						Log.i(TAG, "Camera (" + curCameraInfo.toString() + ") will be set to " + bestSize.width + "x" + bestSize.height + "@" + frameRate + "Hz.");
						
						// If the camera rejects these parameters, the outer catch releases it and
						// status stays REST.
						camera_.setParameters(cameraParameters);
						
						if (Build.VERSION.SDK_INT >= 8) {
							if (isUsingCameraSurfaceToShowPiP_) {
								if (isPortrait_) {
									// Portrait reports height as width so the composer lays out
									// the upright image.
									VideoComposerBridge.getInstance().setLocalVideoSize(bestSize.height, bestSize.width);
									VideoComposerBridge.getInstance().requestForcedLayout();
								} else {
									VideoComposerBridge.getInstance().setLocalVideoSize(bestSize.width, bestSize.height);
									VideoComposerBridge.getInstance().requestForcedLayout();
								}
								int displayOrientation = 0;
								if (Build.VERSION.SDK_INT >= 9) {
									displayOrientation = CameraUtils.computeCameraDisplayOrientation(camera_, curCameraInfo.getCameraID(), displayRotation_);
									if (Build.MODEL.toLowerCase().contains("htc glacier")) {
										// Device-specific extra rotation
										displayOrientation += 90;
										// Example: 270 plus the extra 90 is 360, which wraps to 0.
										displayOrientation %= 360;
									}
								} else if (Build.VERSION.SDK_INT == 8) {
									// API 8 path. Example: back camera with haveToRotate_ and
									// haveToFlip_ set gives 90 + 180 = 270.
									int cameraFacing = (curCameraInfo == CameraInfo.BACK_CAMERA) ? 0 : 1;
									int baseOrientation = haveToRotate_ ? 90 : 0;
									displayOrientation = ((cameraFacing == 0 && haveToFlip_) ? baseOrientation + 180 : baseOrientation) % 360;
								}
								camera_.setDisplayOrientation(displayOrientation);
							} else {
								camera_.setDisplayOrientation(0);
							}
						}
						// The camera may adjust the request, so the real size and format are read
						// back. Example: 352x288 NV21 at 12 bits per pixel gives 352*288*12/8 =
						// 152064 bytes, the same as the width*height*3/2 check in onPreviewFrame.
						Camera.Parameters cameraParametersTmp = camera_.getParameters();
						Camera.Size previewSize = cameraParametersTmp.getPreviewSize();
						curHeight_ = previewSize.height;
						curWidth_ = previewSize.width;
						PixelFormat pixelFormat = new PixelFormat();
						PixelFormat.getPixelFormatInfo(cameraParametersTmp.getPreviewFormat(), pixelFormat);
						curBitsPerPixel_ = pixelFormat.bitsPerPixel;
						int cameraBufferLength = (curWidth_ * curHeight_ * curBitsPerPixel_) / 8;
						camera_.setErrorCallback(this);
						cameraBuffer01_ = new byte[cameraBufferLength];
						cameraBuffer02_ = new byte[cameraBufferLength];
						cameraBuffer03_ = new byte[cameraBufferLength];
						// Buffers are queued before the callback is installed so the first frames
						// have somewhere to go.
						CameraUtils.invokeAddCallbackBuffer(camera_, cameraBuffer01_, TAG);
						CameraUtils.invokeAddCallbackBuffer(camera_, cameraBuffer02_, TAG);
						CameraUtils.invokeAddCallbackBuffer(camera_, cameraBuffer03_, TAG);
						CameraUtils.invokeSetPreviewCallbackWithBuffer(camera_, this, TAG);
						boolean setSurfaceForPreview = false;
						// The NVidia variant also needs a valid Surface before it is attached;
						// otherwise a non-null holder is enough.
						if (VideoComposerBridge.getInstance().isNVidia2Impl()) {
							setSurfaceForPreview = (surfaceHolder_ != null) && (surfaceHolder_.getSurface().isValid());
						} else {
							setSurfaceForPreview = surfaceHolder_ != null;
						}
						if (setSurfaceForPreview) {
							camera_.setPreviewDisplay(surfaceHolder_);
						} else {
							Log.i(TAG, "Surface holder not yet available.");
							// Preview starts with no display; setPreviewDisplay attaches one
							// later.
							camera_.setPreviewDisplay(null);
						}
						camera_.startPreview();
						Log.i(TAG, "CapturerVideo_Camera STARTED.");
						// Set only after startPreview returns; any exception before this releases
						// the camera and keeps REST.
						cameraStatus_ = CameraStatus.STATUS_RUNNING;
					} catch (Exception e) {
						Log.e(TAG, "Error during initialization of CapturerVideo_Camera. Exception: " + e.getMessage());
						if (camera_ != null) {
							camera_.release();
						}
						camera_ = null;
					}
				}
			}
		}
	}

	/**
	 * Releases everything only when not at REST, so repeated stops are harmless. The end log is
	 * written either way.
	 */
	private synchronized void internal_stop() {
		synchronized (MediaMutex.class) {
			if (cameraStatus_ != CameraStatus.STATUS_REST) {
				
				cameraStatus_ = CameraStatus.STATUS_REST;
				camera_.stopPreview();
				// Clears the callback so no more frames reach onPreviewFrame before release.
				camera_.setPreviewCallback(null);
				camera_.release();
				camera_ = null;
				cameraBuffer01_ = null;
				cameraBuffer02_ = null;
				cameraBuffer03_ = null;
				
				Log.i(TAG, "CapturerVideo_Camera was not in REST state and so was really stopped");
				
			}
			Log.i(TAG, "CapturerVideo_Camera STOPPED.");
		}
	}
	
	/**
	 * A lock always wins and stops the camera. Otherwise, for example, Java RUNNING with native
	 * REST still stops it.
	 */
	private synchronized void syncStatus() {
		if (locked_) {
			internal_stop();
		} else {
			if ((requestedNativeStatus_ == CameraStatus.STATUS_RUNNING) &&
				(requestedJavaStatus_ == CameraStatus.STATUS_RUNNING)
			   ) {
				internal_start();
			} else {
				internal_stop();
			}
		}
	}
	
	/**
	 * Only clears the static reference and the native pointer; the camera state is not touched.
	 */
	protected synchronized void detachNativeInstance() {
		instance_ = null;
		ptrToNativeCapturerVideo_Camera_ = 0;
		Log.d(TAG, "CapturerVideo_Camera release.");
	}
	
	public synchronized Camera getCamera() {
		return camera_;
	}
	
	public synchronized CameraStatus getCameraStatus() {
		return cameraStatus_;
	}
	
	public synchronized CameraInfo getCurCameraInfo() {
		return (useBackCamera_ ? CameraInfo.BACK_CAMERA : cameraInfo_);
	}
	
	/*
	 * getCurCameraInfoNotSynchronized
	 * 
	 * Same as getCurCameraInfo, without synchronization.
	 */
	public CameraInfo getCurCameraInfoNotSynchronized() {
		return (useBackCamera_ ? CameraInfo.BACK_CAMERA : cameraInfo_);
	}
	
	public synchronized CameraInfo getMainCameraInfo() {
		return cameraInfo_;
	}
	
	/**
	 * Keeps the camera stopped until unlock; the requested statuses are kept and applied again by
	 * unlock.
	 */
	public synchronized void lock() {
		locked_ = true;
		syncStatus();
	}
	
	protected native int native_onNextFrameBuffer(long ptrToNativeCapturerVideo_Camera,
												  byte[] frameBuffer,
												  int frameBufferLength,
												  int frameWidth,
												  int frameHeight,
												  boolean mirror,
												  boolean flip,
												  boolean rotate
												 );
	
	/**
	 * Only a server-died error changes state. It takes just MediaMutex, not the instance monitor,
	 * and it releases the camera only when the error is for the camera now held. Other codes are
	 * only logged.
	 */
	@Override
	public void onError(int errorCode, final Camera camera) {
		if (errorCode == Camera.CAMERA_ERROR_SERVER_DIED) {
			
			synchronized (MediaMutex.class) {
				if (cameraStatus_ != CameraStatus.STATUS_REST) {
				
					cameraStatus_ = CameraStatus.STATUS_REST;
	
					// Release only if the error refers to the camera currently in use
					if (camera == camera_) {
						camera_.stopPreview();
						camera_.setPreviewCallback(null);
						camera_.release();
						camera_ = null;
						cameraBuffer01_ = null;
						cameraBuffer02_ = null;
						cameraBuffer03_ = null;
					}
				
				}
				Log.e(TAG, "CapturerVideo_Camera STOPPED due server camera died.");
			}
			
			Log.e(TAG, "Camera SERVER DIED, camera will not work as expected.");
			
		} else {
			Log.e(TAG, "Camera ERROR (code=" + errorCode + ").");
		}
	}

	/**
	 * Not synchronized; reads the current fields directly. Frames arriving while not RUNNING are
	 * ignored and their buffer is not requeued.
	 */
	public void onPreviewFrame(byte[] frameBuffer,
							   Camera camera
							  ) {
		if ((camera_ != null) && (cameraStatus_ == CameraStatus.STATUS_RUNNING)) {
			// Expected NV21 length. Example: 320x240 gives 115200 bytes; a frame of any other
			// length is logged and skipped.
			int pictureSize = curHeight_ * curWidth_ * 3 / 2;
			if (pictureSize == frameBuffer.length) {
				native_onNextFrameBuffer(ptrToNativeCapturerVideo_Camera_,
										 frameBuffer,
										 frameBuffer.length,
										 curWidth_,
										 curHeight_,
										 haveToMirror_,
										 haveToFlip_,
										 haveToRotate_
										);
			} else {
				 Log.i(TAG, "Our CapturerVideo_Camera handler refused new frame " + 
							"because of size mismatch." +
							" Expected size: " + Integer.toString(pictureSize) + 
							" - Received size: " + Integer.toString(frameBuffer.length)
					  );
			}
			// Give the buffer back to the camera
			CameraUtils.invokeAddCallbackBuffer(camera, frameBuffer, TAG);
		}
	}
	
	/**
	 * The Java and native request methods only record a wish; syncStatus decides whether the
	 * camera really starts or stops.
	 */
	public synchronized void requestJavaStart() {
		Log.d(TAG, "Requested by Java a camera start.");
		requestedJavaStatus_ = CameraStatus.STATUS_RUNNING;
		syncStatus();
	}
	
	public synchronized void requestJavaStop() {
		Log.d(TAG, "Requested by Java a camera stop.");
		requestedJavaStatus_ = CameraStatus.STATUS_REST;
		syncStatus();
	}
	
	protected synchronized void requestNativeStart() {
		Log.d(TAG, "Requested by Native a camera start.");
		requestedNativeStatus_ = CameraStatus.STATUS_RUNNING;
		syncStatus();
	}
	
	protected synchronized void requestNativeStop() {
		Log.d(TAG, "Requested by Native a camera stop.");
		requestedNativeStatus_ = CameraStatus.STATUS_REST;
		syncStatus();
	}
	
	/*
	 * Sends an all-zero frame of the current size to the native side.
	 */
	public void sendBlackFrame() {
		// Uses the last negotiated size, so before any start it builds a zero-length buffer. All
		// orientation flags are sent as false.
		int pictureSize = curHeight_ * curWidth_ * 3 / 2;
		byte[] frameBuffer = new byte[pictureSize];
		for (int offset=0; offset < pictureSize; ++offset) {
			frameBuffer[offset] = 0x00;
		}
		native_onNextFrameBuffer(ptrToNativeCapturerVideo_Camera_,
								 frameBuffer,
								 frameBuffer.length,
								 curWidth_,
								 curHeight_,
								 false,
							 	 false,
								 false
								);
	}
	
	/**
	 * When stopped, the new values only take effect on the next start.
	 */
	public synchronized void setFormat(int width, int height, double frameRate) {
		width_ = width;
		height_ = height;
		frameRate_ = frameRate;
		if (cameraStatus_ == CameraStatus.STATUS_RUNNING) {
			/*
			 * Already started: restart it with the new values.
			 */
			internal_stop();
			internal_start();
		}
	}

	/**
	 * Combines display rotation, natural orientation and the camera's isRotated correction into
	 * resultRotation_, then picks flags per case and toggles them for mirrored cameras and
	 * specific devices. Example: a front camera with correction 90 at ROTATION_90 and natural
	 * portrait gives (90 + 90) % 360 = 180.
	 */
	public synchronized void setLayout(VideoLayout.Layout layout, int displayRotation, int naturalOrientation, boolean deviceSupportsRotationChange, boolean isUsingCameraSurfaceToShowPiP, boolean isNVidia2) {
		isNVidia2_ = isNVidia2;
		isPortrait_ = (layout == VideoLayout.Layout.LAYOUT_PORTRAIT);
		deviceSupportsRotationChange_ = deviceSupportsRotationChange;
		displayRotation_ = displayRotation;
		haveToFlip_ = false;
		haveToRotate_ = false;
		haveToMirror_ = false;
		isUsingCameraSurfaceToShowPiP_ = isUsingCameraSurfaceToShowPiP;
		naturalOrientation_ = naturalOrientation;
		final CameraInfo curCameraInfo = getCurCameraInfoNotSynchronized();
		final boolean usingBackCamera = curCameraInfo == CameraInfo.BACK_CAMERA;
		int degrees_CameraRotation = 0;
		
		// Values other than the four Surface rotations leave 0 degrees.
		switch (displayRotation_) {
		
			case Surface.ROTATION_0: { degrees_CameraRotation = 0; } break;
			case Surface.ROTATION_90: { degrees_CameraRotation = 90; } break;
			case Surface.ROTATION_180: { degrees_CameraRotation = 180; } break;
			case Surface.ROTATION_270: { degrees_CameraRotation = 270; } break;
		
		}
		
		int degrees_CameraRotationCorrection = curCameraInfo.isRotated() ?
												90 : 0;
	
		degrees_CameraRotation += (naturalOrientation_ == Configuration.ORIENTATION_LANDSCAPE) ?
								  90 : 0;
								
		/*
		 * Front camera rotates counterclockwise, back camera clockwise.
		 */
		if (!usingBackCamera) {
			// Front camera. Example: 90 degrees with no correction gives 90, then (360 - 90) % 360
			// = 270.
			resultRotation_ = (degrees_CameraRotation + degrees_CameraRotationCorrection) % 360;
			resultRotation_ = (360 - resultRotation_) % 360;
		} else {
			// Back camera. Example: correction 90 with 90 degrees gives (360 + 90 - 90) % 360 = 0.
			resultRotation_ = (360 + degrees_CameraRotationCorrection - degrees_CameraRotation) % 360;
		}

		Log.i(TAG, 
			  "Camera device is " + 
			  curCameraInfo.getDeviceName() + 
			  ", camera rotation would be " +
			  resultRotation_ + 
			  " degrees. isMirrored = " + 
			  curCameraInfo.isMirrored() +
			  ", isRotated = " + 
			  curCameraInfo.isRotated() + 
			  ", deviceSupportsRotation=" + 
			  deviceSupportsRotationChange +
			  ", isUsingCameraSurfaceToShowPiP=" + 
			  isUsingCameraSurfaceToShowPiP_ +
			  ", isUsingBackCamera=" + 
			  usingBackCamera +
			  ", isPortrait=" + 
			  isPortrait_
			 );
		
		switch (resultRotation_) {
		
			case 0: {
				
				haveToRotate_ = true;
				if (usingBackCamera) {
					
					haveToFlip_ = true;
					haveToMirror_ = true;
					
				} else {
					
					if (curCameraInfo.isRotated()) {
						
						haveToFlip_ = true;
						haveToMirror_ = true;
						
					}
					
				}
				
			} break;
			
			case 90: {
				
				haveToFlip_ = true;
				haveToMirror_ = true;

				break;
				
			}
			
			case 180: {
				
				haveToRotate_ = true;
				if (usingBackCamera) {
					
					haveToFlip_ = true;
					haveToMirror_ = true;
					
				} else {
					
					if (curCameraInfo.isRotated()) {
						
						haveToFlip_ = true;
						haveToMirror_ = true;
						
					}
					
				}
				// XOR inverts whatever the branch above set. For example, a front camera that is
				// not rotated ends with flip and mirror both true.
				haveToFlip_ ^= true;
				haveToMirror_ ^= true;

				break;
				
			}
			
			case 270: {
				
				if (!deviceSupportsRotationChange_ &&
					 curCameraInfo.isRotated()
				   ) {
					haveToRotate_ = true;
				}
		        
			} break;
			
		}
		
		// Applied after the rotation case, so a mirrored camera inverts whatever mirror value that
		// case chose.
		if (curCameraInfo.isMirrored()) {
			
			haveToMirror_ = !haveToMirror_;
			
		}
		
		/*
		 * Device-specific corrections
		 */
		if ((curCameraInfo == CameraInfo.FRONT_CAMERA_NV) && (resultRotation_ == 0)) {
			haveToFlip_ = !haveToFlip_;
			
		} else if ((curCameraInfo == CameraInfo.FRONT_CAMERA_NV) && (resultRotation_ != 0)) {
			haveToMirror_ = !haveToMirror_;
			
		} else if (curCameraInfo == CameraInfo.FRONT_CAMERA_MOTOROLA) {
			haveToFlip_ = !haveToFlip_;
			if (resultRotation_ != 0) {
				haveToMirror_ = !haveToMirror_;
			}
		} else if ((curCameraInfo == CameraInfo.FRONT_CAMERA_SAMSUNG) && (resultRotation_ == 0)) {
			haveToFlip_ = !haveToFlip_;
			haveToMirror_ = !haveToMirror_;
		}

		if (Build.MODEL.toLowerCase().contains("glacier") &&
			isPortrait_ &&
			Build.VERSION.SDK_INT >= 10 &&
			Build.VERSION.SDK_INT < 14 &&
			!usingBackCamera) {
			haveToFlip_ = !haveToFlip_;
		}
		if (Build.MODEL.toLowerCase().contains("a100") &&
			Build.VERSION.SDK_INT >= 11 &&
			Build.VERSION.SDK_INT < 14) {
			haveToFlip_ = !haveToFlip_;
		}
		if (isUsingCameraSurfaceToShowPiP_ &&
			!deviceSupportsRotationChange_ &&
			!usingBackCamera &&
			(curCameraInfo != CameraInfo.FRONT_CAMERA_HTC)
		   ) {
			haveToMirror_ = ! haveToMirror_;
		}
		if (Build.MODEL.toLowerCase().equals("kfjwi") || Build.MODEL.toLowerCase().equals("kfjwa")) {
			haveToFlip_ = !haveToFlip_;
			haveToMirror_ = !haveToMirror_;
		}
		
		// From API 14, display orientation can be changed during preview, so size and orientation
		// are updated in place; older levels restart through a Java stop/start.
		if (isUsingCameraSurfaceToShowPiP_ &&
			(cameraStatus_ == CameraStatus.STATUS_RUNNING)
		   ) {
			if (Build.VERSION.SDK_INT >= 14) {
				Camera.Size previewSize = camera_.getParameters().getPreviewSize();
				if (isPortrait_) {
					VideoComposerBridge.getInstance().setLocalVideoSize(previewSize.height, previewSize.width);
				} else {
					VideoComposerBridge.getInstance().setLocalVideoSize(previewSize.width, previewSize.height);
				}
				camera_.setDisplayOrientation(CameraUtils.computeCameraDisplayOrientation(camera_, curCameraInfo.getCameraID(), displayRotation_));
			} else {
				requestJavaStop();
				requestJavaStart();
			}
		}

	}
	
	/**
	 * Stores the holder for later starts. If a camera is open, it stops the preview, swaps the
	 * display and restarts only when RUNNING; if the restart fails, the camera is released.
	 */
	public synchronized void setPreviewDisplay(SurfaceHolder surfaceHolder) {
		synchronized (MediaMutex.class) {
			surfaceHolder_ = surfaceHolder;
			if (camera_ != null) {
				try {
					camera_.stopPreview();
				} catch (Exception stopPreviewException) {
					Log.e(TAG, "Error in stopPreview. Exception: " + stopPreviewException.getMessage());
				}
				try {
					camera_.setPreviewDisplay(surfaceHolder);
				} catch (Exception setPreviewDisplayException) {
					Log.e(TAG, "Error in setPreviewDisplay. Exception: " + setPreviewDisplayException.getMessage());
				}
				if (cameraStatus_ == CameraStatus.STATUS_RUNNING) {
					try {
						camera_.startPreview();
					} catch (Exception startPreviewException) {
						Log.e(TAG, "Error in startPreview. Exception: " + startPreviewException.getMessage());
						internal_stop();
					}
				}
			}
		}
	}

	public synchronized void unlock() {
		locked_ = false;
		syncStatus();
	}

	/**
	 * Switching only restarts a running camera. A stopped one picks up the new camera on its next
	 * start.
	 */
	public synchronized void useBackCamera(boolean useBackCameraRequest) {
		if (useBackCameraRequest != useBackCamera_) {
			useBackCamera_ = useBackCameraRequest;
			final boolean isRunning = (cameraStatus_ == CameraStatus.STATUS_RUNNING);
			if (isRunning) {
				requestJavaStop();
				requestJavaStart();
			}
		}
	}
	
	/**
	 * Not synchronized, unlike the other getters.
	 */
	public boolean usingBackCamera() {
		return useBackCamera_;
	}

}
