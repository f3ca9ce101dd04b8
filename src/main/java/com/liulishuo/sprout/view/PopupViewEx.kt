/*
 * Wraps a PopupWindow made by the nested Builder and shows it at the bottom or top of an
 * activity's decor view, or next to an anchor view. When enableScreenDown is set, showing lowers
 * the activity window's alpha to 0.3. The popup's dismiss listener restores the alpha to 1.0, and
 * OnShowListener is told at both points. The activity is held until the callback given to
 * DestroyListener clears it. After that, restoring the alpha is skipped, and the show methods need
 * the activity still set.
 */
package com.liulishuo.sprout.view

import android.app.Activity
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.fragment.app.FragmentActivity
import com.liulishuo.sprout.R
import com.liulishuo.sprout.utils.DestroyListener

class PopupViewEx private constructor(
    private var popupWindow: PopupWindow?,
    activity: FragmentActivity,
    private val enableScreenDown: Boolean,
    private var showListener: OnShowListener?
) {
    protected var activity: FragmentActivity? = activity

    /**
     * The dismiss listener is installed once here, so every way the popup closes, including an
     * outside touch, restores the window alpha.
     */
    init {
        onContentViewSet(popupWindow?.contentView)
        this.popupWindow!!.setOnDismissListener {
            restoreScreenAlpha()
            showListener?.onDismiss()
        }
        // Clearing the activity in this callback drops the popup's reference to it.
        activity.lifecycle.addObserver(DestroyListener {
            clearActivity()
        })
    }

    private fun clearActivity() {
        activity = null
    }

    /**
     * Called before the PopupWindow show call, so onShow fires and the dim is applied before the
     * popup appears.
     */
    private fun notifyShow() {
        showListener?.onShow()
        if (enableScreenDown) {
            dimWindowAlpha(activity)
        }
    }

    private fun restoreScreenAlpha() {
        // Skipped once the activity is cleared, because setWindowAlpha dereferences it with !!.
        if (enableScreenDown && activity != null)
            resetWindowAlpha(activity)
    }

    /**
     * Empty hook called from init with the content view, which may be null.
     */
    protected fun onContentViewSet(contentView: View?) {
        //Nothing to do
    }


    fun showAtBottom() {
        notifyShow()
        popupWindow!!.showAtLocation(activity!!.window.decorView, Gravity.BOTTOM, 0, 0)
    }

    fun showAtTop() {
        notifyShow()
        popupWindow!!.showAtLocation(activity!!.window.decorView, Gravity.TOP, 0, 0)
    }

    fun dismiss() {
        if (popupWindow != null) {
            popupWindow!!.dismiss()
        }
    }

    fun showAtOffset(anchor: View, offsetX: Int, offsetY: Int) {
        notifyShow()
        // Below Android N this uses drop-down placement; from N on it computes the screen spot
        // itself. For example, an anchor at (100, 200) with height 50 and offsets (10, 5) puts the
        // popup's top-left at (110, 255).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            popupWindow!!.showAsDropDown(anchor, offsetX, offsetY)
        } else {
            val loc = IntArray(2)
            anchor.getLocationOnScreen(loc)
            popupWindow!!.showAtLocation(
                anchor,
                Gravity.NO_GRAVITY,
                loc[0] + offsetX,
                loc[1] + anchor.height + offsetY
            )
        }
    }

    fun setShowListener(showListener: OnShowListener?) {
        this.showListener = showListener
    }

    interface OnShowListener {
        fun onShow()
        fun onDismiss()
    }

    /**
     * The defaults give a wrap-content, focusable, touchable, outside-touchable popup with the
     * alpha animation and screen dimming; setView must be called before build.
     */
    class Builder {
        private var view: View? = null
        private var animationStyle = R.style.pop_window_anim_style_alpha
        private var outsideTouchable = true
        private var focusable = true
        private var touchable = true
        private var clippingEnabled = true
        private var width = ViewGroup.LayoutParams.WRAP_CONTENT
        private var height = ViewGroup.LayoutParams.WRAP_CONTENT
        private var enableScreenDown = true
        private var showListener: OnShowListener? = null
        fun setShowListener(showListener: OnShowListener?): Builder {
            this.showListener = showListener
            return this
        }

        fun setAnimationStyle(animationStyle: Int): Builder {
            this.animationStyle = animationStyle
            return this
        }

        fun setEnableScreenDown(enableScreenDown: Boolean): Builder {
            this.enableScreenDown = enableScreenDown
            return this
        }

        fun setOutsideTouchable(outsideTouchable: Boolean): Builder {
            this.outsideTouchable = outsideTouchable
            return this
        }

        fun setFocusable(focusable: Boolean): Builder {
            this.focusable = focusable
            return this
        }

        /** A tip that only shows text passes false, so touches go to what lies under it. */
        fun setTouchable(touchable: Boolean): Builder {
            this.touchable = touchable
            return this
        }

        /** False lets a tip lying over an edge of the screen be drawn there whole. */
        fun setClippingEnabled(clippingEnabled: Boolean): Builder {
            this.clippingEnabled = clippingEnabled
            return this
        }

        fun setView(view: View?): Builder {
            this.view = view
            return this
        }

        fun setSize(width: Int, height: Int): Builder {
            this.width = width
            this.height = height
            return this
        }

        fun build(activity: FragmentActivity): PopupViewEx {
            val pop = PopupWindow(view, width, height)
            pop.animationStyle = animationStyle
            pop.isOutsideTouchable = outsideTouchable
            pop.isFocusable = focusable
            pop.isTouchable = touchable
            pop.isClippingEnabled = clippingEnabled
            // The content view gets the same focusability, so it can take focus in touch mode
            // whenever the popup is focusable.
            view!!.isFocusable = focusable
            view!!.isFocusableInTouchMode = focusable
            return PopupViewEx(pop, activity, enableScreenDown, showListener)
        }

    }

    companion object {
        private fun resetWindowAlpha(activity: Activity?) {
            setWindowAlpha(activity, 1.0f)
        }

        private fun dimWindowAlpha(activity: Activity?) {
            setWindowAlpha(activity, 0.3f)
        }

        /**
         * An alpha of 1 clears FLAG_DIM_BEHIND and any other value adds it; assigning the
         * attributes back is what applies the new alpha to the window.
         */
        private fun setWindowAlpha(activity: Activity?, alpha: Float) {
            val lp = activity!!.window.attributes
            lp.alpha = alpha
            if (alpha == 1f) {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            } else {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
            activity.window.attributes = lp
        }
    }

}
