package com.mellera.softphone.core;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Background of VideoLayout: a gradient between the four in-call corner colours of
 * ApplicationHandler.getInCallBackgroundColorsPreference, read again on every draw.
 *
 * The colours go into a 2x2 bitmap that is stretched over the bounds with bilinear filtering,
 * its pixel centres placed on the corners, which interpolates them bilinearly.
 */
public class VideoActivityBackgroundDrawable extends Drawable {

    private final Bitmap corners_ = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
    private final Matrix matrix_ = new Matrix();
    private final Paint paint_ = new Paint(Paint.FILTER_BITMAP_FLAG);

    public VideoActivityBackgroundDrawable() {
        paint_.setShader(new BitmapShader(corners_, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        ApplicationHandler applicationHandler = ApplicationHandler.getApplicationHandler();
        Rect bounds = getBounds();
        if (applicationHandler == null || bounds.isEmpty()) {
            return;
        }

        // Top left, top right, bottom right, bottom left
        int colors[] = applicationHandler.getInCallBackgroundColorsPreference();
        corners_.setPixel(0, 0, colors[0]);
        corners_.setPixel(1, 0, colors[1]);
        corners_.setPixel(1, 1, colors[2]);
        corners_.setPixel(0, 1, colors[3]);

        // Pixel centre (0.5, 0.5) goes to the top left corner, (1.5, 1.5) to the bottom right.
        matrix_.setScale(bounds.width(), bounds.height());
        matrix_.postTranslate(bounds.left - bounds.width() / 2f, bounds.top - bounds.height() / 2f);
        paint_.getShader().setLocalMatrix(matrix_);
        canvas.drawRect(bounds, paint_);
    }

    @Override
    public void setAlpha(int alpha) {
        paint_.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint_.setColorFilter(colorFilter);
        invalidateSelf();
    }

    /**
     * The colours are all transparent until core settings arrive.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
