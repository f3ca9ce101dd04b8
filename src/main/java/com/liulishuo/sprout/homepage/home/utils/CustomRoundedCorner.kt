/*
 * A Glide bitmap transformation that redraws a source bitmap with four separately set corner radii
 * and leaves everything outside the rounded outline unpainted. The four radii drive the drawing,
 * equality, hashing and the disk cache key together, so a new radius field has to be added to all
 * four places.
 */
package com.liulishuo.sprout.homepage.home.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.security.MessageDigest

/**
 * Radii are in pixels as given; each defaults to 0, which leaves that corner square.
 */
class CustomRoundedCorner(
    val context: Context,
    val leftTop: Float = 0f,
    val rightTop: Float = 0f,
    val rightBottom: Float = 0f,
    val leftBottom: Float = 0f
) : BitmapTransformation() {
    private val id = "com.liulishuo.sprout.homepage.home.utils.CustomRoundCorner"
    /**
     * The UTF-8 bytes of id are computed once and fed first into every disk cache key digest.
     */
    private val idBytes = id.toByteArray(Charset.forName("UTF-8"))

    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap {
        // The output keeps the source bitmap's own width and height rather than outWidth and
        // outHeight.
        val width = toTransform.width
        val height = toTransform.height

        val bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888)
        // Alpha is enabled so the area outside the rounded path can stay transparent instead of
        // being treated as opaque.
        bitmap.setHasAlpha(true)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.isAntiAlias = true
        // The shader paints source pixels at their own coordinates, so filling the path copies
        // exactly the part of the image inside the outline.
        paint.shader = BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        // Path expects an x and a y radius for each corner, clockwise from top-left; repeating
        // each value gives circular arcs, e.g. leftTop = 12 becomes 12,12 for the first corner.
        val radii = floatArrayOf(leftTop, leftTop, rightTop, rightTop, rightBottom, rightBottom, leftBottom, leftBottom)
        val path = Path()
        path.addRoundRect(rect, radii, Path.Direction.CW)
        canvas.drawPath(path, paint)
        return bitmap
    }

    /**
     * Glide compares transformations when reusing cached results; context plays no part, so two
     * instances with equal radii count as the same.
     */
    override fun equals(other: Any?): Boolean {
        return other is CustomRoundedCorner &&
                leftTop == other.leftTop &&
                rightTop == other.rightTop &&
                leftBottom == other.leftBottom &&
                rightBottom == other.rightBottom
    }

    /**
     * Summing the hashes gives equal hash codes for equal radii, consistent with equals.
     */
    override fun hashCode(): Int {
        return (id.hashCode()
                + leftTop.hashCode()
                + rightTop.hashCode()
                + leftBottom.hashCode()
                + rightBottom.hashCode())
    }

    /**
     * Writes the id, then 16 bytes: four 4-byte floats in clockwise order from top-left.
     */
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(idBytes)
        // the radii are part of the key so that different corners are cached apart
        messageDigest.update(
            ByteBuffer.allocate(16)
                .putFloat(leftTop).putFloat(rightTop).putFloat(rightBottom).putFloat(leftBottom)
                .array()
        )
    }
}
