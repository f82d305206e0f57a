/*
 * Draws narrow vertical marks at percentage positions across its bounds, over a transparent
 * rectangle, for use as one layer of a progress bar. Each mark is shifted by a fixed pixel
 * correction and is half the bounds' height wide. A mark that would overlap the last drawn mark is
 * dropped.
 */
package net.obretro.player.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

public class AdvertLabelsDrawable extends ShapeDrawable {

    /**
     * Percent values, one per mark; null draws nothing.
     */
    private double[] mPositions;
    private final int mLabelColor;
    private int mHorizontalCorrectionInPixels;

    public AdvertLabelsDrawable(int labelColor) {
        this(labelColor, null);
    }

    public AdvertLabelsDrawable(int labelColor, double[] positions) {
        super(new RectShape());
        mPositions = positions;
        mLabelColor = labelColor;
    }

    public void setPositions(double[] positions) {
        mPositions = positions;
        invalidateSelf();
    }

    public void setHorizontalCorrection(int correction) {
        mHorizontalCorrectionInPixels = correction;
    }

    @Override
    protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
        // The rectangle shape itself is painted transparent, so only the marks are visible.
        paint.setColor(android.graphics.Color.TRANSPARENT);
        super.onDraw(shape, canvas, paint);

        drawPositions(canvas, getBounds().width(), getBounds().height(), paint);
    }

    private void drawPositions(Canvas canvas, int width, int height, Paint paint) {
        if (mPositions == null || width == 0 || height == 0)
            return;

        final int labelWidth = height / 2;
        int lastRight = -1;
        paint.setColor(mLabelColor);
        for (int i = 0; i < mPositions.length; i++) {
            double position = mPositions[i];
            // For example, width 400, position 25 and correction 10 give left 110. A mark past the
            // right edge is clamped so that a full-width mark still fits.
            int left = (int)Math.floor(0.01 * width * position) + mHorizontalCorrectionInPixels ;

            if (left > width - labelWidth)
                left = width - labelWidth;
            final int right = left + labelWidth;

            // Make sure labels do not overlap because if that's the case they will
            // look like a single label.
            if (lastRight < 0 || left > lastRight) {
                // Skipped marks leave lastRight unchanged. Only the last drawn mark is compared,
                // so marks are fully kept apart only when positions ascend.
                lastRight = right;
                canvas.drawRect(left, 0, right, height, paint);
            }
        }
    }
}
