/*
 * Shows a modal full-screen dialog with an image pair, an optional title, optional body text with
 * highlighted phrases, a main button and optional sub and close buttons. Callers set the public
 * fields, or pass them all to newInstance, before the fragment's view is created, because
 * onViewCreated reads them once to fill the layout. onCreateView inflates the view and fades it
 * in, and onStart stretches the window over the screen. Each button calls dismissDialog before
 * notifying buttonClickedListener. The back key is consumed, and touches outside do not cancel the
 * dialog.
 */
package com.liulishuo.sprout.view

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import com.liulishuo.sprout.R
import com.liulishuo.sprout.utils.dismissDialog

class SproutCommonDialog : DialogFragment() {
    enum class ImageType {
        SmileType,
        CryType,
        LaughType
    }

    /**
     * Callbacks for the three buttons; each runs after dismissDialog, and only if a listener is
     * set.
     */
    interface ButtonClickedInterface {
        fun onMainButtonClick()
        fun onSubButtonClick()
        fun onCloseButtonClick()
    }

    var title: String? = null
    var content: String? = null
    /**
     * Shown as-is when set, but rebuilt from content when both content and highlightTexts are set.
     */
    var spannableContent: SpannableStringBuilder? = null
    /**
     * Phrases in content to colour; only the first case-sensitive match of each is coloured.
     */
    var highlightTexts: List<String>? = null
    var mainButtonText: String? = null
    var subButtonText: String? = null
    var showCloseButton: Boolean = false
    var imageType: ImageType = ImageType.SmileType
    var buttonClickedListener: ButtonClickedInterface? = null

