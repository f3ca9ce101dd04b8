/*
 * Holds shared layout helpers for document display: item-type and fill-mode codes, the display
 * item classes that layouts put in their lists, and device size limits. The GL texture limit is
 * read once, in the object initializer, by briefly creating an offscreen EGL context. The bitmap
 * limit is read by reflection each time maxTileSize is read. The padding helpers center a row or a
 * column by putting spacer items at the front and back of an item list, and they return the padded
 * extent.
 */
package im.zego.zegodocs.layout

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.GLES10
import android.util.TypedValue
import im.zego.zegodocs.sdk.ZegoSize
import im.zego.zegodocs.sdk.log.DocsLogger
import java.lang.reflect.Field
import kotlin.math.sqrt

object LayoutUtils {

    /**
     * Type codes passed to DisplayItem; the three item classes below use PAGE, RECT and SPACE.
     */
    const val ITEM_TYPE_PAGE: Int = 1
    const val ITEM_TYPE_RECT: Int = 2
    const val ITEM_TYPE_SPACE: Int = 3
    const val ITEM_TYPE_TEXT: Int = 4
    const val ITEM_TYPE_IMAGE: Int = 5

    /**
     * Fill-mode codes; PageLayout2 stores its fillMode as the bare numbers 1 to 5 rather than
     * through these names.
     */
    const val FILL_WIDTH: Int = 1
    const val FILL_HEIGHT: Int = 2
    const val FILL_FLIP_HEIGHT: Int = 3
    private const val FILL_UNDEFINED: Int = 4

    var scaleFactor = 3.0f

    // 当前显示的bitmap的最大宽度或者最大高度
    var glMaxImageSize: Int = 0
        private set

    /**
     * Runs on first use of LayoutUtils, so that first access pays for creating and tearing down an
     * EGL context; a stored 0 means eglChooseConfig found no matching config.
     */
    init {
        glMaxImageSize = queryMaxTextureSize()
        DocsLogger.info("KEY_MEMORY", "()", 44, "", "get glMaxImageSize: $glMaxImageSize")
    }

    /**
     * Reading GL_MAX_TEXTURE_SIZE needs a current GL context, so this initializes the default EGL
     * display, picks one ES 2 pbuffer config, and makes a new context current on a 64x64 pbuffer
     * surface. It then queries the limit, unbinds and destroys the surface and context, and
     * terminates the display. If no config is found, the query is skipped and 0 is returned.
     */
    private fun queryMaxTextureSize(): Int {
        // 用来创建context的config
        val contextAttr = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)

        // 创建surface的参数
        val surfaceSize = intArrayOf(EGL14.EGL_WIDTH, 64, EGL14.EGL_HEIGHT, 64, EGL14.EGL_NONE)

        var maxTextureSize = 0

        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        // 获取EGL版本
        EGL14.eglInitialize(display, version, 0, version, 1);

