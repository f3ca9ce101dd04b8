/*
 * An ImageView that draws its image inside a rounded rectangle with an optional stroked border,
 * and can derive its height from its width. Border width, color, corner radius and ratio come from
 * XML attributes or setters. onSizeChanged lays out the image and border rectangles. Each onDraw
 * turns the drawable into a bitmap shader whose matrix fits the image into the inner rectangle,
 * then paints the rounded image and the border over it.
 */
package com.liulishuo.sprout.parentcenter

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView

import com.liulishuo.sprout.R

class RoundCornerImageView : ImageView {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        // Only this constructor reads attributes.
        val a: TypedArray? = context?.obtainStyledAttributes(attrs, R.styleable.RoundCornerImageView)
        a?.let {
            borderWidth = it.getDimension(R.styleable.RoundCornerImageView_borderWidth, 0f)
            borderColor = it.getColor(R.styleable.RoundCornerImageView_borderColor, 0)
            radius = it.getDimension(R.styleable.RoundCornerImageView_radius, 0f)
            // The image corners follow the inner edge of the stroke, e.g. radius 12 and border 4
            // give 10.
            strokeRadius = radius - borderWidth / 2
            ratio = it.getFloat(R.styleable.RoundCornerImageView_ratio, 0f)
        }
        a?.recycle()
        // The view has no size yet, so this rectangle is provisional until onSizeChanged replaces
        // it.
        imageRect = RectF(
            borderWidth, borderWidth, width - borderWidth, height - borderWidth
        )
    }
    /**
     * Like the one-argument constructor, this leaves all styling at zero, so onDraw uses plain
     * ImageView drawing until a setter changes it.
     */
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private val shaderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var imageRect: RectF? = null
    /**
     * Assigned only in onSizeChanged; onDraw reads it when borderWidth > 0, so sizing must happen
     * before such a draw.
     */
    private lateinit var borderRect: RectF

    private var borderPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
    }

    private var strokeRadius = 0f

    /**
     * Reused by every buildBitmapShader call, which resets it or overwrites its scale before use.
     */
    private var shaderMatrix: Matrix? = Matrix()

    var borderWidth = 0f
        set(value) {
            field = value
            strokeRadius = radius - borderWidth / 2
            invalidate()
        }

    var borderColor = 0
        set(value) {
            field = value
            invalidate()
        }

    var radius = 0f
        set(value) {
            field = value
            strokeRadius = radius - borderWidth / 2
            invalidate()
        }

    /**
     * Width divided by height; 0 disables it. A change alters measurement, so it requests layout
     * rather than only a redraw.
     */
    var ratio = 0f
        set(value) {
            field = value
            requestLayout()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (ratio != 0f) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            // The height spec is ignored, e.g. width 300 and ratio 1.5 give height 200.
            val height = roundDimension(width / ratio)
            setMeasuredDimension(width, height)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val drawable = drawable ?: return
        // With no border and no rounding, the stock ImageView drawing is enough.
        if (borderWidth == 0f && radius == 0f) {
            super.onDraw(canvas)
            return
        }
        imageRect?.let {
            borderPaint.color = borderColor
            borderPaint.strokeWidth = borderWidth

            // A new shader, and a bitmap for non-bitmap drawables, is built on every draw.
            shaderPaint.setShader(buildBitmapShader(drawable))
            canvas.drawRoundRect(it, strokeRadius, strokeRadius, shaderPaint)

            // The border is drawn after the image so it covers the image's edge.
            if (borderWidth > 0) {
                // draw border
                canvas.drawRoundRect(borderRect, radius, radius, borderPaint)
            }
        }

    }

    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)

        // The stroke is centred on its path, so a half-width inset keeps it inside the view, e.g.
        // 100×100 with border 4 gives 2..98.
        borderRect = RectF(
            borderWidth / 2, borderWidth / 2, width - borderWidth / 2, height - borderWidth / 2
        )

        // The image sits inside the whole stroke, e.g. 4..96 for the same case. Both rectangles
        // use the borderWidth current at the last size change.
        imageRect =
            RectF(borderWidth, borderWidth, width - borderWidth, height - borderWidth)
    }

    private fun roundDimension(f: Float): Int {
        return Math.round(f)
    }

    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable) {
            return drawable.bitmap
        }

        // Opaque drawables need no alpha channel, so they get the smaller RGB_565 format.
        val config =
            if (drawable.opacity != PixelFormat.OPAQUE) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565

        val bitmap = if (drawable is ColorDrawable) {
            // A ColorDrawable has no intrinsic size, and a single color fills any bitmap, so a
            // small fixed size is used.
            Bitmap.createBitmap(2, 2, config)
        } else {
            Bitmap.createBitmap(
                drawable.intrinsicWidth, drawable.intrinsicHeight,
                config
            )
        }

        val canvas = Canvas(bitmap)
        // The drawable is stretched to fill the whole bitmap.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    private fun buildBitmapShader(drawable: Drawable): BitmapShader {
        val bitmap = drawableToBitmap(drawable)
        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height
        // CLAMP repeats edge pixels wherever the scaled bitmap does not cover the rounded
        // rectangle.
        val shader: BitmapShader =
            BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

        var isSameSize = true
        val availableWidth: Int = roundDimension(width - borderWidth * 2)
        val availableHeight: Int = roundDimension(height - borderWidth * 2)
        // The shader needs no transform only when the bitmap already matches the inner area
        // exactly.
        if ((bitmapWidth >= 0 && availableWidth != bitmapWidth)
            || (bitmapHeight >= 0 && availableHeight != bitmapHeight)
        ) {
            isSameSize = false
        }

        val scaleX =
            availableWidth.toFloat() / bitmapWidth.toFloat()
        val scaleY =
            availableHeight.toFloat() / bitmapHeight.toFloat()

        val scale: Float
        var dx = 0f
        var dy = 0f

        if (bitmapWidth > 0 && bitmapHeight > 0) {
            drawable.setBounds(0, 0, bitmapWidth, bitmapHeight)

            // An identity matrix maps the bitmap onto the view's own coordinates with no scale or
            // offset.
            if (isSameSize) {
                shaderMatrix?.reset()
            } else if (ScaleType.FIT_XY == scaleType) {
                shaderMatrix?.setScale(scaleX, scaleY)

                shaderMatrix?.postTranslate(borderWidth, borderWidth)
            } else {
                // Cross-multiplying compares aspect ratios without dividing. A wider bitmap is
                // scaled to the height and centred horizontally, and a taller one is scaled to the
                // width. E.g. a 200×100 bitmap in a 100×100 area gives scale 1 and dx −50,
                // cropping 50 from each side.
                if (bitmapWidth * availableHeight > availableWidth * bitmapHeight) {
                    // 按照高度来缩放
                    scale = scaleY
                    dx =
                        0.5f * (availableWidth - scale * bitmapWidth)
                } else {
                    // 按照宽度来缩放
                    scale = scaleX
                    dy =
                        0.5f * (availableHeight - scale * bitmapHeight)
                }
                shaderMatrix?.setScale(scale, scale)
                shaderMatrix?.postTranslate(borderWidth + dx, borderWidth + dy)
            }
        } else {
            // With no usable bitmap size, the drawable is sized to the inner area and the matrix
            // is reset.
            drawable.setBounds(0, 0, availableWidth, availableHeight)
            shaderMatrix?.reset()
        }
        // The shared matrix is handed to the shader, so the mapping chosen above is the one the
        // next onDraw paints with.
        shader.setLocalMatrix(shaderMatrix)

        return shader
    }

}
