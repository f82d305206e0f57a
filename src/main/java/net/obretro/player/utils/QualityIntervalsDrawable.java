/*
 * Draws max + 1 ticks across its bounds on a transparent rectangle, for use as a layer over a
 * progress bar; a tick that would overlap the last one drawn is skipped.
 */
package net.obretro.player.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

// draws evenly spaced quality interval ticks
public class QualityIntervalsDrawable extends ShapeDrawable {

    private final int mTickColor;
    private int mMax;
    private int mTickWidthInPixels;

    public QualityIntervalsDrawable(int tickColor) {
        this(tickColor, 0);
    }

    public QualityIntervalsDrawable(int tickColor, int max) {
        super(new RectShape());
        this.mTickColor = tickColor;
        this.mMax = max;
    }

    public void setMax(int max) {
        mMax = max;
        invalidateSelf();
    }

    public void setTickWidth(int inPixels) {
        this.mTickWidthInPixels = inPixels;
    }

    @Override
    protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
        // Transparent paint makes the RectShape fill invisible, so only the ticks show.
        paint.setColor(Color.TRANSPARENT);
        super.onDraw(shape, canvas, paint);
        drawPositions(canvas, getBounds().width(), getBounds().height(), paint);
    }

    private void drawPositions(Canvas canvas, int width, int height, Paint paint) {
        if (mMax == 0 || width == 0 || height == 0) {
            return;
        }
        // A tick width of zero, the default, means half the height.
        final int tickWidth = mTickWidthInPixels == 0 ? height / 2 : mTickWidthInPixels;
        int lastRight = -1;
        paint.setColor(mTickColor);
        for (int i = 0; i <= mMax; i++) {
            int left = (int) Math.floor(width * i / (double) mMax);
            // Clamping keeps the last tick inside the bounds. Width 100, max 4 and tick 10 give
            // ticks at 0, 25, 50 and 75, plus one clamped from 100 to 90.
            if (left > width - tickWidth) {
                left = width - tickWidth;
            }
            int right = left + tickWidth;
            // A tick is drawn only if it starts right of the last drawn tick's end; with width 20,
            // max 4 and tick 10, only the tick at 0 is drawn.
            if (lastRight < 0 || left > lastRight) {
                lastRight = right;
                canvas.drawRect(left, 0, right, height, paint);
            }
        }
    }
}
