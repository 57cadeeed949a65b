package com.mellera.dylogicmmandroid;

import android.hardware.Camera;
import android.util.Log;

/**
 * Android OS video enumerator.
 * 
 */
public class MMEnumeratorCapturerVideo_Android
{
    /**
     * Checks whether the primary camera reports at least two entries in the
     * camera-sensor-values property, which marks the nVidia driver.
     * 
     * @return True if the nVidia driver is in use, false otherwise
     */
    public static boolean isFrontCameraNVidiaDriverAvailable()
    {
        try
        {
            // open() returns null when there is no back-facing camera and throws when the camera
            // cannot be opened. The throw ends in the catch, which returns false.
            Camera tmpCamera = Camera.open();                    // Primary cam opening.
            if (tmpCamera != null)
            {                                               // Succesfull opening.
                Camera.Parameters tmpCamParameters = tmpCamera.getParameters();
                // Released before parsing, so the camera is held only for the parameter query.
                tmpCamera.release();

                String values = tmpCamParameters.get("camera-sensor-values");
                if (values != null && values.length() > 0)
                {                           // Property Exists.
                    String [] tokens = values.split(",");        // Property tokens.
                    // split() drops trailing empty strings. "a,b" gives 2 tokens and true, while
                    // "a," gives 1 token and false.
                    if (tokens.length >= 2)
                    {                                   // Driver in use.
                        return true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e("Miroid.MMEnumeratorCapturerVideo_Camera", "Exception while checking for nVidia driver: " + e.getMessage());
        }

        return false;
    }
}
