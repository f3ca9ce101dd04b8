/*
 * Connects the native whiteboard engine singleton to app-facing views and listeners. Create,
 * destroy and list requests go out through ZegoWhiteboard.getInstance(), and each returns a
 * sequence number. The caller's listener is stored under that number, and WhiteboardCallback later
 * looks it up, answers it and removes it. Engine events keep the shared `whiteboards` presenter
 * list in step, and attachWhiteboardView wraps each presenter's model in a view. CanvasCallback
 * sends drawing events to the presenter whose id matches. init must run before any view is
 * attached, and uninit clears all state and unregisters both callbacks.
 */
package im.zego.zegowhiteboard

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.util.SparseArray
import com.zego.edu.logger.ZegoEduLogger
import com.zego.edu.whiteboard.IZegoWhiteboardCallback
import com.zego.edu.whiteboard.IZegoWhiteboardCanvasCallback
import com.zego.edu.whiteboard.ZegoWhiteboard
import com.zego.edu.whiteboard.ZegoWhiteboardGraphicProperties
import com.zego.edu.whiteboard.ZegoWhiteboardModel
import com.zego.edu.whiteboard.ZegoWhiteboardSettings
import im.zego.zegowhiteboard.callback.IZegoWhiteboardCreateListener
import im.zego.zegowhiteboard.callback.IZegoWhiteboardDestroyListener
import im.zego.zegowhiteboard.callback.IZegoWhiteboardGetListListener
import im.zego.zegowhiteboard.callback.IZegoWhiteboardInitListener
import im.zego.zegowhiteboard.callback.IZegoWhiteboardManagerListener
import im.zego.zegowhiteboard.core.ErrorCodeMapper
import im.zego.zegowhiteboard.core.ScrollWhiteboardViewParent
import im.zego.zegowhiteboard.core.WhiteboardPresenter
import im.zego.zegowhiteboard.core.ZegoWhiteboardContentView
import im.zego.zegowhiteboard.model.ZegoWhiteboardViewModel
import im.zego.zegowhiteboard.utils.Logger
import im.zego.zegowhiteboard.utils.SharedPreferencesUtil
import org.json.JSONException

/**
 * Keeps the state that the public API and both engine callbacks share: pending listeners keyed by
 * sequence number, the presenter list, and the current tool and style values that are mirrored
 * into ZegoWhiteboardSettings.
 */
class WhiteboardManagerImpl : WhiteboardManager {

  /**
   * Read only inside init to choose the log folder, so setConfig has to be called before init for
   * the path to take effect.
   */
  private var config: ZegoWhiteboardConfig? = null

  /**
   * Holds the scroll parent built by the most recent attachWhiteboardView call; each attach
   * replaces it.
   */
  private var canvas: ScrollWhiteboardViewParent? = null

  /**
   * Assigned in init; calling attachWhiteboardView before init throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var appContext: Context

  // brush's color, font's color.
  private var brushColor = Color.parseColor("#f54326")

  // brush's width.
  private var brushSize = 6

  // font's size
  private var fontSize = 24

  // font's style, bold | italic
  private var fontBold = false

  private var fontItalic = false

  /**
   * Current tool code, starting at 1; setToolType stores it after refreshing presenters and
   * getToolType returns it.
   */
  private var toolType = 1

  /**
   * Only one pending list request is kept: a second getWhiteboardViewList replaces this listener.
   * It is not cleared after onGetList answers; only clear() resets it.
   */
  private var getListListener: IZegoWhiteboardGetListListener? = null

  private var managerListener: IZegoWhiteboardManagerListener? = null

  /**
   * Holds pending create requests keyed by the seq that create() returned. onCreate answers the
   * entry and removes it.
   */
  private val createListeners = SparseArray<IZegoWhiteboardCreateListener>()

  /**
   * Holds pending destroy requests keyed by the seq that destroy() returned. onDestroy answers the
   * entry and removes it.
   */
  private val destroyListeners = SparseArray<IZegoWhiteboardDestroyListener>()

