package com.mellera.softphone.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.mellera.dylogicmmandroid.CapturerVideo_Camera;
import com.mellera.dylogicmmandroid.MediaMutex;
import com.mellera.dylogicmmandroid.VideoComposerBridge;
import com.mellera.dylogicmmandroid.VideoComposerRenderer;
import com.mellera.dylogicmmandroid.VideoComposerSurface;

/**
 * Holds and lays out all video surfaces: the remote view, the camera preview, and an optional
 * output surface. It keeps the bridge informed of area size, orientation and PiP placement.
 */
public class VideoLayout extends ViewGroup implements SurfaceHolder.Callback {
	public static final String TAG = "MelleraSDK.VideoLayout";

	/**
	 * Messages for uiHandler. The numbers must stay 0, 1, 2, 3 in declaration order because
	 * handleMessage looks them up by ordinal.
	 */
	public static enum UIThreadMessageType
	{
		MSG_NONE(0),
		REFRESH_LAYOUT(1),
		REMOTE_RENDERING_DISABLED(2),
		REMOTE_RENDERING_ENABLED(3);

		private final int value;
		
		private UIThreadMessageType(int value) {
			this.value = value; 
		}
		
		public int getValue()
		{
			return value;
		}
	}

	//Se ocupa de mostrar en el UI TODAS las superficies de video (cam y remoto).

	//Ultimo momento en que se movio el PIP; se usa para limitar la frecuencia de los movimientos.
	long lastTimePIPPositionChanged_ = 0;

	private static volatile VideoLayout lastInstance_ = null;
	private volatile int lastRequestedWidth_;
	private volatile int lastRequestedHeight_;
	volatile int surfaceWidth_=0;
	volatile int surfaceHeight_=0;

	//*************************************
	//************** Layout ***************
	//*************************************
	//=== GENERALES ===
	Context ctx_ = null;

	boolean isPortrait_ = true;
	boolean deviceSupportsRotationChange_ = false;

	int naturalOrientation_ = 0;
	volatile int displayRotation_;

	/** Renderer (opengl) */
	private VideoComposerRenderer renderer_;

	//===== Preview camara ====
	boolean useCameraSurfaceToShowPiP_;
	private Layout requestedLayout_;
	private SurfaceView localVideo_;
	private SurfaceView dummyVideo_ = null;
	private SurfaceHolder dummyHolder_ = null;
	SurfaceHolder holder_;

	public Object nVidiaSurfaceMutex_ = new Object();

	/** Video remoto (opengl) */
	private volatile VideoComposerSurface videoComposer_;

	//=== Video remoto ====
	private volatile View remoteVideo_= null;

	//=== Fondo (cuando usamos nvidia2) ====
	private VideoActivityBackgroundDrawable videoBackground_ = null;
	
	private VideoComposerBridge bridge_;

	private boolean useOpenGL_ = false;
	private boolean foreground_ = false;
	
	private final Handler uiHandler = new Handler()
	{
		public void handleMessage(Message msg) {
			// msg.what is used as an index into values(), so each constant's value must equal its
			// ordinal; a what outside 0..3 throws ArrayIndexOutOfBoundsException on the UI thread.
			UIThreadMessageType msgType = UIThreadMessageType.values()[msg.what];

			switch (msgType)
			{
			case MSG_NONE:
				break;
			case REFRESH_LAYOUT:
				requestLayout();
				break;
			case REMOTE_RENDERING_DISABLED:
				if (remoteVideo_ != null){
					remoteVideo_.setVisibility(GONE);
					if (videoComposer_ != null) videoComposer_.onPause();
				}
				break;
			case REMOTE_RENDERING_ENABLED:
				if (remoteVideo_ != null){
					remoteVideo_.setVisibility(VISIBLE);
					if (videoComposer_ != null) videoComposer_.onResume();
				}
				break;
		}
			
		}
			
	};

	

	public enum Layout
	{
		LAYOUT_PORTRAIT,
		LAYOUT_LANDSCAPE
	}
	
	private static volatile SurfaceHolder lastCameraHolder_ = null;
	
