/*
 * Exposes a background audio player to native Cocos code. IBackgroundAudioPlayer calls are
 * delegated to the wrapped player, and lifecycle tracking is delegated to CocosLife. Construction
 * announces the player on the multicaster and subscribes to its events. Each event is turned into
 * a JSON message carrying an enum ordinal and sent over the "addEventListener" flow. Going to the
 * background pauses the player, and returning to the foreground resumes it.
 */
package com.liulishuo.lingococos2dx.aix.bridge

import com.liulishuo.lingococos2dx.CocosContext
import com.liulishuo.lingococos2dx.CocosLog
import com.liulishuo.lingococos2dx.LingoCocos2dxHelper
import com.liulishuo.lingococos2dx.aix.AixEventHandler
import com.liulishuo.lingococos2dx.aix.utils.NativeCall
import org.json.JSONObject

@NativeCall
class BackgroundAudioPlayerBridge(
    private val audioPlayer: IBackgroundAudioPlayer
) : BaseCocosBridge(), IBackgroundAudioPlayer by audioPlayer, ICocosLife by CocosLife() {
    companion object {
        @JvmStatic
        fun create(): BackgroundAudioPlayerBridge {
            CocosLog.i("BackgroundAudioPlayerBridge", "initServices BackgroundAudioPlayerBridge")
            // Throws NullPointerException if no factory has been set.
            val audioPlayer = AixFactory.getFactory()!!.backgroundAudioPlayer
            return BackgroundAudioPlayerBridge(audioPlayer)
        }
    }

    init {
        AixEventHandler.multicaster.onBackgroundPlayerAttached(audioPlayer)
        audioPlayer.addEventListener(object : IBackgroundAudioPlayer.EventListener {
            // Only muting reports Loading; unmuting sends nothing.
            override fun onMuteChanged(muted: Boolean) {
                if (muted) {
                    dispatchEvent(CocosAudioPlayerProEvent.CocosAudioPlayerProEventLoading)
                }
            }

            override fun onPlay() {
                dispatchEvent(CocosAudioPlayerProEvent.CocosAudioPlayerProEventPlaying)
            }

            override fun onPause() {
                dispatchEvent(CocosAudioPlayerProEvent.CocosAudioPlayerProEventPaused)
            }

            override fun onFinish() {
                dispatchEvent(CocosAudioPlayerProEvent.CocosAudioPlayerProEventFinished)
            }

            override fun onStop() {
                dispatchEvent(CocosAudioPlayerProEvent.CocosAudioPlayerProEventStopped)
            }

            // The exception details are dropped; native receives only the error ordinal.
            override fun onError(e: Exception) {
                dispatchEvent(CocosAudioPlayerProEvent.CocosAudioPlayerProEventErrorOccurred)
            }
        })

        listenerBackground(this::pause)
        listenerReForeground(this::resume)
        initLifecycle()
    }

    override fun play(path: String, repeat: Boolean) {
        resumeRecordLife()
        // The path from native passes through getFullPath before the player sees it. Play also
        // marks the record lifecycle as resumed, and stop pauses it.
        audioPlayer.play(LingoCocos2dxHelper.getFullPath(CocosContext.context, path), repeat)
    }

    override fun stop() {
        pauseRecordLife()
        audioPlayer.stop()
    }

    private fun dispatchEvent(event: CocosAudioPlayerProEvent) {
        JSONObject().apply {
            // The ordinal is the wire value, for example Playing is 2 and ErrorOccurred is 6.
            // Reordering or inserting constants changes what native receives.
            this.put("eventType", event.ordinal)
            this.put("data", "")
        }.toString().let {
            jniFlow("addEventListener", it)
        }
    }

    override fun destroyFromNative() {
        // Base teardown runs first, then the lifecycle and the player are released.
        super.destroyFromNative()
        destroy()
    }

    override fun destroy() {
        destroyLifecycle()
        audioPlayer.destroy()
    }

    /**
     * Unknown (ordinal 0) is never dispatched by this class but keeps the numbering of the rest.
     */
    private enum class CocosAudioPlayerProEvent {
        CocosAudioPlayerProEventUnknown,
        CocosAudioPlayerProEventLoading,
        CocosAudioPlayerProEventPlaying,
        CocosAudioPlayerProEventPaused,
        CocosAudioPlayerProEventFinished,
        CocosAudioPlayerProEventStopped,
        CocosAudioPlayerProEventErrorOccurred;
    }
}