  /**
   * Presenters in insertion order. Every lookup by whiteboard id is a linear scan through
   * findWhiteboardById.
   */
  val whiteboards = ArrayList<WhiteboardPresenter>()

  /**
   * Filled from the string resource during init. A setText call made before init is overwritten
   * there.
   */
  private var text: String = ""

  /**
   * Receives the engine's whiteboard-level events and answers to requests. Every handler that
   * receives an id looks up the presenter and does nothing for ids not in the list.
   */
  private inner class WhiteboardCallback : IZegoWhiteboardCallback {
    override fun onOperatorAdded(whiteboardId: Long, userId: String, role: Int) {
    }

    override fun onRemoveOperator(seq: Int, result: Int, whiteboardId: Long, userId: String) {
    }

    override fun onSetExtra(seq: Int, result: Int, whiteboardId: Long) {
    }

    override fun onOperatorRemoved(whiteboardId: Long, userId: String) {
    }

    override fun onAddOperator(seq: Int, result: Int, whiteboardId: Long, userId: String, role: Int) {
    }

    override fun onSetContent(seq: Int, result: Int, whiteboardId: Long) {
    }

    override fun onPermissionsChanged(whiteboardId: Long, userId: String, permissions: Int) {
    }

    override fun onSetPermissions(seq: Int, result: Int, whiteboardId: Long, userId: String, permissions: Int) {
    }

    /**
     * Answers this client's own scroll request. The presenter gets the result first, then the
     * engine is asked to load the graphics for the new percentages. The load runs even when
     * errorCode is nonzero or no presenter matches.
     */
    override fun onScrollCanvas(seq: Int, errorCode: Int, whiteboardId: Long, outPercentX: Float, outPercentY: Float, step: Int) {
      Logger.i(Logger.KEY_MODULE, "onScrollCanvas()", 525, whiteboardId.toString(), "", "seq = $seq, errorCode = $errorCode, whiteboardId = $whiteboardId, horizontalPercent = $outPercentX, verticalPercent = $outPercentY, currentStep = $step")
      if (errorCode != 0) {
        Logger.e(Logger.KEY_ERROR, "onScrollCanvas()", 534, "", "", "")
      }
      findWhiteboardById(whiteboardId)?.dispatchScroll(errorCode, outPercentX, outPercentY, step)
      ZegoWhiteboard.getInstance().loadCurrentGraphics(whiteboardId, outPercentX, outPercentY)
    }

    /**
     * On success the whole presenter list is replaced by the engine's list. On failure the list is
     * left untouched and the listener gets code 3040002 with an empty array.
     */
    override fun onGetList(seq: Int, errorCode: Int, whiteboardList: Array<out ZegoWhiteboardModel>) {
      Logger.i(Logger.KEY_MODULE, "onGetList()", 409, "", "", "seq = $seq, errorCode = $errorCode, whiteboardList = ${whiteboardList.size}")
      if (errorCode != 0) {
        Logger.e(Logger.KEY_ERROR, "onGetList()", 427, "", "", "")
      }
      if (errorCode == 0) {
        // Old presenters are detached before the list is emptied so they stop receiving from their
        // views.
        whiteboards.forEach { it.detachListener() }
        whiteboards.clear()
        // Every presenter is added to `whiteboards` before any view is built, because
        // attachWhiteboardView finds the presenter by id to attach it. For example, three models
        // give three presenters and then three views, in the same order.
        val presenters = whiteboardList.map {
          val whiteboard = WhiteboardPresenter(it)
          whiteboards.add(whiteboard)
          whiteboard
        }
        // call callback
        val views = presenters.map {
          attachWhiteboardView(it.viewModel)
        }.toTypedArray()
        // On success the engine's code passes through ErrorCodeMapper before reaching the
        // listener.
        getListListener?.onGetList(ErrorCodeMapper.mappingCode(errorCode), views)
      } else {
        // call callback
        getListListener?.onGetList(3040002, arrayOf())
      }
    }

    override fun onContentChanged(whiteboardId: Long, content: String?) {
    }

    override fun onExtraChanged(whiteboardId: Long, content: String?) {
      Logger.i(Logger.KEY_MODULE, "onExtraChanged()", 569, whiteboardId.toString(), "", "extra = $content")
    }

    /**
     * Handles a board removed elsewhere. The manager listener is told even when no local presenter
     * matched the id.
     */
    override fun onRemoved(whiteboardId: Long) {
      Logger.i(Logger.KEY_MODULE, "onRemoved()", 559, whiteboardId.toString(), "", "whiteboardId = $whiteboardId")
      findWhiteboardById(whiteboardId)?.let { whiteboard ->
        whiteboard.detachListener()
        whiteboards.remove(whiteboard)
      }
      // call callback
      managerListener?.onWhiteboardRemoved(whiteboardId)
    }

    override fun onAppendH5Extra(seq: Int, errorCode: Int, whiteboardId: Long) {
      Logger.i(Logger.KEY_MODULE, "onAppendH5Extra()", 576, whiteboardId.toString(), "", "seq = $seq, errorCode = $errorCode whiteboardId = $whiteboardId")
    }

    /**
     * Handles the answer to destroyWhiteboardView. The stored listener gets 0 on success or
     * 3040004 on any failure, and its entry is dropped either way.
     */
    override fun onDestroy(seq: Int, errorCode: Int, whiteboardId: Long) {
      Logger.i(Logger.KEY_MODULE, "onDestroy()", 377, whiteboardId.toString(), "", "seq = $seq, errorCode = $errorCode, whiteboardId = $whiteboardId")
      if (errorCode != 0) {
        Logger.e(Logger.KEY_ERROR, "onDestroy()", 386, "", "", "")
      }
      destroyListeners[seq]?.let {
        it.onDestroy(if (errorCode == 0) 0 else 3040004, whiteboardId)
        destroyListeners.remove(seq)
      }
      // The presenter is removed only on success. This also happens when no listener was waiting
      // for this seq.
      if (errorCode == 0) {
        findWhiteboardById(whiteboardId)?.let { whiteboard ->
          whiteboard.detachListener()
          whiteboards.remove(whiteboard)
        }
      }
    }

    /**
     * Handles a scroll made elsewhere. Graphics are loaded before the presenter updates its
     * position, the reverse of the order in onScrollCanvas.
     */
    override fun onCanvasScrolled(whiteboardId: Long, outPercentX: Float, outPercentY: Float, step: Int) {
      Logger.d(Logger.KEY_MODULE, "onCanvasScrolled()", 641, whiteboardId.toString(), "", "whiteboardId = $whiteboardId, horizontalPercent = $outPercentX, verticalPercent = $outPercentY, currentStep = $step")
      ZegoWhiteboard.getInstance().loadCurrentGraphics(whiteboardId, outPercentX, outPercentY)
      findWhiteboardById(whiteboardId)?.updateScrollPercent(outPercentX, outPercentY, step)
    }

    /**
     * Handles the answer to createWhiteboardView. A presenter and view are built only when a
     * listener is pending for this seq, so a result with an unknown seq adds nothing.
     */
    override fun onCreate(seq: Int, errorCode: Int, whiteboard: ZegoWhiteboardModel) {
      Logger.i(Logger.KEY_MODULE, "onCreate()", 333, whiteboard.id().toString(), "", "seq = $seq, errorCode = $errorCode, whiteboard = ${whiteboard.id()},${whiteboard.name()}")
      if (errorCode != 0) {
        Logger.e(Logger.KEY_ERROR, "onCreate()", 341, "", "", "")
      }
      createListeners[seq]?.let {
        if (errorCode == 0) {
          val presenter = WhiteboardPresenter(whiteboard)
          whiteboards.add(presenter)
          val view = attachWhiteboardView(presenter.viewModel)
          it.onCreate(ErrorCodeMapper.mappingCode(errorCode), view)
        } else {
          // On failure the listener gets code 3040003 and a null view. No presenter is created.
          it.onCreate(3040003, null)
        }
        createListeners.remove(seq)
      }
    }

    /**
     * Handles a board added by anyone. The presenter is added before attaching the view so that
     * attachListener can find it by id.
     */
    override fun onAdded(whiteboard: ZegoWhiteboardModel) {
      Logger.i(Logger.KEY_MODULE, "onAdded()", 537, whiteboard.id().toString(), "", "whiteboard = ${whiteboard.id()},${whiteboard.name()}")
      val presenter = WhiteboardPresenter(whiteboard)
      whiteboards.add(presenter)
      // call callback
      val view = attachWhiteboardView(presenter.viewModel)
      managerListener?.onWhiteboardAdded(view)
    }

    override fun onH5ExtraAppended(whiteboardId: Long, extra: String?) {
      Logger.i(Logger.KEY_MODULE, "onH5ExtraAppended()", 590, whiteboardId.toString(), "", "extra = $extra")
      // Passes the appended extra to the matching presenter's onMessage. A null extra is passed
      // through as-is.
      findWhiteboardById(whiteboardId)?.onMessage(whiteboardId, extra)
    }
  }

