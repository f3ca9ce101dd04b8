/*
 * TextView that paints a filled rounded rectangle with a blurred shadow behind its text. The
 * constructor reads colour, inset and radius from attributes into one Paint; each draw rebuilds a
 * Path for the rectangle set in from the view edges, fills it, then lets TextView draw the text on
 * top.
 */
package com.liulishuo.sprout.parentcenter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.liulishuo.sprout.R;

@SuppressLint("AppCompatCustomView")
public class ShadowBackground extends TextView {

    /**
     * Gap kept between the view edges and the rectangle, leaving room inside the bounds for the
     * blur to show.
     */
    private final float inset;
    private final float shadowRadius;
    private final Paint mShadowPaint;
    private final Path path;

    public ShadowBackground(Context context) {
        this(context, null);
    }

    public ShadowBackground(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The colour is red if unset, and the radius is used both for the corners and for the
        // shadow blur.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ShadowBackground);
        final int shadowColor = typedArray.getColor(R.styleable.ShadowBackground_shadowColor, Color.RED);
        inset = typedArray.getDimension(R.styleable.ShadowBackground_shadowInset, 0);
        shadowRadius = typedArray.getDimension(R.styleable.ShadowBackground_shadowRadius, 0.0f);
        typedArray.recycle();
        mShadowPaint = new Paint();
        mShadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mShadowPaint.setAntiAlias(true);
        mShadowPaint.setColor(shadowColor);
        mShadowPaint.setShadowLayer(shadowRadius, 0.0f, 0.f, shadowColor);
        path = new Path();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (getLayerType() != View.LAYER_TYPE_SOFTWARE) {
            // Shadow layers on paths need software rendering
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        final float left = inset;
        final float top = inset;
        final float right = getWidth() - inset;
        final float bottom = getHeight() - inset;

        // Rebuilt every frame from the current size, so a resized view needs no extra hook.
        path.reset();
        // The outline starts just right of the top-left corner and runs anticlockwise, and each
        // arcTo spans a quarter of an oval whose side is 2 * shadowRadius. Example: a 200x100 view
        // with inset 10 and radius 8 gives a rectangle from (10,10) to (190,90) with 8-pixel
        // corners.
        path.moveTo(left + shadowRadius, top);
        path.arcTo(left, top, left + shadowRadius * 2, top + shadowRadius * 2, -90, -90, false);
        path.lineTo(left, bottom - shadowRadius);
        path.arcTo(left, bottom - shadowRadius * 2, left + shadowRadius * 2, bottom, 180, -90, false);
        path.lineTo(right - shadowRadius, bottom);
        path.arcTo(right - shadowRadius * 2, bottom - shadowRadius * 2, right, bottom, 90, -90, false);
        path.lineTo(right, top + shadowRadius);
        path.arcTo(right - shadowRadius * 2, top, right, top + shadowRadius * 2, 0, -90, false);
        path.close();
        canvas.drawPath(path, mShadowPaint);
        // The text is drawn after the shape so it sits above the fill.
        super.onDraw(canvas);
    }
}
