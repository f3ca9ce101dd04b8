/*
 * Counts frames over windows of just over a second and turns each closed window into a frame rate.
 * fps() reads 0 once no window has closed for more than two seconds.
 */
package com.liulishuo.lingococos2dx.aix.utils

internal class FrameRateMeter {

    companion object {

        private var scale: Long = 1
        private var windowMillis: Long = 1000 * scale
        private var staleMillis: Long = 2 * windowMillis
    }

    private var frameCount: Int = 0
    private var mUpdateTime: Long = 0L
    private var fps: Float = 0.0f

    /**
     * @return fps
     */
    fun fps(): Float =
        if (System.currentTimeMillis() - mUpdateTime > staleMillis) 0.0f else this.fps

    /**
     * call when render a frame. [call] is invoked each time fps is updated.
     */
    fun tick(call: () -> Unit) {
        val currentTimeMillis = System.currentTimeMillis()
        if (mUpdateTime == 0L) {
            mUpdateTime = currentTimeMillis
        }
        if (currentTimeMillis - mUpdateTime > windowMillis) {
            // Example: 61 frames over 1016 ms gives 61 / 1016 * 1000, about 60.0.
            fps = frameCount.toFloat() / (currentTimeMillis - mUpdateTime) * 1000.0f
            mUpdateTime = currentTimeMillis
            frameCount = 0
            call()
        }
        // The frame that closes a window is counted toward the next one.
        frameCount++
    }
}
