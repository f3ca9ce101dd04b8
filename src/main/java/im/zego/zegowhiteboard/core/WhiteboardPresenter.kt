/*
 * Builds a ZegoWhiteboardViewModel from a ZegoWhiteboardModel at construction, then forwards
 * whiteboard events (scrolls, graphics, animations, resets) to an attached
 * ScrollWhiteboardViewParent. The parent is held through a WeakReference set by attachListener, so
 * each forwarding call does nothing when no parent is attached or it has been collected. The
 * scroll calls also write the new percentages and pptStep into viewModel before forwarding. The
 * JsonCodec companion converts file info, page count and room id to and from the model's content
 * string.
 */
package im.zego.zegowhiteboard.core

import android.graphics.Point
import com.zego.edu.whiteboard.ZegoWhiteboardGraphicProperties
import com.zego.edu.whiteboard.ZegoWhiteboardModel
import im.zego.zegowhiteboard.model.ZegoWhiteboardViewModel
import java.lang.ref.WeakReference
import kotlin.math.max
import org.json.JSONObject

class WhiteboardPresenter(model: ZegoWhiteboardModel) {
    /**
     * Filled once in init; afterwards only the scroll percentages and pptStep are changed here, by
     * updateScrollPercent and dispatchScroll.
     */
    val viewModel: ZegoWhiteboardViewModel

    /**
     * Null until attachListener runs; after detachListener the wrapper stays but get() returns
     * null, so forwarding stops either way.
     */
    private var listener: WeakReference<ScrollWhiteboardViewParent>? = null

    init {
        viewModel = ZegoWhiteboardViewModel()

        viewModel.aspectWidth = model.aspectRatioWidth()
        viewModel.aspectHeight = model.aspectRatioHeight()
        viewModel.verticalScrollPercent = model.canvasVerticalScrollPercent()
        viewModel.horizontalScrollPercent = model.canvasHorizontalScrollPercent()
        // Clamps the step to at least 1, so a model reporting 0 or a negative step stores 1.
        viewModel.pptStep = max(model.pptStep(), 1)

        viewModel.whiteboardID = model.id()
        viewModel.name = model.name()
        viewModel.createTime = model.createTime()
        viewModel.h5Extra = model.h5Extra()

        // Runs after the plain fields and overlays file info, page count and room id from the
        // content string; null or empty content leaves the values ZegoWhiteboardViewModel()
        // started with. Malformed content makes JSONObject throw JSONException out of the
        // constructor.
        fromJson(model.content(), viewModel)
    }

    fun refresh() {
        listener?.get()?.releaseContent()
    }

    fun notifyListenerDetached() {
        listener?.get()?.clearContent()
    }

    fun updateScrollPercent(
        horizontal: Float,
        vertical: Float,
        pptStep: Int,
    ) {
        viewModel.horizontalScrollPercent = horizontal
        viewModel.verticalScrollPercent = vertical
        viewModel.pptStep = pptStep

        // Unlike dispatchScroll, this stores the values with no error check, and pptStep is not
        // clamped to 1 as it is in init.
        listener?.get()?.scrollToPercent(horizontal, vertical, pptStep)
    }

    fun dispatchScroll(errorCode: Int, horizontal: Float, vertical: Float, pptStep: Int) {
        // Only error code 0 updates the stored scroll state
        if (errorCode == 0) {
            viewModel.horizontalScrollPercent = horizontal
            viewModel.verticalScrollPercent = vertical
            viewModel.pptStep = pptStep
        }

        // The listener is told about every error code, including those not stored above.
        listener?.get()?.refreshWhiteboard(errorCode, horizontal, vertical, pptStep)
    }

    fun clearSelection() {
        listener?.get()?.clearSelection()
    }

    fun onMessage(whiteboardId: Long, command: String?) {
        listener?.get()?.playAnimation(command)
    }

    fun moveGraphic(whiteboardId: Long, graphicID: Long, dstPos: Point, userId: String, userName: String) {
    }

    fun deleteGraphic(whiteboardId: Long, graphicID: Long, userId: String, userName: String) {
        listener?.get()?.deleteGraphic(graphicID)
    }

    fun drawStroke(
        whiteboardId: Long,
        graphicID: Long,
        graphicProperties: ZegoWhiteboardGraphicProperties,
        points: Array<Point>,
    ) {
        listener?.get()?.addPolylineGraphic(graphicID, graphicProperties, points)
    }

    fun drawRect(
        whiteboardId: Long,
        graphicID: Long,
        graphicProperties: ZegoWhiteboardGraphicProperties,
        pointBegin: Point,
        pointEnd: Point,
    ) {
        listener?.get()?.changeRectGraphic(graphicID, graphicProperties, pointBegin, pointEnd)
    }

