/*
 * Forwards GLSurfaceView render callbacks to the bridge. The first surface size calls initGraphic.
 * Later size changes call changeLayout with the last rotation and orientation stored here, and
 * frames are rendered only after initialization.
 */
package com.mellera.dylogicmmandroid;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoComposerRenderer implements GLSurfaceView.Renderer {

	private static String TAG = "MelleraSDK.VideoComposerRenderer";

	private VideoComposerBridge bridge_;
	private boolean initialized_ = false;
	private int rotation_;
	private int orientation_;

	public VideoComposerRenderer(VideoComposerBridge bridge) {
		bridge_ = bridge;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (initialized_) {
			bridge_.onRender();
		}

	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

		Log.d(TAG, "Surface changed " + (width + "x" + height));
		// After setReinitialize, the next surface change runs initGraphic again instead of
		// changeLayout.
		if (!initialized_) {
			bridge_.initGraphic(width, height);
			initialized_ = true;
		} else {
			bridge_.changeLayout(width, height, rotation_, orientation_);
		}

	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Nothing to do here
	}

	public void setDisplayRotation(int rotation) {
		rotation_ = rotation;
	}

	public void setOrientation(int orientation) {
		orientation_ = orientation;
	}

	public void setReinitialize() {
		initialized_ = false;
	}
}