  /**
   * Returns the first presenter whose view model has this id, or null. Callers use ?. so events
   * for unknown ids are silently dropped.
   */
  private fun findWhiteboardById(id: Long): WhiteboardPresenter? {
    whiteboards.forEach {
      if (it.viewModel.whiteboardID == id) {
        return it
      }
    }
    return null
  }

  /**
   * Receives per-graphic drawing events. Each handler logs the event, then forwards it to the
   * presenter that owns the whiteboard id.
   */
  private inner class CanvasCallback : IZegoWhiteboardCanvasCallback {

    override fun onRectUpdated(whiteboardId: Long, graphicId: Long, graphicProperties: ZegoWhiteboardGraphicProperties, pointBegin: Point, pointEnd: Point) {
      Logger.i(Logger.KEY_GRAPHIC, "onRectUpdated()", 769, whiteboardId.toString(), graphicId.toString(), "whiteboardId = $whiteboardId, graphicId = $graphicId, graphicProperties = ${describeGraphicProperties(graphicProperties)}, pointBegin = $pointBegin, pointEnd = $pointEnd")
      findWhiteboardById(whiteboardId)?.drawRect(whiteboardId, graphicId, graphicProperties, pointBegin, pointEnd)
    }

    override fun onLaserUpdated(whiteboardId: Long, graphicId: Long, graphicProperties: ZegoWhiteboardGraphicProperties, point: Point) {
      Logger.d(Logger.KEY_GRAPHIC, "onLaserUpdated()", 694, whiteboardId.toString(), graphicId.toString(), "whiteboardId = $whiteboardId, graphicId = $graphicId, graphicProperties = ${describeGraphicProperties(graphicProperties)}, point = $point")
      findWhiteboardById(whiteboardId)?.drawLaser(graphicId, graphicProperties, point)
    }

    override fun onTextUpdated(whiteboardId: Long, graphicId: Long, graphicProperties: ZegoWhiteboardGraphicProperties, pointBegin: Point, text: String) {
      Logger.i(Logger.KEY_GRAPHIC, "onTextUpdated()", 713, whiteboardId.toString(), graphicId.toString(), "whiteboardId = $whiteboardId, graphicId = $graphicId, graphicProperties = ${describeGraphicProperties(graphicProperties)}, pointBegin = $pointBegin, text = $text")
      findWhiteboardById(whiteboardId)?.drawText(whiteboardId, graphicId, graphicProperties, pointBegin, text)
    }

    override fun onPathUpdated(whiteboardId: Long, graphicId: Long, graphicProperties: ZegoWhiteboardGraphicProperties, points: Array<out Point>) {
      Logger.i(Logger.KEY_GRAPHIC, "onPathUpdated()", 676, whiteboardId.toString(), graphicId.toString(), "whiteboardId = $whiteboardId, graphicId = $graphicId, graphicProperties = ${describeGraphicProperties(graphicProperties)}, points = $points")
      // The spread copies the Array<out Point> into a new Array<Point>, which is the type
      // drawStroke is given.
      findWhiteboardById(whiteboardId)?.drawStroke(whiteboardId, graphicId, graphicProperties, arrayOf(*points))
    }

    override fun onLineUpdated(whiteboardId: Long, graphicId: Long, graphicProperties: ZegoWhiteboardGraphicProperties, pointBegin: Point, pointEnd: Point) {
      Logger.i(Logger.KEY_GRAPHIC, "onLineUpdated()", 741, whiteboardId.toString(), graphicId.toString(), "whiteboardId = $whiteboardId, graphicId = $graphicId, graphicProperties = ${describeGraphicProperties(graphicProperties)}, pointBegin = $pointBegin, pointEnd = $pointEnd")
      findWhiteboardById(whiteboardId)?.drawLine(whiteboardId, graphicId, graphicProperties, pointBegin, pointEnd)
    }

    override fun onClear(whiteboardId: Long, userId: String, userName: String) {
      Logger.i(Logger.KEY_GRAPHIC, "onClear()", 881, whiteboardId.toString(), "", "whiteboardId = $whiteboardId, userId = $userId, userName = $userName")
      findWhiteboardById(whiteboardId)?.resetCanvas(whiteboardId, userId, userName)
    }

    override fun onEllipseUpdated(whiteboardId: Long, graphicId: Long, graphicProperties: ZegoWhiteboardGraphicProperties, pointBegin: Point, pointEnd: Point) {
      Logger.i(Logger.KEY_GRAPHIC, "onEllipseUpdated()", 797, whiteboardId.toString(), graphicId.toString(), "whiteboardId = $whiteboardId, graphicId = $graphicId, graphicProperties = ${describeGraphicProperties(graphicProperties)}, pointBegin = $pointBegin, pointEnd = $pointEnd")
      findWhiteboardById(whiteboardId)?.drawEllipse(whiteboardId, graphicId, graphicProperties, pointBegin, pointEnd)
    }

    override fun onItemZOrderChanged(whiteboardId: Long, graphicId: Long, zOrder: Long) {
      Logger.i(Logger.KEY_GRAPHIC, "onItemZOrderChanged()", 904, whiteboardId.toString(), graphicId.toString(), "whiteboardId = $whiteboardId, graphicId = $graphicId, zOrder = $zOrder")
      findWhiteboardById(whiteboardId)?.setGraphicZOrder(whiteboardId, graphicId, zOrder)
    }

    override fun onItemMoved(whiteboardId: Long, graphicId: Long, dstPos: Point, userId: String, userName: String) {
      Logger.i(Logger.KEY_GRAPHIC, "onItemMoved()", 831, whiteboardId.toString(), graphicId.toString(), "whiteboardId = $whiteboardId, graphicId = $graphicId, dstPos = $dstPos, userId = $userId, userName = $userName")
      findWhiteboardById(whiteboardId)?.moveGraphic(whiteboardId, graphicId, dstPos, userId, userName)
    }

    override fun onItemDeleted(whiteboardId: Long, graphicId: Long, userId: String, userName: String) {
      Logger.i(Logger.KEY_GRAPHIC, "onItemDeleted()", 857, whiteboardId.toString(), graphicId.toString(), "whiteboardId = $whiteboardId, graphicId = $graphicId, userId = $userId, userName = $userName")
      findWhiteboardById(whiteboardId)?.deleteGraphic(whiteboardId, graphicId, userId, userName)
    }
  }

