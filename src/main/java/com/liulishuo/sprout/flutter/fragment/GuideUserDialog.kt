/*
 * A dialog fragment that shows one full-width guide image, loaded from a file path, a URL or a
 * custom setter, with a close button. The setter must be stored before the view is created,
 * because `onViewCreated` applies it once. Tapping the image notifies the listener and then
 * dismisses the dialog. The listener also hears when `show` is called and when the dialog is
 * dismissed. The inflated view fades in over 500 ms.
 */
package com.liulishuo.sprout.flutter.fragment

import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Glide
import com.liulishuo.sprout.R

/**
 * Dialog showing a guide image; tapping the image notifies the [guideUserInterface].
 */

class GuideUserDialog : DialogFragment() {

    /**
     * Callbacks for the host; all of them are skipped if no listener was attached through
     * `withGuideInterface`.
     */
    interface guideUserInterface {
        fun onImageClicked()
        fun onShown()
        fun onDismissed()
    }

    /**
     * Fills the guide image view; it is invoked once, from `onViewCreated`.
     */
    interface ImageSetter {
        fun setImage(imageView: ImageView)
    }

    private var guideInterface: guideUserInterface? = null

    private var imageSetter: ImageSetter? = null

    /**
     * Decodes the file at `imagePath` directly. The setter looks up the image view itself through
     * `requireView`, so it only works while the view exists.
     */
    fun setImagePath(imagePath: String) {
        setImageSetter(object : ImageSetter {
            override fun setImage(imageView: ImageView) {
                requireView().findViewById<ImageView>(R.id.bg_guide_user).setImageDrawable(Drawable.createFromPath(imagePath))
            }
        })
    }

    /**
     * Loads the URL with Glide into the image view, bound to that view's lifecycle.
     */
    fun setImageUrl(url: String) {
        setImageSetter(object : ImageSetter {
            override fun setImage(imageView: ImageView) {
                Glide.with(requireView().findViewById<ImageView>(R.id.bg_guide_user))
                    .load(url)
                    .into(requireView().findViewById<ImageView>(R.id.bg_guide_user))
            }
        })
    }

    fun setImageSetter(imageSetter: ImageSetter) {
        this.imageSetter = imageSetter
    }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            val window = it.window!!
            val wlp = window.attributes
            wlp.gravity = Gravity.CENTER
            wlp.width = ViewGroup.LayoutParams.MATCH_PARENT
            window.attributes = wlp
            // A transparent window background, so that only the inflated layout is visible.
            window.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(requireActivity(), android.R.color.transparent)))
            // Touches outside the dialog do not dismiss it; only the close button or an image tap
            // does.
            it.setCanceledOnTouchOutside(false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Called before inflation, so the dialog window has no title bar.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.dialog_guide_user_buy_course, container, false).also {
            playFadeIn(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a setter, the image view keeps whatever the layout gives it.
        imageSetter?.setImage(requireView().findViewById(R.id.bg_guide_user))
        requireView().findViewById<ImageView>(R.id.iv_close_dialog).setOnClickListener {
            dialog?.dismiss()
        }

        // The listener is notified before the dismiss, so `onImageClicked` runs ahead of
        // `onDismissed`.
        requireView().findViewById<ImageView>(R.id.bg_guide_user).setOnClickListener {
            guideInterface?.onImageClicked()
            dialog?.dismiss()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        guideInterface?.onDismissed()
        super.onDismiss(dialog)
    }

    /**
     * `onShown` fires right after the show transaction is requested, not when the dialog is
     * actually drawn.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
        guideInterface?.onShown()
    }

    private fun playFadeIn(view: View) {
        val fadeIn = AlphaAnimation(0f, 1f).apply {
            duration = 500
        }
        view.startAnimation(fadeIn)
    }

    /**
     * Returns this dialog, so the call can be chained after `newInstance`.
     */
    fun withGuideInterface(guideInterface: guideUserInterface): GuideUserDialog {
        this.guideInterface = guideInterface
        return this
    }

    companion object {
        fun newInstance(): GuideUserDialog {
            return GuideUserDialog()
        }
    }
}