	/**
	 * Creates a new VideoLayout. Manages the output configuration.
	 * 
	 * @param ctx
	 *            {@link android.content.Context Context}
	 */
	public VideoLayout(Context ctx, VideoComposerBridge bridge, boolean useOpenGL, Layout layout, int rotation, boolean deviceSupportsRotationChange) 
	{
		super(ctx);

		deviceSupportsRotationChange_ = deviceSupportsRotationChange;
		remoteVideo_ = null;
		foreground_=false;

		if(bridge.isNVidia2Impl())
		{
			videoBackground_ = new VideoActivityBackgroundDrawable();
			setBackgroundDrawable(videoBackground_);
		} else {
			setBackgroundDrawable(null);
		}

		Log.d(TAG, "VideoLayout with openGL="+useOpenGL+" layout="+layout.toString()+".");
			synchronized(MediaMutex.class)
			{
				/*For the camera manager*/
				ctx_ = ctx;

				//=====Configuración generales=====
				useOpenGL_ = useOpenGL;
				requestedLayout_ = layout;
				displayRotation_ = rotation;
				setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT)); 
				setFocusable(true);
				bridge_ = bridge;
				
				if (useOpenGL)
				{
					//=====Crear la superficie opengl del video remoto y de la prev de la cámara y su renderer=====
					renderer_ = new VideoComposerRenderer(bridge_);
					videoComposer_ = new VideoComposerSurface(renderer_, ctx, false, 0, 0);
					remoteVideo_ = videoComposer_;
					//El PIP se dibuja dentro de la superficie opengl.
					useCameraSurfaceToShowPiP(false);

					//Superficie auxiliar de 2x2 para el preview de la camara.
					if(!bridge_.isNVidia2Impl())
					{
						// The 2x2 dummy surface exists only if a camera instance is already
						// present at construction.
						if(CapturerVideo_Camera.getInstance() != null)
						{
							dummyVideo_ = new SurfaceView(ctx_);

							dummyVideo_.setZOrderMediaOverlay(false);

							dummyHolder_ = dummyVideo_.getHolder();
						    dummyHolder_.setFormat(PixelFormat.RGBA_8888);
						    dummyHolder_.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
							dummyVideo_.setVisibility(VISIBLE);
							dummyVideo_.setBackgroundColor(Color.TRANSPARENT);
							dummyHolder_.addCallback(this);
							dummyVideo_.layout(0, 0, 2, 2);
							addView(dummyVideo_);
						}

						if(remoteVideo_ != null)
							remoteVideo_.bringToFront();
					} else {
						//Nvidia2 muestra el PIP en la superficie de la camara:
						useCameraSurfaceToShowPiP(true);
					}
				}
				else
				{
					//=====Crear la superficie normal del video remoto=====
					remoteVideo_ = new RemoteView(ctx, bridge_);
					//Sin opengl se muestra siempre del lado del SurfaceHolder de la cámara.
					useCameraSurfaceToShowPiP(true);
				}
				
				//Prepare SurfaceView for the local video preview
				if (isUsingCameraSurfaceToShowPiP())
				{
					// initialize the SurfaceHolder instance
					localVideo_ = new SurfaceView(ctx);
					holder_ = localVideo_.getHolder();
					holder_.setFormat(PixelFormat.RGBA_8888);
					holder_.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
					holder_.addCallback(this);
					

					// Privacy mode at construction decides whether the preview starts hidden.
					if(ApplicationHandler.getApplicationHandler().getLineHandler().isPrivacyModeOn())
						localVideo_.setVisibility(View.GONE);
					else
						localVideo_.setVisibility(View.VISIBLE);


					localVideo_.setBackgroundColor(Color.TRANSPARENT);
				}

				if (remoteVideo_ != null) remoteVideo_.setBackgroundColor(Color.TRANSPARENT);