  /**
   * Only stores the config. It is first used in init.
   */
  override fun setConfig(config: ZegoWhiteboardConfig) {
    this.config = config
  }

  /**
   * 设置画笔颜色
   */
  override fun setBrushColor(color: Int) {
    // Stores the color, then pushes the same value for six graphic type codes. Code 2 is also the
    // one the font setters use, so text color follows the brush color.
    Logger.i(Logger.KEY_MANAGER, "setBrushColor()", 160, "", "", "color = $color")
    brushColor = color
    ZegoWhiteboardSettings.setGraphicColor(2, brushColor)
    ZegoWhiteboardSettings.setGraphicColor(1, brushColor)
    ZegoWhiteboardSettings.setGraphicColor(8, brushColor)
    ZegoWhiteboardSettings.setGraphicColor(4, brushColor)
    ZegoWhiteboardSettings.setGraphicColor(16, brushColor)
    ZegoWhiteboardSettings.setGraphicColor(128, brushColor)
  }

  override fun getBrushColor(): Int {
    return brushColor
  }

  override fun setBrushSize(width: Int) {
    Logger.i(Logger.KEY_MANAGER, "setBrushSize()", 180, "", "", "width = $width")
    brushSize = width
    // The width goes to four codes. Code 2 is left alone because setFontSize sets its size, and
    // 128 is not sized here.
    ZegoWhiteboardSettings.setGraphicSize(1, brushSize)
    ZegoWhiteboardSettings.setGraphicSize(8, brushSize)
    ZegoWhiteboardSettings.setGraphicSize(4, brushSize)
    ZegoWhiteboardSettings.setGraphicSize(16, brushSize)
  }