        // 创建一个config
        val configAttr = intArrayOf(
            EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
            EGL14.EGL_LEVEL, 0,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE
        )
        // Room for a single config; configCounts[0] tells whether eglChooseConfig found any.
        val configs = arrayOfNulls<EGLConfig>(1)
        val configCounts = IntArray(1)
        EGL14.eglChooseConfig(display, configAttr, 0, configs, 0, 1, configCounts, 0)
        if (configCounts[0] > 0) {
            val config = configs[0]
            var context: EGLContext
            var width: Int
            val surface = EGL14.eglCreatePbufferSurface(display, config, surfaceSize, 0)
            // 创建一个context
            context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttr, 0)
            // 将context、surface、display绑定到当前环境
            EGL14.eglMakeCurrent(display, surface, surface, context);
            val params = IntArray(1)
            // 获取到GL_MAX_TEXTURE_SIZE
            GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, params, 0)
            width = params[0]

            // 切换回原有环境
            EGL14.eglMakeCurrent(
                display,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT
            )
            // 销毁申请的资源
            EGL14.eglDestroySurface(display, surface)
            // The surface and context were unbound above, so neither is still current when it is
            // destroyed here.
            EGL14.eglDestroyContext(display, context)
            maxTextureSize = width
        }
        // 关闭EGL版本
        EGL14.eglTerminate(display)
        return maxTextureSize
    }

    /**
     * Looks up the static MAX_BITMAP_SIZE on android.view.DisplayListCanvas by reflection. getInt
     * ignores its argument for a static field, so passing the class is enough. Any exception while
     * finding or reading it is swallowed, and 100 * 1024 * 1024 is returned instead.
     */
    @SuppressLint("PrivateApi")
    private fun queryMaxBitmapSize(): Int {
        try {
            val canvasClass: Class<*> = Class.forName("android.view.DisplayListCanvas")
            val maxBitmapSizeField: Field = canvasClass.getDeclaredField("MAX_BITMAP_SIZE")
            if (maxBitmapSizeField != null) {
                maxBitmapSizeField.isAccessible = true
                return maxBitmapSizeField.getInt(canvasClass)
            }
        } catch (e: Exception) {
        }
        return 100 * 1024 * 1024
    }

    /**
     * Converts using the display density and truncates toward zero, so 10.5 dp at density 2.0
     * gives 21 px and 0.3 dp at density 1.0 gives 0.
     */
    fun dpToPx(context: Context, dpValue: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dpValue,
            context.resources.displayMetrics
        ).toInt()
    }

    /**
     * Centers a line of width lineWidth within displaySize.width using black spacers of height
     * lineHeight. leftPadding takes the truncated half and rightPadding the remainder, so a width
     * of 1081 and a line of 1000 give 40 and 41. Because rightPadding is defined as the remainder,
     * the returned sum always equals displaySize.width.
     */
    fun addHorizontalPadding(
        itemDisplayInfos: ArrayList<DisplayItem>,
        lineWidth: Int,
        lineHeight: Int,
        displaySize: ZegoSize,
        atPageBottom: Boolean
    ): Int {
        // A line wider than the display makes both paddings negative, for example 1200 in 1080
        // gives -60 and -60, and then no spacer is added.
        val leftPadding = (displaySize.width - lineWidth) / 2
        val rightPadding = displaySize.width - leftPadding - lineWidth
        // Inserting at index 0 shifts every existing item along by one, so list indexes taken
        // before this call are one lower than the items' new positions.
        if (leftPadding > 0) {
            //push to first space item
            itemDisplayInfos.add(
                0,
                createSpaceItem(
                    leftPadding,
                    lineHeight,
                    atPageBottom,
                    Color.BLACK
                )
            )
        }
        if (rightPadding > 0) {
            itemDisplayInfos.add(
                createSpaceItem(
                    rightPadding,
                    lineHeight,
                    atPageBottom,
                    Color.BLACK
                )
            )
        }
        return lineWidth + leftPadding + rightPadding
    }

    /**
     * Centers content of height alreadyHeight within displaySize.height using full-width white
     * spacers. The top spacer is marked not at page bottom and the bottom one at page bottom. The
     * split and the negative case work as in addHorizontalPadding, and the result always equals
     * displaySize.height.
     */
    fun addVerticalPadding(
        itemDisplayInfos: ArrayList<DisplayItem>,
        alreadyHeight: Int,
        displaySize: ZegoSize,
    ): Int {
        val topPadding = (displaySize.height - alreadyHeight) / 2
        val bottomPadding = displaySize.height - topPadding - alreadyHeight
        if (topPadding > 0) {
            //push to first space item
            itemDisplayInfos.add(
                0,
                createSpaceItem(
                    displaySize.width,
                    topPadding,
                    false,
                    Color.WHITE
                )
            )
        }
        if (bottomPadding > 0) {
            itemDisplayInfos.add(
                createSpaceItem(
                    displaySize.width,
                    bottomPadding,
                    true,
                    Color.WHITE
                )
            )
        }
        return alreadyHeight + topPadding + bottomPadding
    }

    /**
     * Wraps the arguments in a SpacerItem, which is typed ITEM_TYPE_SPACE.
     */
    fun createSpaceItem(
        width: Int,
        height: Int,
        atPageBottom: Boolean,
        backgroundColor: Int
    ): DisplayItem {
        return SpacerItem(
            ZegoSize(width, height),
            atPageBottom,
            backgroundColor
        )
    }


    /**
     * Base for every item a layout lists; type tells which subclass it is, and the subclasses
     * re-declare displaySize and the other open properties themselves.
     */
    open class DisplayItem(
        val type: Int,
        open var displaySize: ZegoSize,
        open val atPageBottom: Boolean,
        open val backgroundColor: Int
    ) {
        var extraOffset = 0
        /**
         * Unscaled items report 1; ScaledPageItem overrides this with its ratio of displayed width
         * to original width.
         */
        open fun getScale(): Float {
            return 1f
        }
    }

    /**
     * A page drawn at displaySize from content whose source size is orgSize.
     */
    class ScaledPageItem(
        displaySize: ZegoSize,
        override val atPageBottom: Boolean,
        override val backgroundColor: Int,
        val virtualPageNumber: Int,
        val orgSize: ZegoSize,
    ) : DisplayItem(
        ITEM_TYPE_PAGE, displaySize, atPageBottom,
        backgroundColor
    ) {
        /**
         * The overriding property has its own backing field, so reads and writes through any
         * DisplayItem reference use this field, not the one passed to the base constructor.
         */
        override var displaySize: ZegoSize = displaySize
            get() {
                return field
            }
            set(displaySize) {
                field = displaySize
            }

        /**
         * Scales by width alone: a display width of 540 over an original width of 1080 gives 0.5.
         * An orgSize width of 0 gives Infinity rather than throwing, because the division is done
         * in Float.
         */
        override fun getScale(): Float {
            return displaySize.width / orgSize.width.toFloat()
        }
    }

    /**
     * Carries a Rect alongside its display size and page number.
     */
    class RectItem(
        displaySize: ZegoSize,
        override val atPageBottom: Boolean,
        override val backgroundColor: Int,
        val virtualPageNumber: Int,
        val rect: Rect
    ) : DisplayItem(
        ITEM_TYPE_RECT,
        displaySize, atPageBottom,
        backgroundColor
    ) {
        override var displaySize: ZegoSize = displaySize
            get() {
                return field
            }
            set(displaySize) {
                field = displaySize
            }
    }

    /**
     * Blank filler that createSpaceItem produces for padding.
     */
    class SpacerItem(
        displaySize: ZegoSize,
        override val atPageBottom: Boolean,
        override val backgroundColor: Int,
    ) : DisplayItem(
        ITEM_TYPE_SPACE,
        displaySize,
        atPageBottom,
        backgroundColor
    ) {
        override var displaySize: ZegoSize = displaySize
            get() {
                return field
            }
            set(displaySize) {
                field = displaySize
            }
    }

    /**
     * Side length of the largest square tile within the bitmap size limit when each pixel takes
     * four bytes: the fallback 104857600 gives sqrt(26214400) = 5120. The reflective lookup runs
     * again on every read.
     */
    val maxTileSize: Int
        get() {
            val size = queryMaxBitmapSize()
            return sqrt(size / 4.toDouble()).toInt()
        }
}
