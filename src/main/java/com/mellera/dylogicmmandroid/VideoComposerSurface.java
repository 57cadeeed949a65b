package com.mellera.dylogicmmandroid;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * OpenGL ES 2.0 surface of the remote video. All drawing is done by the renderer (the native video
 * composer through VideoComposerRenderer). Frames are drawn only on requestRender, which the
 * bridge asks for when the native side has a new frame.
 */
public class VideoComposerSurface extends GLSurfaceView {

	/**
	 * @param translucent true for an RGBA8888 surface that shows what is behind it, false for RGB888
	 * @param depth minimum depth buffer size, 0 for none
	 * @param stencil minimum stencil buffer size, 0 for none
	 */
	public VideoComposerSurface(GLSurfaceView.Renderer renderer, Context context, boolean translucent, int depth, int stencil) {
		super(context);

		if (translucent) {
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}
		// The client version must be set before the config chooser, so the chooser asks for
		// ES 2.0 capable configs.
		setEGLContextClientVersion(2);
		setEGLConfigChooser(8, 8, 8, translucent ? 8 : 0, depth, stencil);
		setRenderer(renderer);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
}
