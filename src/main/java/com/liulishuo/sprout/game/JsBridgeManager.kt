/*
 * Connects a Cocos game's script to native features for the lifetime of one activity. The init
 * block attaches every bridge to one shared evaluator and keeps what each attach returns. The
 * activity then forwards its lifecycle here: onResume closes a pending WeChat share, onStop stops
 * scoring, and onDestroy, which must be the last call, detaches all bridges and lets go of the
 * scorer and the playback. Directories reach the bridges as lambdas that read PathManager at call
 * time, so they follow the current game root.
 */
package com.liulishuo.sprout.game

import android.app.Activity
import com.liulishuo.lingococos2dx.LingoCocos2dxHelper
import com.liulishuo.lingococos2dx.jsbridge.BaseJsBridge
import com.liulishuo.lingococos2dx.jsbridge.JsEvaluatorCocos
import com.liulishuo.lingoplayer.LingoVideoPlayer
import com.liulishuo.sprout.instrument.IScoreGradeService
import com.liulishuo.sprout.instrument.NewGradeServiceManager
import com.liulishuo.sprout.instrument.RecordManager
import com.liulishuo.sprout.jsbridge.AppConfigInfo
import com.liulishuo.sprout.jsbridge.AppConfigJsBridge
import com.liulishuo.sprout.jsbridge.CheckCameraPermission
import com.liulishuo.sprout.jsbridge.CheckNotificationPermission
import com.liulishuo.sprout.jsbridge.CheckPermissionBridge
import com.liulishuo.sprout.jsbridge.CheckRecordPermission
import com.liulishuo.sprout.jsbridge.DivaBridge
import com.liulishuo.sprout.jsbridge.DownloadJsBridge
import com.liulishuo.sprout.jsbridge.Downloader
import com.liulishuo.sprout.jsbridge.FileDownloader
import com.liulishuo.sprout.jsbridge.GameFileDownloadJsBridge
import com.liulishuo.sprout.jsbridge.GameZipDownloadJsBridge
import com.liulishuo.sprout.jsbridge.Log
import com.liulishuo.sprout.jsbridge.LogJsBridge
import com.liulishuo.sprout.jsbridge.MethodRealization
import com.liulishuo.sprout.jsbridge.NativeInfoBridge
import com.liulishuo.sprout.jsbridge.NetJsBridge
import com.liulishuo.sprout.jsbridge.NotificationPermission
import com.liulishuo.sprout.jsbridge.NotificationPermissionBridge
import com.liulishuo.sprout.jsbridge.OpenMiniProgram
import com.liulishuo.sprout.jsbridge.OpenWxMiniProgramJsBridge
import com.liulishuo.sprout.jsbridge.ParentalGate
import com.liulishuo.sprout.jsbridge.ParentalGateJsBridge
import com.liulishuo.sprout.jsbridge.Playback
import com.liulishuo.sprout.jsbridge.PlaybackJsBridge
import com.liulishuo.sprout.jsbridge.RecordJsBridge
import com.liulishuo.sprout.jsbridge.Storage
import com.liulishuo.sprout.jsbridge.StorageJsBridge
import com.liulishuo.sprout.jsbridge.SyncMethodJsBridge
import com.liulishuo.sprout.jsbridge.ThemeDownloadJsBridge
import com.liulishuo.sprout.jsbridge.ThemeDownloader
import com.liulishuo.sprout.jsbridge.ToastBridge
import com.liulishuo.sprout.jsbridge.TrackJsBridge
import com.liulishuo.sprout.jsbridge.WechatShareJsBridge
import com.liulishuo.sprout.jsbridge.WxShare
import com.liulishuo.sprout.jsbridge.ZipDownloader
import com.liulishuo.sprout.utils.SproutLog

/**
 * Attaches the bridges a Cocos game calls to the Cocos dispatcher under [GAME_BRIDGE_TAG] while
 * [GameActivity] lives, as [com.liulishuo.sprout.web.WebJsBridgeManager] does for web games, with
 * the game's own directories ([PathManager]); video plays on the game's [videoPlayer] and the
 * search paths follow the game ([SearchPathJsBridge]). The app bridge itself
 * ([com.liulishuo.sprout.jsbridge.AppJsBridge]) is attached by the activity. The recording stops
 * when the game leaves the screen; on destroy the bridges are detached and what they hold is let go.
 */
