/*
 * Describes the video capture devices the app can open as a fixed set of shared static instances,
 * each pairing a display name with mirror and rotate flags and a facing.
 * getCameraInfoByDeviceNameAndModel maps a device name back to one of those instances, using the
 * phone model when one name is shared by two entries. Because the instances are static and shared,
 * a camera index stored through setCameraID is seen by every holder of that instance;
 * CameraUtils.createCamera writes it when it opens a front or back camera.
 */
package com.mellera.android.utils;

public class CameraInfo  
{
	public static enum Facing { CAMERA_FACING_UNKNOWN, CAMERA_FACING_BACK, CAMERA_FACING_FRONT };
	
	public static CameraInfo FRONT_CAMERA = new CameraInfo("Front Camera", false, false, Facing.CAMERA_FACING_FRONT);
	public static CameraInfo FRONT_CAMERA_HTC = new CameraInfo("Front Camera (HTC)", false, false, Facing.CAMERA_FACING_FRONT);
	public static CameraInfo FRONT_CAMERA_DELL = new CameraInfo("Front Camera (Dell)", false, false, Facing.CAMERA_FACING_FRONT);
	public static CameraInfo FRONT_CAMERA_NV = new CameraInfo("Front Camera (NVidia)", false, false, Facing.CAMERA_FACING_FRONT);
	public static CameraInfo FRONT_CAMERA_HUAWEI = new CameraInfo("Front Camera (Huawei)", false, false, Facing.CAMERA_FACING_FRONT);
	/**
	 * FRONT_CAMERA_SAMSUNG_ROTATED and FRONT_CAMERA_SAMSUNG share one device name and differ only
	 * in isRotated, so a name lookup alone can't choose between them. They are also the only
	 * entries with any flag set to true.
	 */
	public static CameraInfo FRONT_CAMERA_SAMSUNG_ROTATED = new CameraInfo("Front Camera (Samsung)", true, true,Facing.CAMERA_FACING_FRONT);
	public static CameraInfo FRONT_CAMERA_SAMSUNG = new CameraInfo("Front Camera (Samsung)", true, false,Facing.CAMERA_FACING_FRONT);
	public static CameraInfo FRONT_CAMERA_MOTOROLA = new CameraInfo("Front Camera (Motorola)", false, false, Facing.CAMERA_FACING_FRONT);
	public static CameraInfo BACK_CAMERA = new CameraInfo("Default Camera", false, false,Facing.CAMERA_FACING_BACK);
	
    /**
     * Compares cameraVideoDeviceName case-insensitively against each entry's name in a fixed order
     * and returns the first match, or null when none matches. cameraVideoDeviceName must not be
     * null. deviceModel is read only on the shared-name branch, where it is upper-cased and
     * searched for each listed code as a substring.
     */
    public static CameraInfo getCameraInfoByDeviceNameAndModel(String cameraVideoDeviceName, String deviceModel)
    {
        CameraInfo result = null;
        if (cameraVideoDeviceName.equalsIgnoreCase(FRONT_CAMERA.getDeviceName()))
            result = FRONT_CAMERA;
        else
            if (cameraVideoDeviceName.equalsIgnoreCase(FRONT_CAMERA_DELL.getDeviceName()))
                result = FRONT_CAMERA_DELL;
            else
                if (cameraVideoDeviceName.equalsIgnoreCase(FRONT_CAMERA_HTC.getDeviceName()))
                    result = FRONT_CAMERA_HTC;
                else
                    if (cameraVideoDeviceName.equalsIgnoreCase(FRONT_CAMERA_HUAWEI.getDeviceName()))
                    	result = FRONT_CAMERA_HUAWEI;
                    else
                        if (cameraVideoDeviceName.equalsIgnoreCase(FRONT_CAMERA_MOTOROLA.getDeviceName()))
                            result = FRONT_CAMERA_MOTOROLA;
                        else
                            if (cameraVideoDeviceName.equalsIgnoreCase(FRONT_CAMERA_NV.getDeviceName()))
                                result = FRONT_CAMERA_NV;
                            else
                                if (cameraVideoDeviceName.equalsIgnoreCase(FRONT_CAMERA_SAMSUNG.getDeviceName()))
                                {
                                	// These models use the non-rotated Samsung front camera; all others are rotated.
                                	if (deviceModel.toUpperCase().contains(("SGH-T959V")))
                                		result = FRONT_CAMERA_SAMSUNG;
                                    else
                                    if (deviceModel.toUpperCase().contains(("SGH-T839")))
		                                result = FRONT_CAMERA_SAMSUNG;
                                        else
                                        if (deviceModel.toUpperCase().contains(("SGH-I997")))
                                            result = FRONT_CAMERA_SAMSUNG;
                                        else
                                            if (deviceModel.toUpperCase().contains(("SCH-I510")))
                                                result = FRONT_CAMERA_SAMSUNG;
                                    else
		                                result = FRONT_CAMERA_SAMSUNG_ROTATED;
                                }	
                                else                                
                                	if (cameraVideoDeviceName.equalsIgnoreCase(BACK_CAMERA.getDeviceName()))
                                		result = BACK_CAMERA; 
                                         	
        return result;
    }

    private Facing facing_;
    private boolean isMirrored_, isRotated_;
    /**
     * Stays 0 until setCameraID records a platform camera index; in CameraUtils.createCamera only
     * FRONT_CAMERA and BACK_CAMERA receive one.
     */
    private int cameraID_ = 0;
    private String MMEnumeratorCapturerVideoName_ = "";
    
	/**
	 * Private, so the static entries above are the only instances; deviceName becomes the value
	 * that getDeviceName returns and that every lookup compares against.
	 */
	private CameraInfo(String deviceName, boolean isMirrored, boolean isRotated, Facing camFacing) 
	{
		isMirrored_ = isMirrored;
	    isRotated_ = isRotated;
	    facing_ = camFacing;
	    MMEnumeratorCapturerVideoName_ = deviceName;
	}

	public int getCameraID() 
	{
		return cameraID_;
	}

	public String getDeviceName() 
	{
		return MMEnumeratorCapturerVideoName_;
	}

	public Facing getFacing() 
	{
		return facing_;
	}
		
	public boolean isMirrored() { return isMirrored_; }
	
	public boolean isRotated() { return isRotated_; }
		
	public void setCameraID(int cameraID) 
	{
		cameraID_ = cameraID;
	}

	@Override
	public String toString() 
	{
		return "CameraInfo [" + MMEnumeratorCapturerVideoName_ + ", isMirrored=" + isMirrored_ + ", isRotated_="
				+ isRotated_ + ", facing_=" + facing_ + "]";
	}
}
