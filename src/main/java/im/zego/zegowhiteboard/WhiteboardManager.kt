package im.zego.zegowhiteboard

import android.content.Context
import im.zego.zegowhiteboard.callback.IZegoWhiteboardCreateListener
import im.zego.zegowhiteboard.callback.IZegoWhiteboardDestroyListener
import im.zego.zegowhiteboard.callback.IZegoWhiteboardGetListListener
import im.zego.zegowhiteboard.callback.IZegoWhiteboardInitListener
import im.zego.zegowhiteboard.callback.IZegoWhiteboardManagerListener
import im.zego.zegowhiteboard.model.ZegoWhiteboardViewModel
import org.json.JSONException

/**
 * What the whiteboard library offers the app: set-up, the room's whiteboards as views, and the
 * drawing settings every whiteboard shares (tool, brush, font). [WhiteboardManagerImpl] does the
 * work and [ZegoWhiteboardManager] is the instance the app holds.
 */
interface WhiteboardManager {
    fun setConfig(config: ZegoWhiteboardConfig)

    fun init(applicationContext: Context, listener: IZegoWhiteboardInitListener)

    fun uninit()

    fun clear()

    fun setWhiteboardManagerListener(listener: IZegoWhiteboardManagerListener)

    @Throws(JSONException::class)
    fun createWhiteboardView(whiteboardViewModel: ZegoWhiteboardViewModel, listener: IZegoWhiteboardCreateListener)

    fun destroyWhiteboardView(whiteboardId: Long, listener: IZegoWhiteboardDestroyListener)

    fun getWhiteboardViewList(listener: IZegoWhiteboardGetListListener)

    fun getVersionName(): String

    /**
     * The tool that touches on a whiteboard use: 1 pen, 4 line, 8 rectangle, 16 ellipse, 32
     * lasso, 64 eraser, 128 laser, 256 touches pass through to the docs view, 0 none.
     */
    fun setToolType(toolType: Int)

    fun getToolType(): Int

    fun setBrushColor(color: Int)

    fun getBrushColor(): Int

    fun setBrushSize(width: Int)

    fun getBrushSize(): Int

    fun setFontBold(bold: Boolean)

    fun isFontBold(): Boolean

    fun setFontItalic(italic: Boolean)

    fun isFontItalic(): Boolean

    fun setFontSize(size: Int)

    fun getFontSize(): Int

    fun setCustomFontFromAsset(regularAssetPath: String, boldAssetPath: String)

    fun setText(text: String)

    fun getText(): String
}