    fun drawLine(
        whiteboardId: Long,
        graphicID: Long,
        graphicProperties: ZegoWhiteboardGraphicProperties,
        pointBegin: Point,
        pointEnd: Point,
    ) {
        listener?.get()?.addLineGraphic(graphicID, graphicProperties, pointBegin, pointEnd)
    }

    fun drawLaser(
        graphicId: Long,
        graphicProperties: ZegoWhiteboardGraphicProperties,
        point: Point,
    ) {
        listener?.get()?.addLaserGraphic(graphicId, graphicProperties, point)
    }

    fun drawEllipse(
        whiteboardId: Long,
        graphicID: Long,
        graphicProperties: ZegoWhiteboardGraphicProperties,
        pointBegin: Point,
        pointEnd: Point,
    ) {
        listener?.get()?.changeEllipseGraphic(graphicID, graphicProperties, pointBegin, pointEnd)
    }

    fun drawText(
        whiteboardId: Long,
        graphicID: Long,
        graphicProperties: ZegoWhiteboardGraphicProperties,
        pointBegin: Point,
        text: String,
    ) {
        listener?.get()?.addTextGraphic(graphicID, graphicProperties, pointBegin, text)
    }

    fun attachListener(parent: ScrollWhiteboardViewParent) {
        // Replaces any earlier parent; the weak reference does not keep the parent alive.
        this.listener = WeakReference(parent)
    }

    fun detachListener() {
        // Empties the reference but keeps listener non-null; calling attachListener again resumes
        // forwarding.
        listener?.clear()
    }

    fun setGraphicZOrder(whiteboardId: Long, graphicId: Long, zOrder: Long) {
        listener?.get()?.setGraphicZOrder(graphicId, zOrder)
    }

    fun resetCanvas(whiteboardId: Long, userId: String, userName: String) {
        listener?.get()?.resetGraphs()
    }

    companion object JsonCodec {
        /**
         * Always writes whiteboard_page_count, writes room_id only when it is non-empty, and
         * writes file_info with all four fields only when fileID is non-empty. For example, empty
         * roomId and fileID with pageCount 3 yields {"whiteboard_page_count":3}.
         */
        fun toJson(whiteboardViewModel: ZegoWhiteboardViewModel): String {
            val nContent = JSONObject()
            val nFileInfo = JSONObject()
            if (whiteboardViewModel.roomId.isNotEmpty()) {
                nContent.put("room_id", whiteboardViewModel.roomId)
            }
            nContent.put("whiteboard_page_count", whiteboardViewModel.pageCount)
            if (whiteboardViewModel.fileInfo.fileID.isNotEmpty()) {
                nFileInfo.put("file_id", whiteboardViewModel.fileInfo.fileID)
                nFileInfo.put("file_name", whiteboardViewModel.fileInfo.fileName)
                nFileInfo.put("auth_key", whiteboardViewModel.fileInfo.authKey)
                nFileInfo.put("file_type", whiteboardViewModel.fileInfo.fileType)
                nContent.put("file_info", nFileInfo)
            }
            return nContent.toString()
        }

        fun fromJson(json: String?, whiteboardViewModel: ZegoWhiteboardViewModel) {
            if (json != null && json.isNotEmpty()) {
                val nContent = JSONObject(json)
                // optString returns a nested object as its JSON text, which is parsed again below;
                // a missing key gives an empty string and skips the block. Missing inner fields
                // become "" or 0 through optString and optInt.
                if (nContent.optString("file_info").isNotEmpty()) {
                    val nFileInfo = JSONObject(nContent.optString("file_info"))
                    whiteboardViewModel.fileInfo.fileID = nFileInfo.optString("file_id")
                    whiteboardViewModel.fileInfo.fileName = nFileInfo.optString("file_name")
                    whiteboardViewModel.fileInfo.authKey = nFileInfo.optString("auth_key")
                    whiteboardViewModel.fileInfo.fileType = nFileInfo.optInt("file_type")
                }

                // Keys are checked with has before getInt and getString, so absent keys leave the
                // model unchanged; a page count that cannot be read as an int makes getInt throw
                // JSONException.
                if (nContent.has("whiteboard_page_count")) {
                    whiteboardViewModel.pageCount = nContent.getInt("whiteboard_page_count")
                }
                if (nContent.has("room_id")) {
                    val roomID = nContent.getString("room_id")
                    whiteboardViewModel.roomId = roomID
                }
            }
        }
    }
}
