/*
 * Sizes a SurfaceView to a video's width/height ratio under one of two scale modes. Setters store
 * the ratio and mode through setData(), which calls requestLayout() only when a value changes.
 * onMeasure() then adjusts the size given by the parent: FIT_CENTER shrinks one side so the whole
 * frame fits, and CENTER_CROP grows one side so the frame fills the area. A ratio of 0 means none
 * is set, and the full measure-spec size is used.
 */
package net.obretro.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

public class VideoSurfaceView extends SurfaceView {

    public static final int FIT_CENTER = 1;
    public static final int CENTER_CROP = 2;

    private static final int DEFAULT_SCALE_TYPE = FIT_CENTER;
    /**
     * Tolerance as a fraction: a mismatch within 1% between the video and view ratios leaves the
     * size unchanged.
     */
    private static final float MAX_ASPECT_RATIO_DEFORMATION_PERCENT = 0.01f;

    private float mVideoAspectRatio;
    private int mScaleType = DEFAULT_SCALE_TYPE;

    public VideoSurfaceView(Context context) {
        super(context);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoWidthHeightRatio(float videoWidthHeightRatio) {
        setData(videoWidthHeightRatio, mScaleType);
    }

    public int getScaleType() {
        return mScaleType;
    }

    public void setScaleType(int scaleType) {
        if (scaleType > CENTER_CROP) {
            throw new IllegalStateException("Unknown scale type.");
        }

        setData(mVideoAspectRatio, scaleType);
    }

    public void reset() {
        // Resets the fields without calling requestLayout(), so the view keeps its size until the
        // next layout pass.
        mVideoAspectRatio = 0;
        mScaleType = DEFAULT_SCALE_TYPE;
    }

    private void setData(float videoWidthHeightRatio, int scaleType) {
        if (mVideoAspectRatio != videoWidthHeightRatio || mScaleType != scaleType) {
            mVideoAspectRatio = videoWidthHeightRatio;
            mScaleType = scaleType;

            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        if (mVideoAspectRatio == 0) {
            // Aspect ratio is not set.
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            float viewAspectRatio = (float) width / height;
            // Example for a 1920x1080 view (ratio about 1.78): a 2.0 video gives about +0.125, so
            // FIT_CENTER sets height 960 and CENTER_CROP sets width 2160; a 4:3 video gives about
            // -0.25, so FIT_CENTER sets width 1440 and CENTER_CROP sets height 1440.
            float aspectDeformation = mVideoAspectRatio / viewAspectRatio - 1;

            if (aspectDeformation > MAX_ASPECT_RATIO_DEFORMATION_PERCENT) {
                if (mScaleType == FIT_CENTER) {
                    height = (int) (width / mVideoAspectRatio);
                } else if (mScaleType == CENTER_CROP) {
                    width = (int) (height * mVideoAspectRatio);
                }
            } else if (aspectDeformation < -MAX_ASPECT_RATIO_DEFORMATION_PERCENT) {
                if (mScaleType == FIT_CENTER) {
                    width = (int) (height * mVideoAspectRatio);
                } else if (mScaleType == CENTER_CROP) {
                    height = (int) (width / mVideoAspectRatio);
                }
            }
        }

        setMeasuredDimension(width, height);
    }
}
