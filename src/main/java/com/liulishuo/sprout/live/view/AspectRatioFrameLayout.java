/*
 * FrameLayout that measures normally, then, if the aspect ratio is above zero and the mode is not
 * fill, reshapes its measured size to that width-to-height ratio and measures again with exact
 * sizes. The resize mode picks which side changes: fixed width, fixed height, fit inside, or zoom
 * to cover. Setters request a new layout only when the value actually changes.
 */
package com.liulishuo.sprout.live.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.liulishuo.sprout.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class AspectRatioFrameLayout extends FrameLayout {

    /**
     * Sizes within one percent of the target ratio keep their measured size.
     */
    private static final float TOLERANCE = 0.01f;

    public static final int RESIZE_MODE_FIT = 0;
    public static final int RESIZE_MODE_FIXED_WIDTH = 1;
    public static final int RESIZE_MODE_FIXED_HEIGHT = 2;
    public static final int RESIZE_MODE_FILL = 3;
    public static final int RESIZE_MODE_ZOOM = 4;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ResizeMode {
    }

    private int resizeMode = RESIZE_MODE_FIT;
    private float aspectRatio;

    public AspectRatioFrameLayout(Context context) {
        this(context, null);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AspectRatioFrameLayout, 0, 0);
            try {
                // A missing ratio stays 0, which turns resizing off.
                resizeMode = a.getInt(R.styleable.AspectRatioFrameLayout_resize_mode, RESIZE_MODE_FIT);
                aspectRatio = a.getFloat(R.styleable.AspectRatioFrameLayout_aspect_ratio, 0f);
            } finally {
                a.recycle();
            }
        }
    }

    public void setAspectRatio(float widthHeightRatio) {
        if (aspectRatio != widthHeightRatio) {
            aspectRatio = widthHeightRatio;
            requestLayout();
        }
    }

    public @ResizeMode
    int getResizeMode() {
        return resizeMode;
    }

    public void setResizeMode(@ResizeMode int resizeMode) {
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (resizeMode == RESIZE_MODE_FILL || aspectRatio <= 0) {
            return;
        }
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        float viewAspectRatio = (float) width / height;
        // Relative gap between the wanted and the current ratio; a positive value means the target
        // is wider than the view. Example: ratio 16/9 in a 1000x1000 view gives 1.778 / 1.0 - 1 =
        // 0.778.
        float aspectDeformation = aspectRatio / viewAspectRatio - 1f;
        if (Math.abs(aspectDeformation) <= TOLERANCE) {
            // We're within the allowed tolerance.
            return;
        }
        switch (resizeMode) {
            case RESIZE_MODE_FIXED_WIDTH:
                height = (int) (width / aspectRatio);
                break;
            case RESIZE_MODE_FIXED_HEIGHT:
                width = (int) (height * aspectRatio);
                break;
            case RESIZE_MODE_ZOOM:
                // Zoom grows the side that is too short, so the same example gives width
                // (int)(1000 * 1.778) = 1777 while height stays 1000.
                if (aspectDeformation > 0) {
                    width = (int) (height * aspectRatio);
                } else {
                    height = (int) (width / aspectRatio);
                }
                break;
            case RESIZE_MODE_FIT:
            // Mode values not listed above fall through to fit behaviour.
            default:
                // Fit shrinks the side that is too long: in the example, height becomes (int)(1000
                // / 1.778) = 562 and width stays 1000.
                if (aspectDeformation > 0) {
                    height = (int) (width / aspectRatio);
                } else {
                    width = (int) (height * aspectRatio);
                }
                break;
        }
        // Measuring again with exact specs makes the children lay out at the adjusted size rather
        // than the first pass's size.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
