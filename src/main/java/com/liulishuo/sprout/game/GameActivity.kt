/*
 * Hosts a Cocos game screen over a video player and connects the game's JavaScript to native
 * features. init() runs setup in a fixed order: the loading overlay, game file paths and cleanup,
 * the engine, a translucent GL surface over a video view, the JS bridge, and a 30 second start
 * timeout that the game cancels by calling showMask. Launch data from the intent is kept twice:
 * one copy goes to the game once through launchOption(), and the other is reused when the game
 * asks to restart. The companion object gates entry on storage permission, and onDestroy ends the
 * whole process.
 */
package com.liulishuo.sprout.game

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.media.audiofx.LoudnessEnhancer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.net.Uri
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.core.os.HandlerCompat
import androidx.lifecycle.Observer
import com.google.android.exoplayer2.audio.AudioListener
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.liulishuo.coherence.bus.Bus
import com.liulishuo.lingococos2dx.CocosContext
import com.liulishuo.lingococos2dx.LingoCocos2dxActivity
import com.liulishuo.lingococos2dx.jsbridge.JsEvaluatorCocos
import com.liulishuo.lingoplayer.LingoVideoPlayer
import com.liulishuo.lingoplayer.PlayerAnalyticsListener
import com.liulishuo.lingoplayer.Stats
import com.liulishuo.lingoplayer.view.AspectRatioFrameLayout
import com.liulishuo.lingoplayer.view.LingoVideoView
import com.liulishuo.sprout.R
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.aix.AixChannelSelector
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.homepage.MainActivity
import com.liulishuo.sprout.homepage.RestartGameActivity
import com.liulishuo.sprout.jsbridge.AppJsBridge
import com.liulishuo.sprout.jsbridge.IApp
import com.liulishuo.sprout.setuppage.SetupConfig
import com.liulishuo.sprout.setuppage.isVolumeBoostEnabled
import com.liulishuo.sprout.utils.AppUtil
import com.liulishuo.sprout.utils.ClipboardManagerUtil
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.DexterPermissionHelper
import com.liulishuo.sprout.utils.FileUtils
import com.liulishuo.sprout.utils.MemoryUtil
import com.liulishuo.sprout.utils.NavigateUtil
import com.liulishuo.sprout.utils.PermissionHelper
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.ToastUtil
import com.liulishuo.sprout.utils.UserAgentUtil
import com.liulishuo.sprout.utils.appPreferences
import com.liulishuo.sprout.utils.printMemoryInfo
import com.liulishuo.sprout.utils.sharedPreferences
import com.liulishuo.sprout.utils.setupExtensions
import com.liulishuo.sprout.utils.showDialog
import com.liulishuo.sprout.view.MiniMusicManager
import com.liulishuo.sprout.wxapi.ShareHelper
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.tencent.bugly.crashreport.CrashReport
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File

class GameActivity : LingoCocos2dxActivity() {

