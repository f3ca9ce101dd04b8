/*
 * Hosts a Cocos2d-x game screen layered over a muted video view: the GL surface is made
 * translucent and placed on top, so the video behind it shows through transparent game pixels.
 * init sets up the player and view, then attaches a series of JS bridges that all share one
 * glRunner, so their callbacks run on the GL thread. The app bridge lets script switch surface
 * opacity, report readiness (which reveals the video and notifies the splash screen), or leave the
 * screen. One SystemEventReceiver is registered in onResume, unregistered in onStop, and also
 * given to the system-event bridge.
 */
package com.liulishuo.sprout

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.liulishuo.lingococos2dx.LingoCocos2dxActivity
import com.liulishuo.lingococos2dx.jsbridge.GLRunner
import com.liulishuo.lingoplayer.LingoVideoPlayer
import com.liulishuo.lingoplayer.view.LingoVideoView
import com.liulishuo.sprout.jsbridge.AacFileHelper
import com.liulishuo.sprout.jsbridge.AacJsBridge
import com.liulishuo.sprout.jsbridge.AppJsBridge
import com.liulishuo.sprout.jsbridge.Download
import com.liulishuo.sprout.jsbridge.DownloadJsBridge
import com.liulishuo.sprout.jsbridge.Http
import com.liulishuo.sprout.jsbridge.IApp
import com.liulishuo.sprout.jsbridge.LogJsBridge
import com.liulishuo.sprout.jsbridge.NetJsBridge
import com.liulishuo.sprout.jsbridge.Playback
import com.liulishuo.sprout.jsbridge.PlaybackJsBridge
import com.liulishuo.sprout.jsbridge.RecordJsBridge
import com.liulishuo.sprout.jsbridge.Recorder
import com.liulishuo.sprout.jsbridge.Storage
import com.liulishuo.sprout.jsbridge.StorageJsBridge
import com.liulishuo.sprout.jsbridge.SystemEvent
import com.liulishuo.sprout.jsbridge.SystemEventJsBridge
import com.liulishuo.sprout.jsbridge.SystemEventReceiver
import com.liulishuo.sprout.jsbridge.Track
import com.liulishuo.sprout.jsbridge.TrackJsBridge
import com.liulishuo.sprout.utils.CatalogManager
import com.liulishuo.sprout.utils.UrlNavigator
import java.io.File

class PhonicsActivity : LingoCocos2dxActivity(), Playback.ChangeSurfaceViewTranslucentable {
  private var assetsDir: File? = null
  /**
   * Checks the thread only by name: a name containing "GLThread" runs the runnable at once, and
   * any other thread queues it through runOnGLThread.
   */
  private val glRunner = GLRunner { runnable: Runnable ->
    val currentThread = Thread.currentThread()
    if (!currentThread.name.contains("GLThread")) {
      runOnGLThread(runnable)
    } else {
      runnable.run()
    }
  }

  companion object {
    fun launch(activity: Activity) {
      activity.startActivity(Intent(activity, PhonicsActivity::class.java))
    }
  }

  private var lingoVideoPlayer: LingoVideoPlayer? = null
  private lateinit var lingoVideoView: LingoVideoView

