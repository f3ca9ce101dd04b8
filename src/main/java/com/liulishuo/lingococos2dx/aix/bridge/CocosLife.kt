/*
 * Tracks whether the Cocos GL surface is in the foreground and forwards its pause and resume to
 * callbacks on the Cocos thread. It forwards them only while recording is resumed, and a resume
 * fires the callback only if a background was reported before it. initLifecycle registers the
 * listener and keeps the removal handle that destroyLifecycle invokes.
 */
package com.liulishuo.lingococos2dx.aix.bridge

import com.liulishuo.lingococos2dx.CocosContext
import com.liulishuo.lingococos2dx.CocosLog
import org.cocos2dx.lib.Cocos2dxGLSurfaceView

class CocosLife : ICocosLife {
    private var reForegroundListener: (() -> Unit)? = null
    private var backgroundListener: (() -> Unit)? = null
    private var lifeListenerHandle: (() -> Unit)? = null

    /**
     * This starts true, so no callbacks fire until resumeRecordLife is called.
     */
    @Volatile
    private var recordPaused: Boolean = true

    /**
     * 是否在前台
     * 初始值为true
     */
    @Volatile
    private var foreground = true

    override fun isForeground(): Boolean {
        return foreground
    }

    override fun pauseRecordLife() {
        recordPaused = true
    }

    override fun resumeRecordLife() {
        recordPaused = false
    }

    private val listener = object : Cocos2dxGLSurfaceView.LifeListener {
        // This pairs each re-foreground with a reported background: a pause while recording is
        // paused leaves it false, so the next resume fires nothing.
        private var reForegroundPending = false

        override fun onPause() {
            // The foreground flag is updated before the recordPaused check, so isForeground stays
            // accurate even while events are suppressed.
            foreground = false
            if (recordPaused) return

            reForegroundPending = true
            CocosLog.i("CocosLife", "onBackground")
            CocosContext.runInCocosThreadDirect {
                backgroundListener?.invoke()
            }
        }

        override fun onResume() {
            foreground = true
            if (recordPaused) return

            if (reForegroundPending) {
                CocosLog.i("CocosLife", "onReForeground")
                CocosContext.runInCocosThreadDirect {
                    reForegroundListener?.invoke()
                }
                // The flag is cleared after posting, so a repeated resume without a new pause does
                // not fire again.
                reForegroundPending = false
            }
        }
    }

    override fun listenerReForeground(callback: () -> Unit) {
        reForegroundListener = callback
    }

    override fun listenerBackground(callback: () -> Unit) {
        backgroundListener = callback
    }

    override fun initLifecycle() {
        // addLifeListener returns a lambda that removes the listener; destroyLifecycle calls it.
        lifeListenerHandle = CocosContext.addLifeListener(listener)
    }

    override fun destroyLifecycle() {
        lifeListenerHandle?.invoke()
    }
}