class JsBridgeManager(
    private val activity: Activity,
    private val videoPlayer: LingoVideoPlayer
) {
    /**
     * One evaluator is shared by all bridges, and all of them are registered under the same tag.
     */
    private val evaluator = JsEvaluatorCocos()
    /**
     * Holds the handles that attach returns, so that onDestroy can detach each bridge.
     */
    private val bridges = mutableListOf<BaseJsBridge>()
    private val searchPathManager: SearchPathManager = PathManager.instance
    /**
     * No directory is read here: the provider's lambdas call getPathInfo when a bridge asks, and
     * that throws if PathManager.setup has not run by then.
     */
    private val pathProvider = searchPathManager.getSearchPathProvider()

    // Files the script names are found through the engine's search paths.
    private val wxShare = WxShare(activity, { pathProvider.getCourseDir() }) { context, fileName ->
        LingoCocos2dxHelper.getFullPath(context, fileName)
    }
    /**
     * Kept in a field because onStop and onDestroy must reach the same scorer that the record
     * bridge uses; the cache directory path is read only when the service asks for it.
     */
    private val gradeService: IScoreGradeService =
        NewGradeServiceManager(activity, RecordManager(), { activity.cacheDir.absolutePath })
    /**
     * Wraps the game's own player, and is kept so that onDestroy can stop it.
     */
    private val playback = Playback(videoPlayer)

    /**
     * Bridges are detached in the same order in which they are attached here.
     */
    init {
        attach(TrackJsBridge())
        attach(LogJsBridge(Log("cocos_bridge_log")))
        attach(NativeInfoBridge())
        attach(StorageJsBridge(Storage(activity)))
        attach(RecordJsBridge({ pathProvider.getCourseDir() }, gradeService))
        attach(NetJsBridge())
        attach(DownloadJsBridge({ pathProvider.getCourseDir() }, Downloader(activity)))
        attach(ThemeDownloadJsBridge({ pathProvider.getThemeAssetsDir() }, ThemeDownloader(activity)))
        attach(GameFileDownloadJsBridge({ pathProvider.getUserDataDir() }, FileDownloader(activity)))
        attach(GameZipDownloadJsBridge({ pathProvider.getPatchAssetsDir() }, ZipDownloader(activity)))
        attach(CheckPermissionBridge(CheckCameraPermission(), CheckRecordPermission(), CheckNotificationPermission(), activity))
        attach(NotificationPermissionBridge(NotificationPermission(), activity))
        attach(ParentalGateJsBridge(ParentalGate(activity)))
        // The synchronous bridge gets all four directories, in the order course, patch, theme,
        // user data.
        attach(SyncMethodJsBridge(MethodRealization(
            { pathProvider.getCourseDir() },
            { pathProvider.getPatchAssetsDir() },
            { pathProvider.getThemeAssetsDir() },
            { pathProvider.getUserDataDir() }
        )))
        attach(OpenWxMiniProgramJsBridge(OpenMiniProgram(activity)))
        attach(WechatShareJsBridge(wxShare))
        // Also initAixEnvironment, which the AIX bridges' factory needs.
        attach(AppConfigJsBridge(AppConfigInfo()))
        attach(ToastBridge(activity))
        attach(DivaBridge())
        attach(PlaybackJsBridge({ pathProvider.getCourseDir() }, playback, activity))
        // Gets the PathManager singleton itself, so a game switch made from the script changes the
        // engine's search paths for every bridge here.
        attach(SearchPathJsBridge(searchPathManager, activity))
        SproutLog.i(TAG, "attached ${bridges.size} bridges for ${activity.javaClass.simpleName}")
    }

    private fun attach(bridge: BaseJsBridge) {
        // What attach returns is stored, not the argument, so onDestroy detaches the registered
        // object.
        bridges.add(bridge.attach(evaluator, GAME_BRIDGE_TAG))
    }

    fun onResume() {
        // Only logs the player position; playback is not resumed here.
        SproutLog.d(TAG, "onResume, video at ${videoPlayer.currentPosition}")
        // A share started from the game counts as done once the game is back.
        wxShare.finishShare()
    }

    fun onStop() {
        SproutLog.d(TAG, "onStop")
        gradeService.stopScoring()
    }

    fun onDestroy() {
        // The bridges are detached before the scorer and the playback are let go. Clearing the
        // list keeps a second onDestroy from detaching them again, although the scorer and the
        // playback calls below would still run again.
        bridges.forEach { it.detach() }
        bridges.clear()
        // The scoring is cancelled before the scorer is released.
        gradeService.cancelScoring()
        gradeService.releaseScorer()
        playback.stop()
    }

    companion object {
        private const val TAG = "JsBridgeManager"
        /**
         * Public, so code outside this class can use the same tag as these bridges.
         */
        const val GAME_BRIDGE_TAG = "cocos_bridge_tag"
    }
}
