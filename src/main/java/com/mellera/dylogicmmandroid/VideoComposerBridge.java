/*
 * Bridges Java UI code and a native video compositor through a lazily created singleton that holds
 * an opaque native handle. initNativeSide sets the handle once and releaseNativeSide clears it.
 * Most calls forward to native code only while the handle is nonzero, so before init or after
 * release they do nothing or return false or an empty Rect. onRender drives frame rendering with a
 * bounded retry loop and 30 fps pacing; the inRender_ flag makes overlapping calls return at once,
 * and signalQuit stops it. The class also builds watermark and text images as I420 or ARGB
 * buffers, and turns the surface size into JSON video-format requests for a LineHandler.
 */
package com.mellera.dylogicmmandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.mellera.softphone.core.ApplicationHandler;
import com.mellera.softphone.core.LineHandler;
import com.mellera.softphone.core.VideoLayout;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most methods synchronize on the singleton, which serializes native calls. onRender is not
 * synchronized: it holds the lock only inside each callRender and sleeps outside it.
 */
public class VideoComposerBridge
                implements View.OnTouchListener
{

    private final static String TAG = "MelleraSDK.VideoComposerAndroid";

    /**
     * Zero means no native side. Only initNativeSide sets it, and only from zero, so a second init
     * without a release is ignored.
     */
    private long ptrToNativeSide_;
    private long lastThreeSecsStart_ = 0;
    private int lastThreeSecsFps_ = 0;

    /**
     * Reentry guard for onRender; setInRender sets it and clearInRender clears it at the end of
     * onRender.
     */
    private volatile boolean inRender_;
    private volatile boolean inCall_ = false;
    /**
     * Set by signalQuit and never cleared; onRender checks it before and during its retry loop.
     */
    private volatile boolean applicationQuit_ = false;

	private ByteBuffer trialBuf_;

    private static VideoComposerBridge singleton_;

    private VideoLayout videoLayout_;
	private VideoComposerRenderer renderer_;
    private long startTime_;
    private long endTime_;

    /**
     * Surface size recorded by setVideoSize; only requestNewVideoFormat reads it.
     */
    private int surfaceWidth_;
    private int surfaceHeight_;

    private volatile boolean isRenderingH239_;

    /**
     * Private, so the only instance comes from getInstance; it starts with inRender_ cleared.
     */
    private VideoComposerBridge()
    {
        Log.i(TAG, "VideoComposerBridge()");
        clearInRender();
    }

    // JNI CALLS

	protected native boolean native_isH264HwDecodingCapable(long ptrToNativeSide);

	protected native void native_onInitGraphic(long ptrToNativeSide, int width, int height);

    protected native void native_onChangeLayout(long ptrToNativeSide, int width, int height, int rotation, int orientation);

	protected native int native_onRender(long ptrToNativeSide, boolean forceRender);

    protected native void native_onRenderToBuffer(long ptrToNativeSide, int[] bufferWidthHeight, ByteBuffer buffer);

    protected native boolean native_videoHaveToUpdate(long ptrToNativeSide);

    protected native void native_setLocalVideoSize(long ptrToNativeSide, int width, int height);

    protected native void native_setLocalVideoPosition(long ptrToNativeSide, int x, int y);

    protected native void native_setLocalVideoVisible(long ptrToNativeSide, boolean visible);

    protected native void native_setRemoteImageRenderingEnabled(boolean enableRemoteImageRendering);

    protected native void native_setRemoteVideoSize(long ptrToNativeSide, int width, int height);

    protected native void native_setAreaSize(long ptrToNativeSide, int width, int height);

    protected native void native_setOrientation(long ptrToNativeSide, int orientation);

	protected native void native_useCameraSurfaceToShowPiP(long ptrToNativeSide, boolean enable);

    protected native void native_Sleep(int msecs);

    protected native long native_getTimeMillis();

    protected native void native_setInCall(long ptrToNativeSide, boolean set);

    protected native void native_setInCallBackgroundColor(long ptrToNativeSide, int topLeft, int topRight, int bottomRight, int bottomLeft);

    protected native void native_setLocalVideoLayout(long ptrToNativeSide, int localMediaLayout);

    protected native void native_getLocalVideoPosition(long ptrToNativeSide, int[] position);

    protected native boolean native_getLocalVideoVisible(long ptrToNativeSide);

    protected native void native_getRemoteVideoPosition(long ptrToNativeSide, int[] position);

    protected native boolean native_getRemoteVideoVisible(long ptrToNativeSide);

    protected native boolean native_isNVidia2Impl();

    protected native boolean native_isFastOpenGL(long ptrToNativeSide);

	/**
	 * Returns the native result, and onRender treats 0 as an incomplete render and retries.
	 * Without a native side it returns 1, which ends that retry loop at once.
	 */
	private synchronized int callRender(boolean forced)
	{
		if (ptrToNativeSide_ != 0)
		{
			return native_onRender(ptrToNativeSide_, forced);
		}

		// Error
		return 1;
	}

    /**
     * Lazy creation happens under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized VideoComposerBridge getInstance() {
        if (singleton_ == null) {
            singleton_ = new VideoComposerBridge();
        }

        return singleton_;
    }

    public synchronized void changeLayout(int width, int height, int rotation, int orientation) {
        if (ptrToNativeSide_!=0) native_onChangeLayout(ptrToNativeSide_, width, height, rotation, orientation);
    }

	public void cleanH239Rx() {
		isRenderingH239_ = false;
	}

    public synchronized void clearInRender() {
        inRender_ = false;
    }

    /**
     * Draws two centered white text lines on black, at 3/6 and 4/6 of the height, with the tag in
     * the first line. It then converts the bitmap into a direct I420 buffer.
     */
    public ByteBuffer createBitmap(int width, int height, String tag)
    {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(0xff000000);

		Paint paint = new Paint();
		paint.setColor(0xffffffff);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(14);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.SANS_SERIF);
		c.drawText(String.format("MCS Client SDK licensed to %s.", tag), width / 2, height / 6 * 3, paint);
		c.drawText("Not to be distributed.", width / 2, height / 6 * 4, paint);

		// I420 layout is a full Y plane followed by quarter-size U and V planes. For 320x240, U
		// starts at 76800, V at 96000, and the total is 115200 bytes.
		int I420Size = width * height * 3 / 2;
		int offset0=0,offset1=width * height,offset2=width * height + width * height  / 4;
		int[] pixels = new int[width * height ];
		System.gc();
		Runtime.getRuntime().gc();

        byte i420data[] = new byte[(I420Size)];
		ByteBuffer yuvBuf = ByteBuffer.allocateDirect(I420Size);
        int y, u, v;
        int r, g, bl;

        // Convert the ARGB pixels to I420: full Y plane, then U and V subsampled 2x2
        b.getPixels(pixels,0,width,0, 0,width,height);
        y = offset0;
        u = offset1;
        v = offset2;
        for( int j = 0; j < height; j++){
            int index = j*width;
            for (int i = 0; i < width; i++) {
                r = (0xff&(pixels[index]>>16));
                g = (0xff&(pixels[index]>>8));
                bl = (0xff&pixels[index]);
                // Fixed-point BT.601 limited-range luma: a black pixel gives ((0+128)>>8)+16 = 16.
                i420data[y++] =  (byte)(((66 * r+ 129 * g + 25 * bl+ 128)>>8)+16);
                // Chroma comes from the top-left pixel of each 2x2 block, without averaging.
                if (j % 2 == 0 && i % 2 == 0)
                {
                    // Addition binds tighter than &, so the mask applies after the +128 offset.
                    // Black gives 128 for both U and V.
                    i420data[u++]= (byte) (((-38 * r - 74 * g + 112 * bl + 128)>>8)+128&0xff);
                    i420data[v++]= (byte) (((112 * r - 94 * g - 18 * bl + 128)>>8)+128&0xff);
                }

                index++;
            }
        }
        // put advances the position to I420Size, so readers that honor position must rewind the
        // buffer or use absolute access.
        yuvBuf.put(i420data);
        return yuvBuf;
    }

    /**
     * Replaces any current layout with a new VideoLayout that receives this bridge.
     */
    public synchronized VideoLayout createSurface(Context activity, boolean isOverlap, VideoLayout.Layout local, int pipPos, boolean callFullScreen)
    {
        Log.i(TAG, "createSurface");
        startTime_ = 0;

        videoLayout_ = new VideoLayout(activity, this, isOverlap, local, pipPos, callFullScreen);

        return videoLayout_;
    }

    public synchronized void destroySurface() {
        Log.i(TAG, "destroySurface");

        if (videoLayout_!=null) {
            videoLayout_ = null;
        }
    }

	public synchronized boolean getH239Rendering() {
		return isRenderingH239_;
	}

    public synchronized boolean getInCall() {
        return inCall_;
    }

    public synchronized boolean getInRender() {
        return inRender_;
    }

    /**
     * Native code fills left, top, right and bottom in that order; without a native side the
     * result is an empty Rect at 0,0.
     */
    public synchronized Rect getLocalVideoPosition() {
        int[] position = {0, 0, 0, 0};
        if (ptrToNativeSide_!=0) native_getLocalVideoPosition(ptrToNativeSide_, position);
        return new Rect(position[0], position[1], position[2], position[3]);
    }

    public synchronized boolean getLocalVideoVisible() {
        return (ptrToNativeSide_==0?false:native_getLocalVideoVisible(ptrToNativeSide_));
    }

	public ByteBuffer getRGBBufferFromBitmap(Bitmap bmp)
	{
		// Sized at 4 bytes per pixel, which matches ARGB_8888 bitmaps such as those from
		// getRGBBufferFromText.
		ByteBuffer rgbBuffer = ByteBuffer.allocateDirect(bmp.getWidth() * bmp.getHeight() * 4);
		bmp.copyPixelsToBuffer(rgbBuffer);
		return rgbBuffer;
	}

	public ByteBuffer getRGBBufferFromText(String text, int width, int height, int fontSize)
	{
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(0xffffffff);

		Paint paint = new Paint();
		paint.setColor(0xff000000);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(fontSize);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.DEFAULT);

		// Text is centered horizontally, with its baseline fontSize + 4 pixels above the bottom;
		// height 64 and fontSize 20 give baseline y = 40.
		c.drawText(text, width >> 1, height - fontSize - 4, paint);

		return getRGBBufferFromBitmap(b);
	}

	public synchronized Rect getRemoteVideoPosition() {
        int[] position = {0, 0, 0, 0};
        if (ptrToNativeSide_!=0) native_getRemoteVideoPosition(ptrToNativeSide_, position);
        return new Rect(position[0], position[1], position[2], position[3]);
    }

    public synchronized boolean getRemoteVideoVisible() {
        return (ptrToNativeSide_==0?false:native_getRemoteVideoVisible(ptrToNativeSide_));
    }

    public VideoComposerRenderer getRenderer() {
        return renderer_;
    }

    public long getTimeMillis() {
        return native_getTimeMillis();
    }

	public ByteBuffer getYUVBufferFromBitmap(Bitmap bmp) {
		int I420Size = bmp.getWidth() * bmp.getHeight() * 3 / 2;

		byte[] data = new byte[I420Size];

		int offset0 = 0;
		int offset1 = bmp.getWidth() * bmp.getHeight();
		int offset2 = bmp.getWidth() * bmp.getHeight() + (bmp.getWidth() * bmp.getHeight() >> 2);

		// A 4-byte big-endian scratch buffer splits each ARGB int into bytes: index 0 is alpha, 1
		// red, 2 green and 3 blue.
		ByteBuffer pixelBuf = ByteBuffer.allocate(4);
		int argb[] = new int[bmp.getWidth() * bmp.getHeight()];

		bmp.getPixels(argb, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		int y = offset0, u = offset1, v = offset2;
		for (int j = 0; j < bmp.getHeight(); j++) {
			// i is the absolute pixel index within row j, so i - j*width is the column used in the
			// even-column test.
			for (int i = j * bmp.getWidth(); i < (j + 1) * bmp.getWidth(); i++) {
				byte[] rgb = pixelBuf.putInt(0, argb[i]).array();
				// Acquire Y component
				data[y++] = (byte) (((66 * (rgb[1] & 0xff) + 129 * (rgb[2] & 0xff) + 25 * (rgb[3] & 0xff) + 128) >> 8) + 16);
				if (((i - j * bmp.getWidth()) & 1) == 0 && (j & 1) == 0) {
					// Acquire U component
					data[u++] = (byte) (((-38 * (rgb[1] & 0xff) - 74 * (rgb[2] & 0xff) + 112 * (rgb[3] & 0xff) + 128) >> 8) + 128);
					// Acquire V component
					data[v++] = (byte) (((112 * (rgb[1] & 0xff) - 94 * (rgb[2] & 0xff) - 18 * (rgb[3] & 0xff) + 128) >> 8) + 128);
				}
			}
		}

		// Unlike createBitmap, this returns a heap buffer that wraps the array with position 0.
		return ByteBuffer.wrap(data);
	}

    public synchronized void initGraphic(int width, int height) {
        if (ptrToNativeSide_!=0) native_onInitGraphic(ptrToNativeSide_, width, height);
    }

    /**
     * Only the first handle after construction or after releaseNativeSide is kept.
     */
    public synchronized void initNativeSide(long ptrToNativeSide) {
        Log.i(TAG, "initNativeSide");
        if (ptrToNativeSide_==0) {
            ptrToNativeSide_ = ptrToNativeSide;
        }
    }

    public boolean isFastOpenGL() {
        return (ptrToNativeSide_ != 0) ? native_isFastOpenGL(ptrToNativeSide_) : false;
    }

	public boolean isNVidia2Impl() {
		return native_isNVidia2Impl();
	}

    public void onRender()
    {
        // Skips everything when quitting or when another onRender is already running.
        if (applicationQuit_ || !setInRender())
            return;

    	if (ptrToNativeSide_ != 0)
    	{
	    	int goalMsecs = 1000 / 30;
	    	long startMsecs;
	    	int offset;

            // Smooth delay during the call
	    	int nOfIncompleteRenderCycles = 30 + 3;

	        // The count is decremented only after an attempt returns 0, so a successful first
	        // render leaves it at 33. Outside a call, one attempt returning 0 drops it to 32, and
	        // getInCall then ends the loop.
	        while(callRender(false) == 0
					&& (nOfIncompleteRenderCycles-- > 0) && getInCall() && !applicationQuit_)
	        {
	        	// Wait a small amount of time before trying again
	        	native_Sleep(3);
	        }

		 	if (ptrToNativeSide_ != 0 && !applicationQuit_)
		 	{
                // Force a render when the cycles ran out or outside a call
		        if (nOfIncompleteRenderCycles <= 0 || !getInCall())
			        callRender(true);

				startMsecs = native_getTimeMillis();
				// Wait for the next frame boundary unless already close to it
				offset = (int) (startMsecs % goalMsecs);
				if (offset > 2 && offset < goalMsecs - 2) {
					native_Sleep(goalMsecs - offset);
				}
		 	}
		}

        // Reached on every path after setInRender succeeded, including when there is no native
        // side.
        clearInRender();
    }

    public synchronized void onRenderToBuffer(int[] bufferWidthHeight, ByteBuffer byteBuffer) {
        if (ptrToNativeSide_!=0) native_onRenderToBuffer(ptrToNativeSide_, bufferWidthHeight, byteBuffer);
    }

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
        return true;
    }

    public synchronized void releaseNativeSide() {
        Log.i(TAG, "releaseNativeSide");
        // Later forwarding calls become no-ops, and initNativeSide can install a new handle.
        ptrToNativeSide_ = 0;
    }

    public void requestForcedLayout() {
        Log.i(TAG, "[TAG1] Requested a forced layout java side");
        if (videoLayout_!=null) {
            videoLayout_.requestForcedLayout();
        }
    }

    public void requestNewVideoFormat(LineHandler lineHandler) {

		// Does nothing for a free line; otherwise sends a requestVideoFormat command sized to the
		// surface.
		if (lineHandler.isFree())
			return;

        try {
            JSONObject request = new JSONObject();
            request.put("command", "requestVideoFormat");

            JSONObject params = new JSONObject();
            // A portrait surface requests half its height: 720x1280 asks for 720x640, while
            // 1280x720 asks for its full size. requestedFPS is sent as 0.0.
            if (surfaceWidth_ < surfaceHeight_) {
                params.put("requestedWidth", surfaceWidth_);
                params.put("requestedHeight", surfaceHeight_ >> 1);
            } else {
                params.put("requestedWidth", surfaceWidth_);
                params.put("requestedHeight", surfaceHeight_);
            }
            params.put("requestedFPS", 0.0);

            request.put("params", params);

            lineHandler.processCommand(request);

            Log.i(TAG, ">>>>>> Requested new video format for size " + surfaceWidth_ + "x" + surfaceHeight_);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	public synchronized void requestRender() {
        // Refreshes remote video only when a layout exists, the native side is set and it reports
        // pending changes.
        if (videoLayout_!=null && ptrToNativeSide_ != 0 && native_videoHaveToUpdate(ptrToNativeSide_))
            videoLayout_.updateRemoteVideo();
    }

    public synchronized void setAreaSize(int width, int height) {
        if (ptrToNativeSide_!=0) native_setAreaSize(ptrToNativeSide_, width, height);
    }

	public synchronized void setH239Rendering(boolean isRenderingH239) {
		isRenderingH239_ = isRenderingH239;
	}

    public synchronized void setInCall(boolean set) {
        inCall_ = set;
        if (ptrToNativeSide_!=0) native_setInCall(ptrToNativeSide_, set);
    }

    public synchronized void setInCallBackgroundColor(int topLeft, int topRight, int bottomRight, int bottomLeft) {
        if (ptrToNativeSide_!=0) native_setInCallBackgroundColor(ptrToNativeSide_, topLeft, topRight, bottomRight, bottomLeft);
    }

    /**
     * Test-and-set under the lock, so only one of several concurrent onRender calls proceeds.
     */
    public synchronized boolean setInRender() {
        if (inRender_)
            return false;

        inRender_ = true;
        return true;
    }

    /**
     * Maps the enum to native codes 0-5 in the order checked here; any other value, including
     * null, falls back to 0, the same as BottomLeft.
     */
    public synchronized void setLocalVideoLayout(ApplicationHandler.CallLayoutConfiguration localMediaLayout) {
        int layout = 0;

        if (localMediaLayout==ApplicationHandler.CallLayoutConfiguration.BottomLeft) {
            layout = 0;
        } else if (localMediaLayout==ApplicationHandler.CallLayoutConfiguration.BottomRight) {
            layout = 1;
        } else if (localMediaLayout==ApplicationHandler.CallLayoutConfiguration.UpperLeft) {
            layout = 2;
        } else if (localMediaLayout==ApplicationHandler.CallLayoutConfiguration.UpperRight) {
            layout = 3;
        } else if (localMediaLayout==ApplicationHandler.CallLayoutConfiguration.RememberLast) {
            layout = 4;
        } else if (localMediaLayout==ApplicationHandler.CallLayoutConfiguration.Hidden) {
            layout = 5;
        }

        Log.d(TAG, "Configuring layout " + layout);

        if (ptrToNativeSide_!=0) native_setLocalVideoLayout(ptrToNativeSide_, layout);
    }

    public synchronized void setLocalVideoPosition(int x, int y) {
        if (ptrToNativeSide_!=0) native_setLocalVideoPosition(ptrToNativeSide_, x, y);
    }

    public synchronized void setLocalVideoSize(int width, int height) {
        if (ptrToNativeSide_!=0) native_setLocalVideoSize(ptrToNativeSide_, width, height);
    }

    public synchronized void setLocalVideoVisible(boolean visible) {
        if (ptrToNativeSide_!=0) native_setLocalVideoVisible(ptrToNativeSide_, visible);
    }

    public synchronized void setOrientation(int orientation) {
        if (ptrToNativeSide_!=0) native_setOrientation(ptrToNativeSide_, orientation);
    }

	public void setPrivacyMode(boolean privacyMode) {
		// Needs a current layout from createSurface; destroySurface sets videoLayout_ to null.
		videoLayout_.setPrivacyMode(privacyMode);
	}

    public void setRemoteImageRenderingEnabled(boolean enableRemoteImageRendering) {
        // Forwards without the handle check, so it reaches native code even before initNativeSide.
        native_setRemoteImageRenderingEnabled(enableRemoteImageRendering);
    }

    public synchronized void setRemoteVideoSize(int width, int height) {
        if (ptrToNativeSide_ != 0) native_setRemoteVideoSize(ptrToNativeSide_, width, height);
    }

    public void setVideoSize(int width, int height) {
        surfaceWidth_ = width;
        surfaceHeight_ = height;
    }

    /**
     * Hides the most recently created VideoLayout and sets the quit flag, which makes onRender
     * return at once or leave its retry loop.
     */
    public void signalQuit() {
        VideoLayout currentSurface = VideoLayout.getLastInstance();
        if (currentSurface != null) {
            currentSurface.setVisibility(View.GONE);
        }

        applicationQuit_ = true;
    }

	public void useCameraSurfaceToShowPiP(boolean enable)
	{
		if (ptrToNativeSide_ != 0)
		{
			native_useCameraSurfaceToShowPiP(ptrToNativeSide_, enable);
		}
	}

}