  override fun getBrushSize(): Int {
    return brushSize
  }

  /**
   * 清除画板上的内容
   */
  override fun clear() {
    // Drops all local state: presenters are notified and removed, and every pending listener is
    // forgotten, so later answers to earlier requests find nothing to call. The engine callbacks
    // stay registered; uninit unregisters them.
    Logger.i(Logger.KEY_MANAGER, "clear()", 75, "", "", "")
    whiteboards.forEach {
      it.notifyListenerDetached()
    }
    whiteboards.clear()
    managerListener = null
    destroyListeners.clear()
    createListeners.clear()
    getListListener = null
  }

  @Throws(JSONException::class)
  override fun createWhiteboardView(whiteboardViewModel: ZegoWhiteboardViewModel, listener: IZegoWhiteboardCreateListener) {
    Logger.i(Logger.KEY_MANAGER, "createWhiteboardView()", 90, "", "", "whiteboardViewModel = ${whiteboardViewModel.name}, listener = $listener")
    // The model is filled with the name, aspect ratio and JSON content from the view model. toJson
    // can throw JSONException before anything reaches the engine.
    val model = ZegoWhiteboard.getInstance().createModel(1)
    model.setName(whiteboardViewModel.name)
    model.setAspectRatio(whiteboardViewModel.aspectWidth, whiteboardViewModel.aspectHeight)
    val content = WhiteboardPresenter.toJson(whiteboardViewModel)
    model.setContent(content)
    // A seq of zero or less means the engine refused the request. The listener is then answered at
    // once with 3000001 and nothing waits for onCreate.
    val seq = ZegoWhiteboard.getInstance().create(model, true, model.aspectRatioWidth(), model.aspectRatioHeight())
    if (seq <= 0) {
      Logger.e(Logger.KEY_ERROR, "createWhiteboardView()", 107, "", "", "")
      listener.onCreate(3000001, null)
    } else {
      createListeners.put(seq, listener)
    }
  }

