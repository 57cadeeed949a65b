/*
 * Draws remote video into a View. Each onDraw asks the VideoComposerBridge to render the current
 * frame into a shared direct buffer, copies it into a bitmap sized to the frame, and scales that
 * bitmap over the whole view. When the bridge reports a remote video rectangle of a new size, it
 * asks the hosting VideoActivity to relayout, so the context must be a VideoActivity.
 */
package com.mellera.softphone.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import com.mellera.dylogicmmandroid.MediaMutex;
import com.mellera.dylogicmmandroid.VideoComposerBridge;

import java.nio.ByteBuffer;

public class RemoteView extends View {
    /**
     * Shared by all instances and allocated once. 1280 * 1024 * 4 = 5,242,880 bytes holds the
     * largest frame onDraw allows at 4 bytes per ARGB_8888 pixel.
     */
    private static ByteBuffer buffer_ = null;

    private Bitmap bitmap_;
    private VideoComposerBridge bridge_;
    private Context ctx_;
    /**
     * Starts at 1x1, so the first rectangle of another size triggers a relayout.
     */
    private Rect lastRemotePos_ = new Rect(0, 0, 1, 1);

    public RemoteView(Context context, VideoComposerBridge bridge) {
        super(context);
        ctx_ = context;
        bridge_ = bridge;

        bitmap_ = Bitmap.createBitmap(352, 288, Bitmap.Config.ARGB_8888);
        if (buffer_ == null)
            buffer_ = ByteBuffer.allocateDirect(1280 * 1024 * 4);
        buffer_.clear();
    }

    public void clearView() {
        bitmap_.eraseColor(Color.BLACK);
        buffer_.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (MediaMutex.class) {
            int[] dims = new int[2];
            final int MAX_WIDTH = 1280;
            final int MAX_HEIGHT = 1024;
            // dims goes in as the maximum frame size and is read back as the rendered size. Zero
            // or negative values skip the copy, and the previous bitmap is drawn again.
            dims[0] = MAX_WIDTH;
            dims[1] = MAX_HEIGHT;

            bridge_.onRenderToBuffer(dims, buffer_);

            if (dims[0] > 0 && dims[1] > 0) {
                // The bitmap is recreated only on a size change, so frames of the same size reuse
                // it.
                if (bitmap_.getWidth() != dims[0] || bitmap_.getHeight() != dims[1]) {
                    bitmap_ = Bitmap.createBitmap(dims[0], dims[1], Bitmap.Config.ARGB_8888);
                    bitmap_.eraseColor(Color.BLACK);
                }

                // The renderer writes from the buffer's start and leaves its position alone,
                // while each copy moves it past the frame, so every copy starts from the start.
                buffer_.rewind();
                bitmap_.copyPixelsFromBuffer(buffer_);
            }

            Rect r = bridge_.getRemoteVideoPosition();

            // Only width and height are compared, so a move without a resize does not request a
            // relayout.
            if ((r.width() != lastRemotePos_.width()) || (r.height() != lastRemotePos_.height())) {
                lastRemotePos_ = r;
                ((VideoActivity) ctx_).requestRelayout();
            }

            canvas.drawBitmap(bitmap_, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }

}