  override fun init() {
    super.init()
    // Must be set before initJsBridge, because several bridges read assetsDir with !! and would
    // throw if it were still null.
    assetsDir = File(filesDir, "Phonics")
    addSearchPath(assetsDir!!.absolutePath)
    // With the surface on top and translucent, the video view added at index 0 beneath it is
    // visible wherever the game draws nothing.
    glSurfaceView.setZOrderOnTop(true)
    glSurfaceView.setZOrderMediaOverlay(true)
    //设置为透明
    glSurfaceView.holder.setFormat(PixelFormat.TRANSLUCENT)
    lingoVideoPlayer = LingoVideoPlayer(this)
    lingoVideoPlayer!!.setMute(true)
    lingoVideoView = LingoVideoView(this)
    lingoVideoView.setResizeMode(0)
    // Stays hidden until appReady makes it visible.
    lingoVideoView.visibility = View.INVISIBLE
    mFrameLayout.addView(lingoVideoView, 0, FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
    ))
    lingoVideoView.setPlayer(lingoVideoPlayer)
    initJsBridge()
  }

  override fun onResume() {
    super.onResume()
    // Pairs with the unregisterReceiver call in onStop, so the receiver is only registered while
    // the screen is between those callbacks.
    initHeadSetReceiver()
  }

  override fun onStop() {
    super.onStop()
    unregisterReceiver(mReceiver)
  }


  override fun onDestroy() {
    super.onDestroy()
    // Frees the player created in init.
    lingoVideoPlayer!!.release()
  }

  /**
   * The same instance gets the headset broadcasts and is passed to SystemEvent, so the bridge
   * works from the events this receiver gets.
   */
  private val mReceiver = SystemEventReceiver()

  private fun initHeadSetReceiver() {
    val intentFilter = IntentFilter()
    intentFilter.addAction(Intent.ACTION_HEADSET_PLUG)
    intentFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
    registerReceiver(mReceiver, intentFilter)
  }

  private fun initJsBridge() {
    val appJsBridge = AppJsBridge(object : IApp {
      override fun setOpaque(opaque: Boolean) {
        // Posts the format change to the main looper; true selects OPAQUE and false selects
        // TRANSLUCENT.
        Handler(Looper.getMainLooper()).post {
          if (opaque) glSurfaceView.holder.setFormat(PixelFormat.OPAQUE) else glSurfaceView.holder.setFormat(PixelFormat.TRANSLUCENT)
        }
      }

      // Opens the url first, then the no-argument exit closes the splash and finishes this
      // activity.
      override fun exit(url: String) {
        UrlNavigator.open(
            this@PhonicsActivity,
            url
        )
        exit()
      }

      override fun appReady() {
        runOnUiThread {
          // After 300 ms, the surface becomes opaque, the video view is shown, the window
          // background turns black, and the splash is told the game is ready.
          Handler(Looper.getMainLooper()).postDelayed({
            glSurfaceView.holder.setFormat(PixelFormat.OPAQUE)
            lingoVideoView.visibility = View.VISIBLE
            window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
            GameSplashActivity.onGameReady()
          }, 300)
        }
      }

      override fun exit() {
        GameSplashActivity.exit()
        finish()
      }

      override fun getCatalogId(): String? {
        return CatalogManager.getCatalogId()
      }

    }, glRunner)
    appJsBridge.attach()
    TrackJsBridge(
        Track(this),
        glRunner
    ).attach()
    LogJsBridge(glRunner = glRunner).attach()
    StorageJsBridge(
        Storage(this),
        glRunner
    ).attach()
    RecordJsBridge(
        assetsDir!!.absolutePath,
        Recorder(
            this,
            object : Recorder.PathProvider {
              // Each recording path is in cacheDir and is named by the current milliseconds, for
              // example 1700000000000.wav.
              override fun newFilePath(): String {
                return File(
                    cacheDir,
                    "${System.currentTimeMillis()}.wav"
                ).absolutePath
              }
            }
        ),
        glRunner
    ).attach()
    // The activity itself is passed as the ChangeSurfaceViewTranslucentable, so Playback can
    // switch the surface format through isTransparentAble.
    PlaybackJsBridge(
        assetsDir!!.absolutePath,
        Playback(lingoVideoPlayer!!, this), this, glRunner
    ).attach()

    //network
    NetJsBridge(
        Http(), glRunner,
        NetBridgeDelegate()
    ).attach()
    DownloadJsBridge(
        assetsDir!!.absolutePath,
        Download(this), glRunner
    ).attach()
    AacJsBridge(
        assetsDir!!.absolutePath,
        AacFileHelper(object : AacFileHelper.PathProvider {
          override fun newFilePath(): String {
            return File(
                cacheDir,
                "${System.currentTimeMillis()}.aac"
            )
                .absolutePath
          }
        }),
        this, glRunner
    ).attach()
    SystemEventJsBridge(
        SystemEvent(
            this,
            mReceiver
        ),
        glRunner
    ).attach()
  }

  /**
   * Uses the opposite sense to setOpaque: true selects TRANSLUCENT and false selects OPAQUE,
   * applied on the UI thread.
   */
  override fun isTransparentAble(able: Boolean) {
    runOnUiThread { glSurfaceView.holder.setFormat(if (able) PixelFormat.TRANSLUCENT else PixelFormat.OPAQUE) }
  }

}