    override fun onStart() {
        super.onStart()
        dialog?.also {
            // The window is forced non-null; its layout params are applied here, once the dialog
            // exists and is about to be shown.
            val window = it.window!!
            val layoutParams = window.attributes
            layoutParams.gravity = Gravity.CENTER
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            window.attributes = layoutParams
            window.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.black_30)))
            it.setCanceledOnTouchOutside(false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.also {
            // Window features must be requested before the dialog gets its content view, which
            // DialogFragment sets after this method returns the inflated view.
            it.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        return inflater.inflate(R.layout.dialog_sprout_common, container, false).let {
            fadeIn(it)
            it
        }
    }

    private fun fadeIn(view: View) {
        val alpha = AlphaAnimation(0f, 1f)
        alpha.duration = 500
        view.startAnimation(alpha)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each image type sets a matching upper and lower image; the when covers all three enum
        // values.
        when (imageType) {
            ImageType.SmileType -> {
                requireView().findViewById<ImageView>(R.id.iv_dialog_up_section).setImageResource(R.mipmap.icon_dialog_smile_up)
                requireView().findViewById<ImageView>(R.id.iv_dialog_down_section).setImageResource(R.mipmap.icon_dialog_smile_down)
            }
            ImageType.CryType -> {
                requireView().findViewById<ImageView>(R.id.iv_dialog_up_section).setImageResource(R.mipmap.icon_dialog_cry_up)
                requireView().findViewById<ImageView>(R.id.iv_dialog_down_section).setImageResource(R.mipmap.icon_dialog_cry_down)
            }
            ImageType.LaughType -> {
                requireView().findViewById<ImageView>(R.id.iv_dialog_up_section).setImageResource(R.mipmap.img_dialog_happy_up)
                requireView().findViewById<ImageView>(R.id.iv_dialog_down_section).setImageResource(R.mipmap.img_dialog_happy_down)
            }
        }
        if (showCloseButton) {
            requireView().findViewById<ImageView>(R.id.iv_close_dialog).visibility =
                View.VISIBLE
            requireView().findViewById<ImageView>(R.id.iv_close_dialog).setOnClickListener {
                dismissDialog()
                buttonClickedListener?.onCloseButtonClick()
            }
        } else {
            requireView().findViewById<ImageView>(R.id.iv_close_dialog).visibility =
                View.GONE
        }
        // An empty or null title leaves whatever text the layout already has.
        if (!TextUtils.isEmpty(title)) {
            requireView().findViewById<TextView>(R.id.tv_dialog_title).text = title
        }
        if (!TextUtils.isEmpty(content)) {
            // The builder is rebuilt from content on each view creation, replacing any
            // spannableContent passed in.
            if (highlightTexts != null) {
                spannableContent = SpannableStringBuilder()
                spannableContent?.append(content)
                highlightTexts!!.forEach { highlightText ->
                    val orangeSpan = ForegroundColorSpan(
                        ResourcesCompat.getColor(
                            resources,
                            R.color.orange_ffb400,
                            null
                        )
                    )
                    // Case-sensitive search from index 0; a phrase that is not found is skipped.
                    // For content "Pay 5 coins now" and phrase "5 coins", index is 4 and the span
                    // covers 4 until 11.
                    val index = content?.indexOf(highlightText, 0, false)
                    if (index == null || index < 0) return@forEach
                    // EXCLUSIVE_INCLUSIVE lets text later inserted at the span's end take the
                    // colour too, but not text inserted at its start.
                    spannableContent?.setSpan(
                        orangeSpan,
                        index,
                        index + highlightText.length,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                }
            } else {
                requireView().findViewById<TextView>(R.id.tv_dialog_content).text =
                    content
            }
        }
        // Runs for both built and supplied spans. LinkMovementMethod makes clickable spans
        // respond, and a transparent highlight colour hides the tap highlight.
        if (spannableContent != null) {
            requireView().findViewById<TextView>(R.id.tv_dialog_content).text =
                spannableContent
            requireView().findViewById<TextView>(R.id.tv_dialog_content).highlightColor =
                Color.TRANSPARENT
            requireView().findViewById<TextView>(R.id.tv_dialog_content).movementMethod =
                LinkMovementMethod.getInstance()
        }
        // The content view is hidden only when there is neither plain content nor a span builder.
        if (TextUtils.isEmpty(content) && spannableContent == null) {
            requireView().findViewById<TextView>(R.id.tv_dialog_content).visibility =
                View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.tv_dialog_content).visibility =
                View.VISIBLE
        }
        // The main button's visibility is not changed here; an empty mainButtonText keeps the
        // layout's text.
        if (!TextUtils.isEmpty(mainButtonText)) {
            requireView().findViewById<TextView>(R.id.tv_main_button).text = mainButtonText
        }
        if (!TextUtils.isEmpty(subButtonText)) {
            requireView().findViewById<TextView>(R.id.tv_sub_button).text = subButtonText
            requireView().findViewById<TextView>(R.id.tv_sub_button).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_sub_button).setOnClickListener {
                dismissDialog()
                buttonClickedListener?.onSubButtonClick()
            }
        } else {
            requireView().findViewById<TextView>(R.id.tv_sub_button).visibility =
                View.GONE
        }
        requireView().findViewById<TextView>(R.id.tv_main_button).setOnClickListener {
            dismissDialog()
            buttonClickedListener?.onMainButtonClick()
        }
        // Consumes back key events with repeat count 0, which covers the usual press and release,
        // so back does not close the dialog. Repeated events from a held key return false and get
        // default handling.
        dialog?.setOnKeyListener { _: DialogInterface?, keyCode: Int, event: KeyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.repeatCount == 0) {
                    return@setOnKeyListener true
                }
            }
            false
        }
    }

    companion object {
        private var instance: SproutCommonDialog? = null
        private fun assignInstance(dialog: SproutCommonDialog) {
            instance = dialog
        }

        /**
         * Creates the shared dialog on first access and returns the same object on every later
         * call, since instance is never cleared.
         */
        private val instanceOrNew: SproutCommonDialog?
            get() {
                if (instance == null) {
                    assignInstance(SproutCommonDialog())
                }
                return instance
            }

        fun getInstance(): SproutCommonDialog {
            // The getter has just assigned instance if it was null, so the !! cannot fail here.
            return instanceOrNew!!
        }

        /** A new dialog with every field set at once. */
        fun newInstance(
            highlightTexts: List<String>?,
            title: String?,
            content: String?,
            spannableContent: SpannableStringBuilder?,
            mainButtonText: String?,
            subButtonText: String?,
            showCloseButton: Boolean,
            imageType: ImageType,
            buttonClickedListener: ButtonClickedInterface?
        ): SproutCommonDialog = SproutCommonDialog().also {
            // Unlike getInstance, each call builds a separate dialog, not the shared one.
            it.highlightTexts = highlightTexts
            it.title = title
            it.content = content
            it.spannableContent = spannableContent
            it.mainButtonText = mainButtonText
            it.subButtonText = subButtonText
            it.showCloseButton = showCloseButton
            it.imageType = imageType
            it.buttonClickedListener = buttonClickedListener
        }
    }
}
