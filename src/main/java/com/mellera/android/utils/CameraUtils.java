/*
 * Opens and configures Android cameras, mostly through reflection, so the same code runs whether
 * or not the platform or vendor camera classes and methods exist. createCamera turns a CameraInfo
 * device name into an open Camera: it tries the matching platform or vendor route first and falls
 * back to other openers when that yields nothing, with getNumberOfCameras and openDellCamera
 * serving it. computeCameraDisplayOrientation derives the preview rotation,
 * checkSupportedFlasherTorch probes for torch flash, and the two invoke methods reach the
 * buffered-preview API through Method objects cached in shared static fields.
 */
package com.mellera.android.utils;

import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.util.Log;
import android.view.Surface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class CameraUtils 
{
    /**
     * Looked up on the first invokeAddCallbackBuffer call and reused afterwards; null means no
     * lookup has succeeded yet.
     */
    private static Method addCallbackBufferMethod_ = null; 
    private static Method setPreviewCallbackWithBuffer_ = null;
    /**
     * Loaded by whichever invoke method runs first and then reused by both, while each keeps its
     * own Method cache beside it.
     */
    private static Class<?> cameraClass_ = null;
	
	/**
	 * Opens the default camera only long enough to read its supported flash modes, then releases
	 * it. Any exception, including a failed open, is logged and yields false, so false means
	 * either no torch mode or that the probe could not run.
	 */
	public static boolean checkSupportedFlasherTorch()
	{
		boolean isSupportedTorchMode = false;
        
		try
		{
		    Camera camera = Camera.open(); 
		    Parameters params = camera.getParameters();
		    List<String> flashModes = params.getSupportedFlashModes();
		    // getSupportedFlashModes() returns null when the camera has no flash.
		    isSupportedTorchMode = flashModes != null && flashModes.contains(Parameters.FLASH_MODE_TORCH);
		    camera.release();
		}
		catch (Exception e) {
		    Log.e("CameraUtils", "Error during usage of camera Flash. Exception="+e.getMessage());
		}

		return isSupportedTorchMode;
	}
	
	/**
	 * Returns the degrees to rotate the preview for camera index cameraId, given a
	 * Surface.ROTATION_* constant. Any reflection failure returns 0, and an unrecognized rotation
	 * counts as 0 degrees.
	 */
	public static int computeCameraDisplayOrientation(Camera camera, int cameraId, int rotation) 
	{
        int degrees = 0;
        int displayOrientation = 0;

        try 
        {
            Class<?> cameraClass = Class.forName("android.hardware.Camera");
            Class<?> cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
		    Object cameraInfo = cameraInfoClass.newInstance();

            // getCameraInfo is static, hence the null receiver; it fills the cameraInfo instance
            // in place with the facing and orientation read below.
            cameraClass.getMethod("getCameraInfo", java.lang.Integer.TYPE,cameraInfoClass).invoke(null, cameraId, cameraInfo);

		    switch (rotation) {
		        case Surface.ROTATION_0:
		            degrees = 0;
		            break;
		        case Surface.ROTATION_90:
		            degrees = 90;
		            break;
		        case Surface.ROTATION_180:
		            degrees = 180;
		            break;
		        case Surface.ROTATION_270:
		            degrees = 270;
		            break;
		    }
		    
		    int facing = cameraInfo.getClass().getField("facing").getInt(cameraInfo);
		    int orientation = cameraInfo.getClass().getField("orientation").getInt(cameraInfo);
		    
		    // Example: a front camera with orientation 270 on a display at ROTATION_90 gives (270
		    // + 90) % 360 = 0, then (360 - 0) % 360 = 0; the second modulo keeps a zero sum from
		    // becoming 360.
		    if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		        // front-facing: compensate for the mirror
		        displayOrientation = (orientation + degrees) % 360;
		        displayOrientation = (360 - displayOrientation) % 360;
		    } else { // back-facing
		        // Adding 360 before the modulo keeps the result non-negative: orientation 90 at
		        // ROTATION_180 gives (90 - 180 + 360) % 360 = 270.
		        displayOrientation = (orientation - degrees + 360) % 360;
		    }
            
		} 
		catch (NullPointerException e) {
	    } 
		catch (ClassNotFoundException e) {
	    } 
		catch (NoSuchMethodException e) {
	    } 
		catch (NoSuchFieldException e) {
	    } 
		catch (IllegalAccessException e) {
	    } 
		catch (InvocationTargetException e) {
	    } 
		catch (InstantiationException e) {
	    } 
		catch (SecurityException e) {
	    }	

		return displayOrientation;
    }
	
	/**
	 * Dispatches on cameraVideoDeviceName, which must not be null, comparing it case-insensitively
	 * against the CameraInfo names to pick one opening route per device kind. A name that matches
	 * none goes straight to the fallback at the end, as does any route that leaves camera null.
	 */
	@SuppressWarnings("deprecation")
	public static Camera createCamera(String cameraVideoDeviceName)
	{
	    Camera camera = null;

	    if (cameraVideoDeviceName.equalsIgnoreCase(CameraInfo.FRONT_CAMERA.getDeviceName()) ||
	    	cameraVideoDeviceName.equalsIgnoreCase(CameraInfo.BACK_CAMERA.getDeviceName()))
	    {
	        // The front and back names share this branch, so the facing to search for is chosen
	        // here.
	        boolean isFront = cameraVideoDeviceName.equalsIgnoreCase(CameraInfo.FRONT_CAMERA.getDeviceName());
            try
            {
                Class<?> cameraClass = Class.forName("android.hardware.Camera");
                Class<?> cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
                
                // When the count lookup fails it returns -1, the loop below does not run, and
                // camera stays null for the fallback.
                int count = getNumberOfCameras();
            	// One CameraInfo instance is reused for every index, since getCameraInfo
            	// overwrites its fields on each call.
            	Object cameraInfo = cameraInfoClass.newInstance();
                java.lang.reflect.Field facing = cameraInfo.getClass().getField("facing");
                java.lang.reflect.Method getCameraInfo = cameraClass.getMethod("getCameraInfo", java.lang.Integer.TYPE,cameraInfoClass);
	            
	            for (int i = 0; i < count; i++) {	           		            

                	getCameraInfo.invoke(null, i, cameraInfo);
                	int cameraFacing = facing.getInt(cameraInfo);

                    // The first camera whose facing matches is opened by index, and that index is
                    // stored on the shared static CameraInfo entry so later code can read it
                    // through getCameraID.
                    if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT && isFront) 
                    {
                    	camera = (Camera) cameraClass.getMethod("open", java.lang.Integer.TYPE).invoke(null, i);
                        CameraInfo.FRONT_CAMERA.setCameraID(i);
                        break;
                    }
	            	
	                if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK && !isFront)
	                {
	                	camera = (Camera) cameraClass.getMethod("open", java.lang.Integer.TYPE).invoke(null, i);
                        CameraInfo.BACK_CAMERA.setCameraID(i);
                        break;	                	
	                }
	            }
            }
            catch (NullPointerException e) {
            } catch (ClassNotFoundException e) {
            } catch (NoSuchMethodException e) {
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (InstantiationException e) {
            } catch (SecurityException e) {
            }            
	    }
	    else
	    if (cameraVideoDeviceName.equalsIgnoreCase(CameraInfo.FRONT_CAMERA_HTC.getDeviceName())) {
            try {
                // This route needs the vendor class to be present; when it is missing the
                // exception is swallowed, camera stays null and the fallback below runs.
                Class<?> c = Class.forName("android.hardware.HtcFrontFacingCamera");
                java.lang.reflect.Method getCamera = c.getMethod("getCamera");
                camera = (Camera) getCamera.invoke(null);
            } catch (NoSuchMethodException e) {
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            } catch (ClassNotFoundException e) {
            }
	    }
	    else
        if (cameraVideoDeviceName.equalsIgnoreCase(CameraInfo.FRONT_CAMERA_DELL.getDeviceName())) {
            camera = openDellCamera(true);
        }
        else
        if (cameraVideoDeviceName.equalsIgnoreCase(CameraInfo.FRONT_CAMERA_NV.getDeviceName())) {
            try {
                // If opening or setting the parameter throws, any camera already opened is
                // released before camera is nulled, so the fallback does not run while this one is
                // still held.
                camera = Camera.open();
                Camera.Parameters params = camera.getParameters();
                params.set("camera-sensor", 0);
                camera.setParameters(params);
            } catch (Exception e) {
                if (camera != null)
                    camera.release();
                camera = null;
            }
        }
        else
        if (cameraVideoDeviceName.equalsIgnoreCase(CameraInfo.FRONT_CAMERA_HUAWEI.getDeviceName())) {
            try {
                Class<?> c = Class.forName("android.hardware.CameraSlave");
                java.lang.reflect.Method getCamera = c.getMethod("open");
                camera = (Camera) getCamera.invoke(null, 1);
            } catch (NoSuchMethodException e) {
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            } catch (ClassNotFoundException e) {
            }
        }
        else
        if (cameraVideoDeviceName.equalsIgnoreCase(CameraInfo.FRONT_CAMERA_SAMSUNG.getDeviceName())) {
            // Only the parameter step is inside the try, so a failure there releases the opened
            // camera before falling back.
            camera = Camera.open();
	        Camera.Parameters params = camera.getParameters();
	        try {
		        params.set("camera-id", 2); // selects the front camera
	            camera.setParameters(params);
            } catch (Exception e) {
                camera.release();
                camera = null;
            }
        }
	    else
        if (cameraVideoDeviceName.equalsIgnoreCase(CameraInfo.FRONT_CAMERA_MOTOROLA.getDeviceName())) {
		    try {
                Class<?> c = Class.forName("com.motorola.hardware.frontcamera.FrontCamera");
                java.lang.reflect.Method getCamera = c.getDeclaredMethod("getFrontCamera", (Class<?>[])null);
                camera = (Camera) getCamera.invoke(null, (Object[])null);
            } catch (NoSuchMethodException e) {
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            } catch (ClassNotFoundException e) {
            }
		}
		
        // If no camera could be opened, fall back to the Dell back camera
        // and then to the default camera.
        if ( camera == null )
        {
            // openDellCamera(false) passes index 2 to the vendor opener; if that fails too,
            // Camera.open() is the last attempt and its result is returned as is, which can still
            // be null.
            camera = openDellCamera(false);
            if (camera == null)
            {
            	camera = Camera.open();
            }
        }

        return camera;
	}
	
	/**
	 * Calls Camera.getNumberOfCameras through reflection and returns -1 on any of the caught
	 * lookup or invocation failures, so callers must treat a negative count as unknown.
	 */
	public static int getNumberOfCameras()
	{
		int count = -1;
        try {
            Class<?> c = Class.forName("android.hardware.Camera");
            java.lang.reflect.Method getNumberOfCameras = c.getMethod("getNumberOfCameras");
            count = (Integer) getNumberOfCameras.invoke(null);
        }
        catch (NullPointerException e) {
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        } catch (SecurityException e) {
        }

        return count;
    }
	
	/**
	 * Looks up addCallbackBuffer once and reuses it. The result is false when the class or method
	 * is missing, or when the invocation throws InvocationTargetException or
	 * IllegalAccessException.
	 */
	@SuppressWarnings("deprecation")
	public static boolean invokeAddCallbackBuffer(Camera camera, byte[] buffer, String logTag)
	{
		boolean isSucceeded = true;

		try 
		{
			if (CameraUtils.cameraClass_ == null)
				CameraUtils.cameraClass_ = Class.forName("android.hardware.Camera");

			if (CameraUtils.addCallbackBufferMethod_ == null)
				CameraUtils.addCallbackBufferMethod_ = CameraUtils.cameraClass_.getMethod("addCallbackBuffer", byte[].class);
		}
		catch (ClassNotFoundException e) 
		{
			return false;
		}
		catch (NoSuchMethodException e)
		{
			return false;
		}	
		
		try 
		{
			CameraUtils.addCallbackBufferMethod_.invoke(camera, buffer);	
		} 
		catch (InvocationTargetException ite) 
		{
		    Log.e(logTag, "Reflection error", ite);
		    isSucceeded = false;
		} 
		catch (IllegalAccessException ia) 
		{
			Log.e(logTag, "Reflection error", ia);
			isSucceeded = false;
		}					
		
		return isSucceeded;
	}
	
	/**
	 * Installs previewCallback through the buffered-preview API with the same lazy lookup as
	 * invokeAddCallbackBuffer, finding the Method once, keeping it in
	 * setPreviewCallbackWithBuffer_ and reusing it. It returns false without logging when the
	 * class or method is missing, and false with a log entry under logTag when the invocation
	 * throws InvocationTargetException or IllegalAccessException.
	 */
	@SuppressWarnings("deprecation")
	public static boolean invokeSetPreviewCallbackWithBuffer(Camera camera, PreviewCallback previewCallback, String logTag)
	{
		boolean isSucceeded = true;

		try 
		{
			if (CameraUtils.cameraClass_ == null)
				CameraUtils.cameraClass_ = Class.forName("android.hardware.Camera");

			if (CameraUtils.setPreviewCallbackWithBuffer_ == null)
				CameraUtils.setPreviewCallbackWithBuffer_ = CameraUtils.cameraClass_.getMethod("setPreviewCallbackWithBuffer", PreviewCallback.class);
		}
		catch (ClassNotFoundException e) 
		{
			return false;
		}
		catch (NoSuchMethodException e)
		{
			return false;
		}	
		
		try 
		{
			CameraUtils.setPreviewCallbackWithBuffer_.invoke(camera, previewCallback);	
		} 
		catch (InvocationTargetException ite) 
		{
		    Log.e(logTag, "Reflection error", ite);
		    isSucceeded = false;
		} 
		catch (IllegalAccessException ia) 
		{
			Log.e(logTag, "Reflection error", ia);
			isSucceeded = false;
		}					
		
		return isSucceeded;
	}

    /**
     * Opens a camera through a vendor extension class by reflection, passing 1 when isFront is
     * true and 2 otherwise. It returns null when the class or method is missing or the call fails
     * with one of the caught reflection exceptions.
     */
    private static Camera openDellCamera(boolean isFront)
	{
        Camera camera = null;
        try {
            Class<?> c = Class.forName("com.dell.android.hardware.CameraExtensions");
            java.lang.reflect.Method getCamera = c.getMethod("open", java.lang.Integer.TYPE);
            camera = (Camera) getCamera.invoke(null, isFront?1:2);
        } catch (NoSuchMethodException e) {
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        } catch (ClassNotFoundException e) {
        }

        return camera;
	}
}