				//=====Set preferred background color=====
				int prefs[] = ApplicationHandler.getApplicationHandler().getInCallBackgroundColorsPreference();
				// At least four entries are needed, passed in order 0..3; anything shorter falls
				// back to all zeros.
				if (prefs.length>=4)
				{
					bridge_.setInCallBackgroundColor(prefs[0], prefs[1], prefs[2], prefs[3]);
				}
				else
				{
					bridge_.setInCallBackgroundColor(0, 0, 0, 0);
				}

				//=====Agregar las vistas=====

				if (remoteVideo_ != null) { addView(remoteVideo_); remoteVideo_.setWillNotDraw(false); }
				
				// The preview sits above the remote view as a media overlay; otherwise the OpenGL
				// surface, which draws the PiP, goes in front.
				if (isUsingCameraSurfaceToShowPiP())
				{
					localVideo_.setZOrderMediaOverlay(true);
					addView(localVideo_);
					localVideo_.bringToFront();
				}
				else
				{
					if (remoteVideo_ != null) remoteVideo_.bringToFront();
				}
				invalidate();

				forceLayout();
				requestLayout();

				// Published last and under MediaMutex, so the static helpers never see a
				// half-built instance.
				lastInstance_ = this;

			}

	}

	public static int destroyNVidiaOutSurfaceStatic()
	{
		final VideoLayout instance = getLastInstance();
		if(instance != null)
		{
			// The teardown runs later on the view's thread, on the instance seen now. The return
			// value is always 0.
			instance.post(new Runnable() {

				@Override
				public void run() {
					instance.destroyNVidiaOutSurface();
				}});
		}
		return 0;
	}

	public static VideoLayout getLastInstance()
	{
		return lastInstance_;
	}

	/**
	 * Blocks the caller until an instance exists, its preview surface is valid and an output
	 * surface is set, polling every 30 ms. It must not run on the UI thread, because it waits on
	 * work posted there. Being static synchronized, only one caller waits at a time.
	 */
	public static synchronized Surface initOutputSurface(int width, int height)
	{
		Surface ret = null;

		long now = System.currentTimeMillis();

		while(VideoLayout.getLastInstance() == null)
			SystemClock.sleep(30);
		
		VideoLayout instance = VideoLayout.getLastInstance();

		// Clears any old surface so the poll below only ends on a newly set one. This also turns
		// off remote rendering by the bridge.
		instance.setOutSurface(null);
		instance.setLastRequestedWidth(width);
		instance.setLastRequestedHeight(height);

		//Wait for the preview surface to become valid
		while(!instance.localVideo_.getHolder().getSurface().isValid())
			SystemClock.sleep(30);

		instance.post(new Runnable(){

			@Override
			public void run() {
				instance.initVideoLayoutOutputSurface();
			}
			
		});

		// The 10 s budget counts from entry, so it includes the earlier waits. If those took 9.9
		// s, only 0.1 s is left here.
		while(instance.getOutSurface() == null && (System.currentTimeMillis() - now <= 10000))
		{
			SystemClock.sleep(30);
		}

		// Returns null on timeout. The bridge remote rendering stays disabled in that case.
		if(instance.getOutSurface() == null) { Log.i(TAG, "OMX: OutSurface was never created"); return ret; }

		// Once the output surface exists, the remote view is hidden and the composer paused, so
		// only the output surface shows remote video.
		instance.uiHandler.sendEmptyMessage(UIThreadMessageType.REMOTE_RENDERING_DISABLED.getValue());

		VideoComposerBridge.getInstance().setRemoteVideoSize(width, height);
		ret = instance.outSurfaceView_.getHolder().getSurface();

		return ret;
		
	}

	public void callIsClosingNotification()
	{
        //Nos guardamos dónde estaba la imagen del preview.
        if (ApplicationHandler.getApplicationHandler().getCallLayoutConfiguration() == ApplicationHandler.CallLayoutConfiguration.RememberLast)
        {
        	// The position is saved only if the PiP was moved during this instance. Both start at
        	// -1. The saved Rect is a point, with left equal to right.
        	if (lastLocalVideoX_ >= 0 && lastLocalVideoY_ >= 0)
        	{
        		Rect r = new Rect(lastLocalVideoX_, lastLocalVideoY_, lastLocalVideoX_, lastLocalVideoY_);
        		ApplicationHandler.getApplicationHandler().setLastPIPPositionPreference(r);
        	}
        }

		if(!useOpenGL_ && remoteVideo_ != null)
		 ((RemoteView)remoteVideo_).clearView();
		
		//Por si usamos nvidia -> volver a dibujar el preview
		if (isUsingCameraSurfaceToShowPiP()){
			localVideo_.bringToFront();
		}
		
		synchronized (MediaMutex.class) {
			destroyNVidiaOutSurface();
		}
	}
	
	public void callIsStartingNotification()
	{
		System.gc();
		Runtime.getRuntime().gc();

		ApplicationHandler appHandler = ApplicationHandler.getApplicationHandler(); 
		//Restauramos dónde estaba la imagen del preview
		if (appHandler.getCallLayoutConfiguration() == ApplicationHandler.CallLayoutConfiguration.RememberLast) 
		{
			Rect r = appHandler.getLastPIPPositionPreference();
			if(r != null)
				bridge_.setLocalVideoPosition(r.left, r.top);
		}

		// Depends on remoteVideo_ being non-null whenever the camera surface shows the PiP.
		if(isUsingCameraSurfaceToShowPiP())
			remoteVideo_.bringToFront();
	}
	
	/**
	 * Changes the orientation.
	 * 
	 * @param layout
	 *            Requested layout for display. Width < Height = Layout.LAYOUT_PORTRAIT;
	 *            Width > Height = Layout.LAYOUT_LANDSCAPE
	 * @param rotation
	 *            Orientation of display
	 * @param naturalOrientation
	 *            Natural orientation of the device
	 * @param updateCamera
	 *            Whether to also update the camera and request a new layout
	 */
	public void changeLayout(Layout layout, int rotation, int naturalOrientation, boolean updateCamera)
	{
		requestedLayout_ = layout;
		displayRotation_ = rotation;
		naturalOrientation_ = naturalOrientation;
		
		if(updateCamera)
		{
			CapturerVideo_Camera cam = CapturerVideo_Camera.getInstanceNotSynchronized();
			if(cam != null) cam.setLayout(requestedLayout_, displayRotation_, naturalOrientation_, deviceSupportsRotationChange_, isUsingCameraSurfaceToShowPiP(), bridge_.isNVidia2Impl());
			
			requestLayout();
		}
	}
	
	/**
	 * Does nothing when there is no output surface. Otherwise it re-enables bridge remote
	 * rendering, drops the view and surface, and asks the UI thread to show and resume the remote
	 * view.
	 */
	public synchronized void destroyNVidiaOutSurface()
	{
		synchronized (nVidiaSurfaceMutex_) {
			if (outSurfaceView_!=null)
			{
				if (bridge_ != null) bridge_.setRemoteImageRenderingEnabled(true);
				
				removeView(outSurfaceView_);
				outSurfaceView_ = null;
				outSurface_ = null;
				
				System.gc();
				Runtime.getRuntime().gc();
				uiHandler.sendEmptyMessage(UIThreadMessageType.REMOTE_RENDERING_ENABLED.getValue());
				
			}
		}
	}

	public synchronized int getLastRequestedHeight() {
		return lastRequestedHeight_;
	}

	public synchronized int getLastRequestedWidth() {
		return lastRequestedWidth_;
	}

	private volatile Surface outSurface_ = null;
	private volatile HwOutSurface outSurfaceView_ = null;
	public synchronized Surface getOutSurface()
	{
		return outSurface_;
	}

	public int getSurfaceHeight() {
		return surfaceHeight_;
	}

	public int getSurfaceWidth() {
		return surfaceWidth_;
	}

	public void initVideoLayoutOutputSurface()
	{
		synchronized (nVidiaSurfaceMutex_) {
			// An existing output view is torn down first, which re-enables remote rendering before
			// the new view is added.
			if(outSurfaceView_ != null) destroyNVidiaOutSurface();
		
			outSurfaceView_ = new HwOutSurface(ctx_);
			if(outSurfaceView_ != null)
			{
				addView(outSurfaceView_);
				requestForcedLayout();
			}
		}
	}
	
	//Returns whether the local preview is shown through the camera SurfaceView.
	public boolean isUsingCameraSurfaceToShowPiP()
	{
		return useCameraSurfaceToShowPiP_;
	}
	
	long lastThreeSecsStart_;
	int lastThreeSecsFps_;

	int lastLocalVideoX_ = -1;
	int lastLocalVideoY_ = -1;

	public void onDestroy()
	{
		synchronized (MediaMutex.class) {
			// Clears the static only if it still points here, so a newer instance stays reachable.
			if (lastInstance_ == this) lastInstance_ = null;
			destroyNVidiaOutSurface();
		}
	}

	@Override
	synchronized protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
	{
		synchronized (MediaMutex.class) {
			surfaceWidth_ = right - left;
			surfaceHeight_ = bottom - top;
			
			if(dummyVideo_ != null)
			 dummyVideo_.layout(0, 0, 22, 18 );
			int rotation = displayRotation_;
			Layout layout = requestedLayout_;

			if(renderer_ != null)
			{
				renderer_.setDisplayRotation(rotation);
				renderer_.setOrientation(layout == Layout.LAYOUT_PORTRAIT ? 1 : 0);
			}
			

			if (useOpenGL_)
			{
				// With OpenGL, a layout whose sides disagree with the requested layout is skipped,
				// and the bridge keeps its old sizes. A square area counts as landscape. Example:
				// 720x1280 with LAYOUT_LANDSCAPE returns here.
				if (surfaceWidth_ < surfaceHeight_ && layout != Layout.LAYOUT_PORTRAIT)
				{
					return;	//Esperar a que se regenere al llegar el lado correcto.
				}
				else if (surfaceWidth_ >= surfaceHeight_ && layout != Layout.LAYOUT_LANDSCAPE)
				{
					return; //Esperar a que se regenere al llegar el lado correcto.
				}
			}

		
			VideoComposerBridge.getInstance().setVideoSize(surfaceWidth_, surfaceHeight_); 
				//opengl: tamaño en pixeles del espacio de la superficie opengl.
				//sin opengl: donde v estar la subvista del renderer.
			
			//si cambio la orientacion del layout, pedir un nuevo formato de video.
			if(isPortrait_ != (layout == Layout.LAYOUT_PORTRAIT))
			{
				LineHandler lh = ApplicationHandler.getApplicationHandler().getLineHandler();
				VideoComposerBridge.getInstance().requestNewVideoFormat(lh);
			}
			isPortrait_ = layout == Layout.LAYOUT_PORTRAIT;

			bridge_.setAreaSize(surfaceWidth_, surfaceHeight_); //Mellera usa esto para figurar la ubic de TODOS los recuadros de video.
			bridge_.setOrientation(layout == Layout.LAYOUT_PORTRAIT ? 1 : 0);

			Rect pipPosition = bridge_.getLocalVideoPosition();
			Rect remotePosition = bridge_.getRemoteVideoPosition();
			boolean showPiP = bridge_.getLocalVideoVisible();
			boolean showRemote = bridge_.getRemoteVideoVisible();

			if (useOpenGL_) {
				//La superficie opengl ocupa toda el area.
				remoteVideo_.layout(left, top, right, bottom);
			}
			else
			{
				//Ponerlo en posición
				if (remoteVideo_ != null)
				{
					if (showRemote)
					{
						remoteVideo_.setVisibility(View.VISIBLE);
						remoteVideo_.layout(remotePosition.left, remotePosition.top, remotePosition.right, remotePosition.bottom);
					}
					else remoteVideo_.setVisibility(View.GONE);
				}
			}
			
			if (isUsingCameraSurfaceToShowPiP() && localVideo_ != null) 
				if (showPiP)
				{
					
					localVideo_.layout(pipPosition.left, pipPosition.top, pipPosition.right, pipPosition.bottom);
					localVideo_.bringToFront();
				}
				else 
				{
					// When the PiP is hidden, the preview view stays laid out instead of going
					// GONE. Nvidia2 shrinks it to 2x2; otherwise it sits under the remote area
					// with media overlay off, and the remote view is raised over it.
					if(bridge_.isNVidia2Impl())
					{
						localVideo_.layout(0, 0, 2, 2);
						remoteVideo_.bringToFront();
					}
					else
					{
						localVideo_.setZOrderMediaOverlay(false);
						localVideo_.layout(remotePosition.left, remotePosition.top, remotePosition.right, remotePosition.bottom);
						remoteVideo_.bringToFront();
					}
				}
			
			if(outSurfaceView_ != null) 
			{
				// A zero-width or zero-height remote area becomes a 10x10 frame at the origin, so
				// the output view still gets a non-empty size.
				if(remotePosition.width() == 0 || remotePosition.height() == 0)
					remotePosition.set(0, 0, 10, 10);
				outSurfaceView_.setBackgroundColor(Color.TRANSPARENT);
				outSurfaceView_.layout(remotePosition.left, remotePosition.top, remotePosition.right, remotePosition.bottom);
					//si la superficie de salida está disponible, tapar el area del video remoto con ella.
				outSurfaceView_.bringToFront();
				outSurfaceView_.setZOrderMediaOverlay(false);
				// The preview is raised again after the output view, so the PiP stays above it.
				if(localVideo_ != null) localVideo_.bringToFront();
			}

		}
	}

	//---------------- Life-cycle ----------------
	public void onPause()
	{
		foreground_ = false;
		if(videoComposer_ != null) videoComposer_.onPause();
		// The camera stop is queued on the UI thread, so it runs after work already posted there.
		post(new Runnable(){

			@Override
			public void run() {
				if(CapturerVideo_Camera.getInstance() != null)
				CapturerVideo_Camera.getInstance().requestJavaStop();
			}
			
		});
	}
	public void onResume()
	 {
		foreground_ = true;
		// A privacy mode set while in the background takes effect now.
		setPrivacyMode(ApplicationHandler.getApplicationHandler().getLineHandler().isPrivacyModeOn());
		// The renderer is flagged to reinitialize before the composer resumes.
		if(renderer_ != null) renderer_.setReinitialize();
		
		if(videoComposer_ != null) videoComposer_.onResume();
		
		post(new Runnable(){

			@Override
			public void run() {
				if(CapturerVideo_Camera.getInstance() != null)
				CapturerVideo_Camera.getInstance().requestJavaStart();
			}
			
		});
	 }

	public void requestForcedLayout()
	{
		uiHandler.sendEmptyMessage(UIThreadMessageType.REFRESH_LAYOUT.getValue());
	}
	

	public synchronized void setLastRequestedHeight(int lastRequestedHeight) {
		this.lastRequestedHeight_ = lastRequestedHeight;
	}

	public synchronized void setLastRequestedWidth(int lastRequestedWidth) {
		this.lastRequestedWidth_ = lastRequestedWidth;
	}

	
	public void setLocalPosition(int x, int y)
	{
		//Limitarlo a 60fps.
		long time = System.currentTimeMillis();
		// 1000/60 is 16 ms in integer math. The first call always passes because the timestamp
		// starts at 0.
		if (time - lastTimePIPPositionChanged_ >= 1000/60 || lastTimePIPPositionChanged_ == 0)
		{
			lastTimePIPPositionChanged_ = time;
			
			bridge_.setLocalVideoPosition(x, y);
			// The bridge gets the raw coordinates, but the remembered position is clamped to 0 or
			// more. That keeps it from reading as the -1 "never moved" marker.
			lastLocalVideoX_ = x < 0 ? 0 : x;
			lastLocalVideoY_ = y < 0 ? 0 : y;
			if (isUsingCameraSurfaceToShowPiP()) requestLayout();
		}
	}
	
	/**
	 * Remote rendering by the bridge is disabled on every call, including when value is null.
	 */
	public synchronized void setOutSurface(Surface value)
	{
		//Deshabilita el dibujo del remoto por el bridge mientras se usa la superficie de salida.
		bridge_.setRemoteImageRenderingEnabled(false);
		outSurface_ = value;
	}

	public void setPIPOff()
	{
		bridge_.setLocalVideoVisible(false);
		
		invalidate();
		forceLayout();
		requestLayout();
	}
	
	public void setPIPOn()
	{
		bridge_.setLocalVideoVisible(true);
		
		invalidate();
		forceLayout();
		requestLayout();
	}
	
	public void setPrivacyMode(boolean privacyMode)
	{
		// Only acts while in the foreground; onResume applies the mode set in the meantime.
		if(isUsingCameraSurfaceToShowPiP() && foreground_)
		{
			if(privacyMode)
				localVideo_.setVisibility(View.GONE);
			else
				localVideo_.setVisibility(View.VISIBLE);
		}
	}
	
	// Implement the methods of SurfaceHolder.Callback interface.
	public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		//Cambió el tamaño del área local (del Surface Manager).
		Log.i(TAG, "Surface "+holder.hashCode()+" has changed its size (width="+width+", height="+height+", format="+format+")");

		if (!isUsingCameraSurfaceToShowPiP())
		{
			// When the PiP is drawn in OpenGL, the camera holder is the dummy surface. The remote
			// view is raised so it covers it.
			if(lastCameraHolder_ == holder)
			{
				if (remoteVideo_ != null) remoteVideo_.bringToFront();
			}
		}
		else
		{
			if(bridge_.isNVidia2Impl())
				localVideo_.bringToFront();
		}
	}
	
	public synchronized void surfaceCreated(SurfaceHolder holder)
	{
		Log.i(TAG, "Surface "+holder.hashCode()+" for camera preview created.");
	
		CapturerVideo_Camera cam = CapturerVideo_Camera.getInstance();
		
		// The camera is rebound only for a holder it is not already using. Order: stop, detach,
		// set layout, attach the new holder, start. lastCameraHolder_ is static, so this is shared
		// across instances.
		if(cam != null && holder != lastCameraHolder_)
		{
			lastCameraHolder_ = holder;
			CapturerVideo_Camera.getInstance().requestJavaStop();
			cam.setPreviewDisplay(null);
			cam.setLayout(requestedLayout_, displayRotation_, naturalOrientation_, deviceSupportsRotationChange_, isUsingCameraSurfaceToShowPiP(), bridge_.isNVidia2Impl());
			cam.setPreviewDisplay(holder);
			CapturerVideo_Camera.getInstance().requestJavaStart();
		}
	
	}
	
	public synchronized void surfaceDestroyed(SurfaceHolder holder)// Desiniciar superficie drawing cam.
	{
		Log.i(TAG, "Surface "+holder.hashCode()+" for camera preview destroyed.");
		CapturerVideo_Camera cam = CapturerVideo_Camera.getInstance();
		
		if(cam != null)
		{
			// Only the holder the camera is bound to detaches it; other surfaces being destroyed
			// leave the camera alone.
			if(lastCameraHolder_ == holder)
			{
				CapturerVideo_Camera.getInstance().requestJavaStop();
				cam.setPreviewDisplay(null);
				lastCameraHolder_ = null;
			}
		}
	}
		
	//---------------- For the video ----------------
	public void updateRemoteVideo()
	{
		// Skipped while an output surface is in use, since the remote view is then hidden.
		if (remoteVideo_ != null && outSurfaceView_==null)
		{
			if (useOpenGL_) {
				((VideoComposerSurface)remoteVideo_).requestRender();
			}
			else remoteVideo_.postInvalidate();
		}
	}

	//Indica al bridge si el PIP se muestra en la superficie de la camara y lo recuerda.
	public void useCameraSurfaceToShowPiP(boolean use)
	{
		if(bridge_ != null)
		{
			bridge_.useCameraSurfaceToShowPiP(use);
		}

		useCameraSurfaceToShowPiP_ = use;
	}

}