  override fun destroyWhiteboardView(whiteboardId: Long, listener: IZegoWhiteboardDestroyListener) {
    Logger.i(Logger.KEY_MANAGER, "destroyWhiteboardView()", 117, "", "", "whiteboardId = $whiteboardId, listener = $listener")
    // Uses the same seq rule as create. On refusal the listener gets 3000001 at once; otherwise it
    // waits for onDestroy.
    val seq = ZegoWhiteboard.getInstance().destroy(whiteboardId)
    if (seq <= 0) {
      Logger.e(Logger.KEY_ERROR, "destroyWhiteboardView()", 128, "", "", "")
      listener.onDestroy(3000001, whiteboardId)
    } else {
      destroyListeners.put(seq, listener)
    }
  }

  override fun getWhiteboardViewList(listener: IZegoWhiteboardGetListListener) {
    Logger.i(Logger.KEY_MANAGER, "getWhiteboardViewList()", 308, "", "", "listener = $listener")
    // This reads the engine's Java getList() as a property. Its result is a request seq, not the
    // list, which arrives later in onGetList.
    val seq = ZegoWhiteboard.getInstance().list
    if (seq <= 0) {
      Logger.e(Logger.KEY_ERROR, "getWhiteboardViewList()", 313, "", "", "")
      listener.onGetList(3000001, arrayOf())
    } else {
      getListListener = listener
    }
  }

