package com.mellera.softphone.core;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mellera.dylogicmmandroid.VideoComposerBridge;

/**
 * Implementation of output Surface in VideoLayout. The class implement callback
 * on SurfaceHolder object.
 */
class HwOutSurface extends SurfaceView
        implements SurfaceHolder.Callback {

    /**
     * Indicates if object is destroyed or not.
     */
    public volatile boolean isDestroyed_ = false;

    /**
     * Constructor of Surface class.
     * @param context Application level context.
     */
    public HwOutSurface(Context context) {
        super(context);

        // All three constructors run initOutSurface, so views made in code and views inflated from
        // XML are set up the same way.
        Log.i("MelleraSDK.VideoLayout", "HwOutSurface object was created");
        initOutSurface();
    }

    /**
     * Constructor of Surface class.
     * @param context Application level context.
     * @param attrs Attributes of view.
     */
    public HwOutSurface(Context context, AttributeSet attrs) {

        super(context, attrs);

        Log.i("MelleraSDK.VideoLayout",
                "HwOutSurface object was created with attrs");

        initOutSurface();
    }

    /**
     * Constructor of Surface class. Invoked by inflater.
     * @param context Application level context.
     * @param attrs Attributes of View, passed to super class.
     * @param defStyle Default style.
     */
    public HwOutSurface(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        Log.i("MelleraSDK.VideoLayout",
                "HwOutSurface object was created with attrs and defStyle");

        initOutSurface();
    }

    /**
     * Initialize Surface object by settings.
     */
    private void initOutSurface() {
        SurfaceHolder holder = getHolder();
        // The callback must be registered so that surfaceChanged can pass the surface on to
        // VideoLayout.
        holder.addCallback(this);
        // Requests a 24-bit RGB surface with push buffers for the remote video output.
        holder.setFormat(PixelFormat.RGB_888);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Callback method of SurfaceHolder.Callback. When surface of holder is
     * changed.
     * @param holder Instance of SurfaceHolder.
     * @param format Format of surface.
     * @param width Width of surface.
     * @param height Height of surface.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {

        Log.i("MelleraSDK.VideoLayout", "HwOutSurface has changed w:" + width
                + " h:" + height);

        // The surface is handed only to the most recently created VideoLayout. This happens on
        // every change, not on creation, so the layout gets the surface once its size is known.
        VideoLayout videoLayout = VideoLayout.getLastInstance();

        videoLayout.setOutSurface(getHolder().getSurface());

        // The remote video size follows the surface size in pixels on every change.
        VideoComposerBridge.getInstance().setRemoteVideoSize(width, height);
    }

    /**
     * Callback method of SurfaceHolder.Callback. When surface of holder is
     * created.
     * @param holder Reference to surface holder.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Nothing is passed on here; the surface reaches VideoLayout in surfaceChanged.
        Log.i("MelleraSDK.VideoLayout", "HwOutSurface has been created");
    }

    /**
     * Callback method of SurfaceHolder.Callback. When surface of holder is
     * destroyed.
     * @param holder Reference to surface holder.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("MelleraSDK.VideoLayout", "HwOutSurface has been destroyed");

        // Volatile because the flag is set in this callback and may be read from other threads.
        // Nothing shown ever resets it to false.
        isDestroyed_ = true;
    }
}
