/*
 * Lets script code place image buttons over a ViewGroup overlay and learn when they are tapped.
 * Creating a button only stores its parameters under a random UUID. Show builds an ImageView
 * tagged with that id, hide removes the view, and destroy also drops the stored parameters and tap
 * callback. Views are found again by their tag, and clicks look up the callback by that same tag.
 * View changes are posted to the main looper, while both maps are read and written directly on
 * whichever thread calls in.
 */
package com.liulishuo.sprout.jsbridge

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.liulishuo.lingococos2dx.jsbridge.Callback
import com.liulishuo.lingococos2dx.jsbridge.JsMethod
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.thanos.user.behavior.HookActionEvent
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import java.util.UUID

class OverlayBridge(
    private val overlay: ViewGroup,
    val searchPath: (String) -> String?
) : BaseSproutJsBridge(), View.OnClickListener {

    /**
     * Holds the stored button parameters, keyed by the id returned to the script. An id must come
     * from createTopButton before showTopButton does anything for it.
     */
    private val buttonParams = mutableMapOf<String, OverlayCreateParams>()
    /**
     * Holds tap callbacks keyed by button id. Registering again for the same id replaces the
     * earlier callback.
     */
    private val eventCallbacks = mutableMapOf<String, Callback>()
    private val handler = Handler(Looper.getMainLooper())

    @JsMethod("createTopButton")
    fun createTopButton(params: OverlayCreateParams): CreateResult {
        val buttonId = UUID.randomUUID().toString()
        buttonParams[buttonId] = params
        SproutLog.d(TAG, "create $buttonId params = $params")
        return CreateResult(buttonId)
    }

    @JsMethod("showTopButton")
    fun showTopButton(params: RefParams) {
        buttonParams[params.buttonId]?.let { p ->
            runOnMain {
                // Removing any existing view with this id first means showing the same button
                // twice leaves one view, not two stacked copies.
                removeButtonView(params.buttonId)
                val view = ImageView(this@OverlayBridge.overlay.context).also { v ->
                    v.tag = params.buttonId
                    v.adjustViewBounds = true
                    v.scaleType = ImageView.ScaleType.FIT_CENTER
                    v.setOnClickListener(this@OverlayBridge)
                    v.x = p.position.x.toFloat()
                    v.y = p.position.y.toFloat()

                    // Such images resolve through searchPath to a local file; for example,
                    // ".../sproutwebres/a/b.png" looks up "a/b.png". If searchPath returns null, a
                    // warning is logged and the view stays empty.
                    if (p.image.contains("/sproutwebres/")) {
                        // Skip everything up to and including "/sproutwebres/"
                        val path = searchPath(p.image.substringAfter("/sproutwebres/"))
                        if (path != null) {
                            SproutLog.d(TAG, "load local url $path")
                            Glide.with(v)
                                .asBitmap()
                                .load(path)
                                .into(object : SimpleTarget<Bitmap>() {
                                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                        v.setImageBitmap(resource)
                                    }
                                })
                        } else {
                            SproutLog.w(TAG, "local url ${p.image} not exist")
                        }
                    } else {
                        SproutLog.d(TAG, "load remote url ${p.image}")
                        Glide.with(v)
                            .load(p.image)
                            .into(v)
                    }
                }
                // toInt truncates the Double sizes toward zero, so a width of 48.9 becomes 48
                // pixels.
                this@OverlayBridge.overlay.addView(view, ViewGroup.LayoutParams(p.width.toInt(), p.height.toInt()))
            }
        }
    }

    @JsMethod("hideTopButton")
    fun hideTopButton(params: RefParams) {
        SproutLog.d(TAG, "hide $params")
        runOnMain {
            removeButtonView(params.buttonId)
        }
    }

    @JsMethod("destroyTopButton")
    fun destroyTopButton(params: RefParams) {
        SproutLog.d(TAG, "destroy $params")
        // After this removal, showTopButton with the same id does nothing until the script creates
        // a new button.
        buttonParams.remove(params.buttonId)
        eventCallbacks.remove(params.buttonId)
        runOnMain {
            removeButtonView(params.buttonId)
        }
    }

    @JsMethod("onTopButtonTap")
    fun setTapCallback(params: RefParams, callback: Callback) {
        SproutLog.d(TAG, "setEventCallback $params")
        eventCallbacks[params.buttonId] = callback
    }

    @SensorsDataInstrumented
    override fun onClick(v: View?) {
        val tag = v?.tag
        // Only a view whose tag has a registered callback notifies the script. The analytics
        // tracking below runs on every click regardless.
        tag?.let {
            eventCallbacks[it]?.success()
        }

        HookActionEvent.trackViewClick(v)
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    private fun removeButtonView(buttonId: String) {
        SproutLog.d(TAG, "removeView buttonId = $buttonId")
        overlay.findViewWithTag<View>(buttonId)?.let { v -> overlay.removeView(v) }
    }

    private fun runOnMain(block: () -> Unit) {
        handler.post { block() }
    }

    companion object {
        private val TAG = "OverlayBridge"
    }
}