  override fun init(applicationContext: Context, listener: IZegoWhiteboardInitListener) {
    // Builds the log head info from the version constants, the brand, the SDK level and
    // buildDeviceInfo.
    val msg = StringBuilder()
    msg.append("SDK Version: ")
    msg.append("versionName = $versionName")
    msg.append(",")
    msg.append("versionInner = $versionInner")
    msg.append(", ")
    msg.append("System info: ")
    msg.append("${android.os.Build.BRAND} ")
    msg.append("${android.os.Build.VERSION.SDK_INT} \n ")
    msg.append(buildDeviceInfo())

    ZegoEduLogger.setHeadinfo(msg.toString())

    // Release builds log at the generic level and other builds at the debug level.
    val level = if (Logger.isFinalReleaseVersion) Logger.kZegoDocsLogLevelGeneric else Logger.kZegoDocsLogLevelDebug
    // Without a config no log folder is set. Only the head info and later log calls apply.
    if (config != null) {
      val logPath = config!!.logPath
      Logger.i(Logger.KEY_MANAGER, "setConfig()", 48, "", "", "config = $logPath")
      // log folder with a 5 MB file size limit
      ZegoEduLogger.setFolder(logPath, level, 5242880)
    }
    Logger.i(Logger.KEY_MANAGER, "init()", 65, "", "", "applicationContext = $applicationContext, listener = $listener")

    // appContext has to be set before the callbacks are registered, because onAdded, onCreate and
    // onGetList build views from it.
    appContext = applicationContext
    text = applicationContext.getString(R.string.text)

    SharedPreferencesUtil.setApplicationContext(applicationContext)

    ZegoWhiteboard.getInstance().setCallback(WhiteboardCallback())
    ZegoWhiteboard.getInstance().setCanvasCallback(CanvasCallback())

    // Pushes the stored brush and font values into the engine so its settings match these fields.
    // Bold and italic are reset to false, not to their stored values. The listener is always given
    // 0.
    setBrushColor(brushColor)
    setBrushSize(brushSize)
    setFontSize(fontSize) // font size
    setFontBold(false)
    setFontItalic(false)
    listener.onInit(0)
  }

  /**
   * Builds a one-line device description for the log head. BASE_OS is added only when SDK_INT is
   * above M, and every supported ABI is listed.
   */
  private fun buildDeviceInfo(): String {
    val builder = StringBuilder()
    builder.append(" brand : ${android.os.Build.BRAND},")
    builder.append(" android version: ${Build.VERSION.SDK_INT},")
    if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
      builder.append(" Base OS: ${android.os.Build.VERSION.BASE_OS},")
    }
    builder.append(" manufacturer : ${android.os.Build.MANUFACTURER},")
    builder.append(" model : ${android.os.Build.MODEL},")
    builder.append(" product : ${android.os.Build.PRODUCT},")
    builder.append(" device : ${android.os.Build.DEVICE},")
    builder.append(" board : ${android.os.Build.BOARD},")
    for (abi in android.os.Build.SUPPORTED_ABIS) {
      builder.append("support abi: $abi ")
    }
    builder.append(" unknown : unknown,")