    /**
     * Main-thread handler for the start timeout. The timeout is posted with startTimeoutRunnable
     * as its token, so showMask can remove it by that token.
     */
    private val gameHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    private val blueBackgroundBitmap: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.mipmap.ic_loading_enter_game) }
    private val yellowBackgroundBitmap: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.mipmap.ic_loading) }
    /**
     * Set in onResume and cleared in onPause. It decides whether restartGame runs at once or waits
     * for onStart, and registerGameVisibleCallback reports its value.
     */
    private var isResumed: Boolean = false
    private lateinit var lingoVideoView: LingoVideoView
    /**
     * Set when the game asks to restart while this screen is not resumed; onStart consumes and
     * resets it.
     */
    private var pendingRestart = false
    private var loadingImageView: ImageView? = null
    private lateinit var jsBridgeManager: JsBridgeManager


    /**
     * One-shot copy that the bridge's launchOption() reads and then clears.
     */
    private var launchOptionInfo: LaunchOptionInfo? = null
    private var lastLaunchOptionInfo: LaunchOptionInfo? = null //retain restartGame variable
    // 音量增益相关
    private var loudnessEnhancer: LoudnessEnhancer? = null
    /**
     * Created in initVideoPlayer and released in onDestroy. It must exist before initJsBridge,
     * which dereferences it with !!.
     */
    private var lingoVideoPlayer: LingoVideoPlayer? = null

    /**
     * PathManager.setup must precede deleteIfStructChange, which reads the root path from it. The
     * overlay and the bundle cleanup both happen before super.init(). initVideoPlayer must run
     * before initJsBridge.
     */
    override fun init() {
        AixChannelSelector.prefetch()
        initBackgroundImage()
        PathManager.setup(this)
        verifyGameFiles(this)
        deleteIfStructChange()

        super.init()

        configureGLSurface()
        initVideoPlayer()
        initJsBridge()
        observeGameCloseTag()

        // If the game has not called showMask within 30 seconds, startTimeoutRunnable shows a
        // toast and closes the screen. The runnable doubles as the message token, so
        // removeCallbacksAndMessages(startTimeoutRunnable) cancels exactly this post.
        HandlerCompat.postDelayed(gameHandler, startTimeoutRunnable, startTimeoutRunnable, 30000L)

        updateLaunchOptionFromIntent()
    }

    /**
     * setIntent replaces the stored intent, so updateLaunchOptionFromIntent reads the new extras
     * rather than the ones from the first launch.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        SproutLog.i(TAG, "game onCreate onNewIntent ${Process.myPid()}")
        updateLaunchOptionFromIntent()

    }

    /**
     * Missing extras become empty strings, so both copies always hold non-null page and params.
     * The restart copy survives when launchOption() clears the one-shot copy.
     */
    private fun updateLaunchOptionFromIntent() {
        intent?.let {
            val pageName = it.getStringExtra(TARGET_PAGE)?: ""
            val jsonValue = it.getStringExtra(LAUNCH_PARAMS)?: ""
            launchOptionInfo = LaunchOptionInfo(pageName, jsonValue)
            lastLaunchOptionInfo = LaunchOptionInfo(pageName, jsonValue)
            SproutLog.d(TAG, "getIntentBundle $pageName ,$jsonValue")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        setupExtensions(this)

        super.onCreate(savedInstanceState)

        CocosContext.setEnableMultiVolumeChannel(
            SetupConfig.isAudioMergingEnabled(this))
        SproutLog.i(TAG, "game onCreate ${Process.myPid()}")
    }

    private fun observeGameCloseTag() {
        // Closes the screen whenever a value arrives on the bus channel keyed by GAME_CLOSE_TAG.
        // The observer is bound to this activity as its lifecycle owner.
        Bus.aeR().gU(GAME_CLOSE_TAG).observe(this, Observer {
            finish()
        })
    }

    /**
     * Covers the whole window with the blue loading picture until the game calls showMask(false).
     * The picture is added to the window's decor view rather than to the game's frame layout.
     */
    private fun initBackgroundImage() {
        val decorView = window.decorView as ViewGroup

        loadingImageView = ImageView(this).apply {
            setImageBitmap(blueBackgroundBitmap)
            scaleType = ImageView.ScaleType.CENTER_CROP

            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
            params.gravity = android.view.Gravity.CENTER
            layoutParams = params
        }

        decorView.addView(loadingImageView)
        SproutLog.i(TAG, "initBackGround")
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
     */
    private fun setLoadingImageVisible(visible: Boolean) {
        loadingImageView?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Puts the GL surface above the window and gives it a translucent pixel format. Where the game
     * draws transparent pixels, the video view underneath stays visible.
     */
    private fun configureGLSurface() {
        glSurfaceView.apply {
            setZOrderOnTop(true)
            setZOrderMediaOverlay(true)
            holder.setFormat(PixelFormat.TRANSLUCENT)
        }
    }

    private fun initVideoPlayer() {
        // Captured by the stats listener below to throttle logging. Because it starts at 0, the
        // first report always logs.
        var lastStatsTime = 0L
        lingoVideoPlayer = LingoVideoPlayer(this).apply {
            // With volume boost enabled, each new audio session id gets a fresh LoudnessEnhancer.
            // The previous enhancer is released first, so only one is held at a time.
            if (isVolumeBoostEnabled(this@GameActivity)) {
                alt().addAudioListener(object : AudioListener {
                    override fun onAudioSessionIdChanged(sessionId: Int) {
                        // notification about the audio session id becomes available.
                        loudnessEnhancer?.release()
                        loudnessEnhancer = LoudnessEnhancer(sessionId)
                        loudnessEnhancer?.setTargetGain(1200) // 12dB
                        val enable = loudnessEnhancer?.setEnabled(true)
                        SproutLog.d("LingoVideoPlayer", "loudnessEnhancer enable result $enable")
                    }
                })
            }
            cY(true)
            a(object : PlayerAnalyticsListener {
                override fun b(stats: Stats?) {
                    // Logs at most one report per 500 ms. With reports at 1000, 1300 and 1600 ms,
                    // the first logs and sets lastStatsTime to 1000. The second arrives 300 ms
                    // later and is dropped. The third arrives 600 ms later and logs.
                    val duration = System.currentTimeMillis() - lastStatsTime
                    if (duration > 500) {
                        lastStatsTime = System.currentTimeMillis()
                    } else {
                        return
                    }
                    stats?.let { SproutLog.i("video_play_info", it.toString()) }
                }
            })
        }


        // Starts INVISIBLE and is made visible by showMask. RESIZE_MODE_FIT keeps the whole video
        // in view at its own aspect ratio.
        lingoVideoView = LingoVideoView(this).apply {
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            visibility = View.INVISIBLE
        }

        // Index 0 makes the video view the first child of the game frame layout, behind the other
        // children.
        mFrameLayout.addView(lingoVideoView, 0, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        lingoVideoView.player = lingoVideoPlayer
    }

    /**
     * Deletes the star-gate, phonics and aix directories under the root path when the bundle list
     * shipped in assets differs from the list recorded on the previous launch. Both lists are
     * sorted, so order does not matter: assets ["b","a"] and a stored set {"a","b"} compare equal,
     * and nothing is deleted. contentEquals treats two nulls as equal, so nulls on both sides
     * delete nothing. A first launch with no stored set deletes all three.
     */
    private fun deleteIfStructChange() {
        val isGameStructSame = { first: Array<String>?, second: Array<String>? ->
            first.contentEquals(second)
        }

        val deleteBundle = { directory: String ->
            val rootPath = PathManager.getPathInfo().getRootPath()
            File("$rootPath/$directory").deleteRecursively()
            Unit
        }

        // 首先, 从assets目录下, 获取'star-gate.config.json'文件中的gameBundles引用到的bundle名称, 排序后转换为 oldList<String>?, 如果异常就是null
        val oldList = try {
            val inputStream = assets.open("star-gate/star-gate.config.json")
            val starGateConfig = JsonParser.parseString(String(FileUtils.readStreamBytes(inputStream), Charsets.UTF_8))
            SproutLog.i(TAG, "getCurrentGameStruct $starGateConfig")

            starGateConfig
                .asJsonObject.getAsJsonArray("gameBundles")
                .map { it.asString }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }.run {
            // Sorting happens after the try, so a read or parse failure yields null rather than a
            // partial list.
            this?.sorted()?.toTypedArray()
        }

        // 接着, 从preference中, 获取"LAST_GAME_STRUCT_KRY", 排序后转换为 newList<String>?
        val newList = sharedPreferences().getStringSet("LAST_GAME_STRUCT_KRY", null)?.sorted()?.toTypedArray()

        // 比较new/old list , 如果确定确实发生了改变, 就删除已经存在的bundle
        if (!isGameStructSame(newList, oldList)) {
            SproutLog.i(TAG, "deleteIfStructChange $oldList $newList")
            deleteBundle("star-gate")
            deleteBundle("phonics")
            deleteBundle("aix")
        }

        // 最后，保存 oldList 作为新的记录
        if (oldList != null) {
            // Only a successfully read list is stored. After a failed asset read, the old record
            // stays, and the next launch compares against it.
            sharedPreferences().edit().putStringSet("LAST_GAME_STRUCT_KRY", oldList.toSet()).apply()
        }
    }

    /**
     * onStart runs before onResume, so isResumed is still false here. The restart is posted one
     * second later instead of running at once.
     */
    override fun onStart() {
        super.onStart()
        if (pendingRestart) {
            pendingRestart = false
            Handler(mainLooper).postDelayed({ restartTheGame() }, 1000)
        }

    }

    /**
     * jsBridgeManager is lateinit, so this call and the other lifecycle calls throw if
     * initJsBridge has not run yet.
     */
    override fun onResume() {
        super.onResume()
        isResumed = true
        AppUtil.printMemoryInfo(this)
        jsBridgeManager.onResume()
        CocosContext.checkOpenGLError()
    }


    override fun onPause() {
        super.onPause()
        isResumed = false
        AppUtil.printMemoryInfo(this)
        CocosContext.checkOpenGLError()
    }


    override fun onStop() {
        super.onStop()
        jsBridgeManager.onStop()
    }

    /**
     * Releases the player, the bridge and the enhancer, then kills the current process. Nothing
     * else in this process runs after this screen is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        SproutLog.i(TAG, "game onDestroy ${Process.myPid()}")
        lingoVideoPlayer?.release()
        jsBridgeManager.onDestroy()
        loudnessEnhancer?.release()
        Process.killProcess(Process.myPid())
    }

    /**
     * Results also go to PermissionHelper, which receives this activity together with the request
     * code, permissions and grants.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.handlePermissionResult(this, requestCode, permissions, grantResults)
    }

    /**
     * Hands the last page, its params and this process id to RestartGameActivity. CLEAR_TOP with
     * SINGLE_TOP clears the activities above an existing RestartGameActivity and reuses that
     * instance instead of stacking a new one. Page and params come from lastLaunchOptionInfo,
     * because launchOption() may already have cleared launchOptionInfo.
     */
    private fun restartTheGame() {
        val intent = Intent(this, RestartGameActivity::class.java)
        val dataBundle = Bundle()
        dataBundle.putBoolean("NEED_TO_RESTART", true)
        dataBundle.putString("TARGET_GAME_PAGE", lastLaunchOptionInfo?.page)
        dataBundle.putString("LAUNCH_PARAMS", lastLaunchOptionInfo?.params)
        dataBundle.putInt("PROCESS_PID", Process.myPid())
        intent.putExtra("RESTART_GAME_BUNDLE", dataBundle)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    private fun initJsBridge() {
        // The !! throws if initVideoPlayer has not run first.
        jsBridgeManager = JsBridgeManager(this, lingoVideoPlayer!!)

        val app = object : IApp {
            // When the screen is not resumed, the restart is deferred to the next onStart.
            override fun restartGame() {
                SproutLog.i("AppJsBridge", "restartGame")
                if (isResumed) {
                    restartTheGame()
                } else {
                    pendingRestart = true
                }

            }

            override fun showMask(on: Boolean) {
                // The first call from the game cancels the pending start timeout, whether it shows
                // or hides the mask. The video view becomes visible in both cases. runOnUiThread
                // makes the view changes run on the main thread, whichever thread calls this.
                gameHandler.removeCallbacksAndMessages(startTimeoutRunnable)
                runOnUiThread {
                    setLoadingImageVisible(on)
                    lingoVideoView.visibility = View.VISIBLE
                }
            }

            override fun finishActivity() {
                SproutLog.i("AppJsBridge", "finishActivity")
                finish()
            }

            override fun hideGameInterface() {
                SproutLog.i("AppJsBridge", "hideGameInterface")
                // REORDER_TO_FRONT brings an existing MainActivity forward without finishing this
                // screen, so the game stays alive behind it.
                val intent = Intent(this@GameActivity, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(intent)
            }

            override fun navigateHideGame(url: String) {
                SproutLog.i("AppJsBridge", "navigateHideGame url :$url")
                val intent = Intent(this@GameActivity, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(intent)

                // Navigation starts after MainActivity has been asked to come forward.
                NavigateUtil.navigate(this@GameActivity, url)
            }

            override fun navigateAndFinish(url: String) {
                NavigateUtil.navigate(this@GameActivity, url)
                finish()
            }

            override fun getClipboardText(): String? {
                return ClipboardManagerUtil.getClipboardText()
            }

            override fun getDeviceInfo(): AppJsBridge.DeviceInfo {
                val isHotfixOn = this@GameActivity.appPreferences().getBoolean("GAME_HOTFIX_SWITCH", true)
                val isDownloaderOn = this@GameActivity.appPreferences().getBoolean("GAME_ZIP_DOWNLOADER_SWITCH", true)
                val isProtectModeOn = this@GameActivity.appPreferences().getBoolean("GAME_PROTECT_MODE_SWITCH", true)
                val isWeChatInstalled = ShareHelper.isWeChatInstalled(this@GameActivity)
                val systemVersion = UserAgentUtil.getOsVersion()
                val totalMemory = MemoryUtil.getTotalMemoryMb(this@GameActivity)
                // Only the "open" build flavor counts as a development environment.
                val isDevEnvironment = (Config.buildFlavor.isNotEmpty()) && (Config.buildFlavor=="open")
                val currentEnv = Config.currentEnvironment
                // True only when AppUtil reports exactly version 3.
                val isGlEs3 =  AppUtil.getGlEsVersion(this@GameActivity) == 3
                SproutLog.d("AppJsBridge", "isDevEnvironment:$isDevEnvironment,ProtectMode:$isProtectModeOn")
                val externalFilesDir = filesDir.absolutePath
                val betaEnv = "5.9.15".contains("beta")
                // The stored choice defaults to 0 when it was never set. The selected channel is
                // sent as a one-element list.
                val fmpChannelChoice = AixChannelSelector.selectChannel(
                    this@GameActivity.appPreferences().getInt("LIVE_CHANNEL_CHOICE_V2", 0))
                val padAdapterMode = this@GameActivity.appPreferences().getInt("pad_adapter", 0)
                return AppJsBridge.DeviceInfo(
                    totalMemory,
                    systemVersion,
                    isWeChatInstalled,
                    externalFilesDir,
                    isDevEnvironment,
                    false,
                    currentEnv,
                    betaEnv,
                    isHotfixOn,
                    isDownloaderOn,
                    isProtectModeOn,
                    listOf(fmpChannelChoice),
                    padAdapterMode,
                    false,
                    isGlEs3
                )
            }

            override fun showAppStoreScorePage() {
                NavigateUtil.goToMarket(this@GameActivity)
            }

            override fun showToast(toastMsg: AppJsBridge.ToastMsg) {
                runOnUiThread {
                    // Empty or null messages are skipped, so no blank toast appears.
                    if (!TextUtils.isEmpty(toastMsg.message)) {
                        ToastUtil.showShort(this@GameActivity, toastMsg.message)
                    }
                }
            }

            // The first call returns {"targetPage": {"page": ..., "params": ...}}. Later calls
            // return {"targetPage": null}, because each call clears launchOptionInfo; a new intent
            // in onNewIntent refills it. Params are parsed as JSON. If they are not valid JSON,
            // parseString throws before launchOptionInfo is cleared.
            override fun launchOption(): JsonElement {
                val launchOption = launchOptionInfo?.let {
                    val jsonObject = JsonObject()
                    jsonObject.addProperty("page", it.page)
                    val jsonParams = JsonParser.parseString(it.params)
                    jsonObject.add("params", jsonParams)
                    jsonObject
                }
                launchOptionInfo = null // 清除数据
                val wrapperResultObj = JsonObject()
                wrapperResultObj.add("targetPage", launchOption)
                SproutLog.i("AppJsBridge", "launchOption: $wrapperResultObj")
                return wrapperResultObj
            }

            override fun setFullScreen(on: Boolean) {
                // do nothing
            }

            // Reports the resumed state once, at registration. The callback is not kept for later
            // changes.
            override fun registerGameVisibleCallback(callback: IApp.GameVisibleCallback) {
                callback.isGameShow(isResumed)
            }

            // Starts as null, so the first changeLoadingImage call always sets a bitmap, even when
            // it names the blue picture already shown.
            private var currentImageName: String? = null
            override fun changeLoadingImage(name: String) {
                // Runs on the main thread through RxAndroid. Any name other than "blue" selects
                // the yellow picture, and repeating the current name does nothing.
                AndroidSchedulers.mainThread().scheduleDirect Runnable@{
                    if (currentImageName == name) return@Runnable
                    when (name) {
                        "blue" -> loadingImageView?.setImageBitmap(blueBackgroundBitmap)
                        else -> loadingImageView?.setImageBitmap(yellowBackgroundBitmap)
                    }
                    currentImageName = name
                }
            }

        }

        AppJsBridge(app).attach(JsEvaluatorCocos(), "cocos_bridge_tag")

    }

    /**
     * The three fields are logged, attached as crash-report user data before posting, and packed
     * into one JSON string that becomes the message of the reported Throwable.
     */
    override fun reportJSException(location: String, message: String, stack: String) {
        SproutLog.e("reportJSException", "location : $location ; message : $message ; stack : $stack", null)
        val errorObj = JsonObject()
        errorObj.addProperty("location", location)
        errorObj.addProperty("message", message)
        errorObj.addProperty("stack", stack)

        val jsThrowable = Throwable(errorObj.toString())

        // 设置用户自定义数据
        CrashReport.putUserData(this, "stack", stack)
        CrashReport.putUserData(this, "message", message)
        CrashReport.putUserData(this, "location", location)
        // 通过接口上报异常
        CrashReport.postCatchedException(jsThrowable)
    }

    override fun reportCocosDownloaderLog(msg: String) {
        SproutLog.i("cocos_log", msg)
    }

    /**
     * Levels 1 to 5 map to verbose, debug, info, warn and error. Level 1 and any unknown level go
     * straight to android.util.Log rather than SproutLog.
     */
    override fun reportAllCocosLog(level: Int, tag: String, msg: String) {
        when (level) {
            1 -> Log.v(tag, msg)
            2 -> SproutLog.d(tag, msg)
            3 -> SproutLog.i(tag, msg)
            4 -> SproutLog.w(tag, msg)
            5 -> SproutLog.e(tag, msg, null)
            else -> Log.v(tag, msg)
        }
    }

    companion object {
        private const val TAG = "GameActivityTAG"
        /**
         * Any value posted on the bus under this key closes a running game through
         * observeGameCloseTag.
         */
        const val GAME_CLOSE_TAG: String = "game_close_tag"

        /**
         * Intent extra keys written by dispatch and read by updateLaunchOptionFromIntent.
         */
        const val TARGET_PAGE = "target_page"
        const val LAUNCH_PARAMS = "launch_params"

        /**
         * Starts the game only when storage permission is already held or is granted after a
         * notice. A denial shows a dialog that can open this app's system settings page;
         * cancelling leaves the user on the current screen.
         */
        fun dispatch(activity: Activity, targetPage: String, launchParams: String = "") {

            fun startGame() {
                MiniMusicManager.postRemoveMessage()
                // REORDER_TO_FRONT reuses a running GameActivity, which then receives these extras
                // in onNewIntent.
                val intent = Intent(activity, GameActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                intent.putExtra(TARGET_PAGE, targetPage)
                intent.putExtra(LAUNCH_PARAMS, launchParams)
                activity.startActivity(intent)
            }

            // 如果已有权限直接跳转到Game页面
            if (DexterPermissionHelper.hasStoragePermissions(activity)) {
                SproutLog.i(TAG, "hasStoragePermission")
                startGame()
            } else {
                SproutLog.i(TAG, "no StoragePermission")
                //打开提示弹窗
                UmsHelper.trackAction("show_permission_dialog", null)
                val notice = activity.getString(R.string.permission_notice_game_entrance)
                DexterPermissionHelper.requestStoragePermissionWithNotice(activity, notice, object : DexterPermissionHelper.PermissionsCheckListener {
                    override fun onGranted(multiplePermissionsReport: Int) {
                        startGame()
                    }
                    override fun onDenied(multiplePermissionsReport: Int) {
                        //拒绝后弹出框提示进系统设置开启权限
                        val dialog = AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.guide_setup_app_hint))
                            .setPositiveButton(activity.getString(R.string.go_for_setup_app)) { dialog, which ->
                                val intent = Intent()
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
                                val uri = Uri.fromParts("package", activity.packageName, null)
                                intent.data = uri
                                activity.startActivity(intent)
                                dialog.dismiss()
                                SensorsDataAutoTrackHelper.trackDialog(dialog, which)
                            }
                            .setNegativeButton(activity.getString(R.string.update_dialog_cancel)) { dialog: DialogInterface, which: Int ->
                                dialog.dismiss()
                                SensorsDataAutoTrackHelper.trackDialog(dialog, which)
                            }
                            .create()
                        dialog.showDialog()
                    }
                })
            }
        }
        /**
         * Only devices whose brand is exactly "HONOR" and whose release string is exactly "11"
         * take the StartGameActivity route. They take it whether permission is granted or denied.
         * A release string such as "11.0" does not match and goes through dispatch.
         */
        fun launch(activity: Activity, targetPage: String, launchParams: String = "") {
            // 荣耀 Android 11 设备先申请权限, 再通过 StartGameActivity 进入游戏
            if (Build.BRAND == "HONOR" && Build.VERSION.RELEASE == "11") {
                val notice = activity.getString(R.string.permission_notice_game_entrance)
                DexterPermissionHelper.requestStoragePermissionWithNotice(activity, notice, object : DexterPermissionHelper.PermissionsCheckListener {
                    override fun onGranted(multiplePermissionsReport: Int) {
                        StartGameActivity.launch(activity,targetPage,launchParams)
                    }
                    override fun onDenied(multiplePermissionsReport: Int) {
                        // 拒绝权限时仍然进入游戏
                        StartGameActivity.launch(activity,targetPage,launchParams)
                    }
                })
            } else {
                dispatch(activity, targetPage, launchParams)
            }

        }
    }


    /**
     * Fires 30 seconds after init() unless removed. It shows a toast, then closes the screen 4
     * seconds later. That follow-up post carries no token, so a showMask call after the toast no
     * longer cancels the close.
     */
    private val startTimeoutRunnable: Runnable = Runnable {
        ToastUtil.showShortResource(SproutApplication.instance, R.string.game_start_timeout_toast)
        gameHandler.postDelayed({
            finish()
        }, 4000)
    }

    /**
     * Holds the page name and the raw JSON params string taken from the launching intent.
     */
    data class LaunchOptionInfo(val page: String, val params: String) : SPKeepable
}