    return builder.toString()
  }

  /**
   * Calls clear() first, so no presenter or listener is left to receive events, then unregisters
   * both engine callbacks.
   */
  override fun uninit() {
    Logger.i(Logger.KEY_MANAGER, "uninit()", 56, "", "", "")
    clear()
    ZegoWhiteboard.getInstance().setCallback(null)
    ZegoWhiteboard.getInstance().setCanvasCallback(null)
  }

  /**
   * Replaces any earlier listener. clear() and uninit set it back to null.
   */
  override fun setWhiteboardManagerListener(listener: IZegoWhiteboardManagerListener) {
    Logger.i(Logger.KEY_MANAGER, "setWhiteboardManagerListener()", 63, "", "", "listener = $listener")
    managerListener = listener
  }

  /**
   * 操作工具
   */
  override fun setToolType(toolType: Int) {
    Logger.i(Logger.KEY_MANAGER, "setToolType()", 138, "", "", "toolType = $toolType")
    // Only these tool codes refresh the presenters. Every code except 128 also clears the
    // selection, and the new type is stored last.
    when (toolType) {
      1,
      4,
      8,
      16,
      128 -> whiteboards.forEach {
        it.refresh()
      }
    }
    // For example, code 2 skips the refresh above but still clears each selection here, while 128
    // refreshes and keeps the selection.
    if (toolType != 128) {
      whiteboards.forEach {
        it.clearSelection()
      }
    }
    this.toolType = toolType
  }

  /**
   * Builds a new content view and scroll parent for one model and wraps the parent in a
   * ZegoWhiteboardView. If no presenter has this id yet, the view is returned without being
   * attached to any presenter. Requires init to have set appContext.
   */
  fun attachWhiteboardView(whiteboardViewModel: ZegoWhiteboardViewModel): ZegoWhiteboardView {
    val contentView = ZegoWhiteboardContentView(appContext, whiteboardViewModel)
    canvas = ScrollWhiteboardViewParent(appContext, contentView)

    // canvas was assigned on the line before, so it is not null here.
    val view = ZegoWhiteboardView(canvas!!)
    canvas?.let { c ->
      findWhiteboardById(whiteboardViewModel.whiteboardID)?.attachListener(c)
    }
    return view
  }

  override fun getVersionName(): String {
    return versionName
  }

  override fun getToolType(): Int = toolType

  /**
   * The flag is stored and applied to code 2 only.
   */
  override fun setFontBold(bold: Boolean) {
    Logger.i(Logger.KEY_MANAGER, "setFontBold()", 218, "", "", "bold = $bold")
    fontBold = bold
    ZegoWhiteboardSettings.setGraphicBold(2, fontBold)
  }

  override fun isFontBold(): Boolean = fontBold

  /**
   * The flag is stored and applied to code 2 only.
   */
  override fun setFontItalic(italic: Boolean) {
    Logger.i(Logger.KEY_MANAGER, "setFontItalic()", 231, "", "", "italic = $italic")
    fontItalic = italic
    ZegoWhiteboardSettings.setGraphicItalic(2, fontItalic)
  }

  override fun isFontItalic(): Boolean = fontItalic

  /**
   * Sets the size for code 2, the same code whose color setBrushColor sets.
   */
  override fun setFontSize(size: Int) {
    Logger.i(Logger.KEY_MANAGER, "setFontSize()", 205, "", "", "size = $size")
    fontSize = size
    ZegoWhiteboardSettings.setGraphicSize(2, fontSize)
  }

  override fun getFontSize(): Int = fontSize

  /**
   * Only passes the asset paths to SharedPreferencesUtil; nothing is loaded here.
   */
  override fun setCustomFontFromAsset(regularAssetPath: String, boldAssetPath: String) {
    Logger.i(Logger.KEY_MANAGER, "setCustomFontFromAsset()", 247, "", "", "regularAssetPath = $regularAssetPath, boldAssetPath = $boldAssetPath")
    SharedPreferencesUtil.setCustomFontFromAsset(regularAssetPath, boldAssetPath)
  }

  override fun setText(text: String) {
    this.text = text
  }

  override fun getText(): String {
    return this.text
  }

  /**
   * Builds log text from the properties' position, size, color, z-order and operator name. Callers
   * add their own "graphicProperties =" label, so the label appears twice in the log line.
   */
  fun describeGraphicProperties(graphicProperties: ZegoWhiteboardGraphicProperties): String {
    return "graphicProperties = pos:${graphicProperties.pos()},size:${graphicProperties.size()},color:${graphicProperties.color()}, zorder:${graphicProperties.zOrder()},operatorName:${graphicProperties.operatorName()}"
  }

  /**
   * getVersionName returns versionName, and init writes both constants into the log head info.
   */
  companion object {

    /** 版本信息（内部） */
    private val versionInner = "201119_192745-feature_android_v1.12.0-0-g9048cd3b1d-bn78"

    /** 版本名称 */
    private val versionName = "1.12.0.78"
  }
}
