/*
 * A bottom-anchored dialog with one text field that edits the text of a TextGraph. Callers use
 * showInput to hand over the graph and whether it is new before the dialog appears. onViewCreated
 * loads the text, opens the keyboard and pushes each edit into the graph and to
 * textChangedListener. The finish view dismisses the dialog, and onDismiss reports the graph to
 * dismissListener. show, dismiss and onDismiss share allowStateLossDismiss, so dismiss acts only
 * between a show and the following onDismiss.
 */
package im.zego.zegowhiteboard.widget

import android.content.Context
import android.content.DialogInterface
import android.graphics.Point
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.liulishuo.thanos.user.behavior.HookActionEvent
import com.liulishuo.thanossdk.ThanosFragmentLifeCycle
import com.liulishuo.thanossdk.utils.FragmentUtil
import com.liulishuo.thanossdk.utils.TimeUtils
import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

import im.zego.zegowhiteboard.R
import im.zego.zegowhiteboard.graph.TextGraph

class WhiteboardInputDialog : DialogFragment() {

    var textChangedListener: OnTextChangedListener? = null
    var dismissListener: OnInputDismissListener? = null
    /**
     * Set by show and cleared by onDismiss. While it is false, dismiss() does nothing.
     */
    private var allowStateLossDismiss = false
    private val maxLength = 50

    /**
     * Set only by showInput. onViewCreated and onDismiss check isInitialized before they use it.
     */
    lateinit var textGraph: TextGraph
    /**
     * Passed to dismissListener and then reset to false, so a later show that skips showInput
     * reports false.
     */
    private var isNewText = false

    private fun hideKeyboard(focusedView: View) {
        val imm = focusedView.context.getSystemService(Context.INPUT_METHOD_SERVICE)
            as InputMethodManager
        val windowToken = focusedView.windowToken
        imm.hideSoftInputFromWindow(windowToken, 0)
    }

    private fun getDimAmount(): Float {
        return 0.15f
    }

    private fun showKeyboard(focusedView: View) {
        focusedView.requestFocus()
        val imm = focusedView.context.getSystemService(Context.INPUT_METHOD_SERVICE)
            as InputMethodManager
        // The keyboard is only requested once the view has a window; before that the view just
        // takes focus.
        if (focusedView.isAttachedToWindow) {
            imm.showSoftInput(focusedView, 0)
        }
    }

    private fun isDialogCancelable(): Boolean {
        return true
    }

    private fun isCanceledOnTouchOutside(): Boolean {
        return true
    }

    private fun getWindowSize(): Point {
        return Point(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    private fun getThemeStyle(): Int {
        return R.style.DialogFragmentStyle
    }

    private fun getGravity(): Int {
        return Gravity.BOTTOM
    }

    fun showInput(
        manager: FragmentManager,
        tag: String?,
        textGraph: TextGraph,
        isNewText: Boolean
    ) {
        // Both fields must be set before show, because onViewCreated reads textGraph as soon as
        // the view is built.
        this.isNewText = isNewText
        this.textGraph = textGraph
        show(manager, tag)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Cleared first, so any dismiss() after this point is ignored until the next show.
        allowStateLossDismiss = false
        if (this::textGraph.isInitialized) {
            dismissListener?.onInputDismissed(textGraph, isNewText)
        }
        isNewText = false
    }

    override fun dismiss() {
        // This commits with state loss allowed, and ignores the call when the dialog was not
        // opened through show.
        if (allowStateLossDismiss) {
            dismissAllowingStateLoss()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Both settings are true, so Back or a tap outside cancels the sheet, and that still ends
        // in onDismiss.
        dialog?.apply {
            setCanceledOnTouchOutside(isCanceledOnTouchOutside())
            setCancelable(isDialogCancelable())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, getThemeStyle())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The window is set up before inflation: bottom gravity, the keyboard shown on open, and
        // no resize or pan when it appears.
        dialog?.window?.apply {
            attributes.apply {
                gravity = getGravity()
            }
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                    or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }

        val inflate: View? = inflater.inflate(R.layout.layout_whiteboard_softinput, container, false)
        // When FragmentUtil counts this as a fragment, the inflated view passes through
        // ThanosFragmentLifeCycle.onCreateView with a microsecond timestamp; otherwise it is
        // returned as is.
        return if (FragmentUtil.isFragment(this)) ThanosFragmentLifeCycle.onCreateView(this
                , TimeUtils.currentTimeMicros(), "/developer/fragment_view", inflate) else inflate
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view is still present inside onDestroyView, so the keyboard opened in onViewCreated
        // is closed through its window token.
        view?.apply {
            hideKeyboard(this)
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // The Point carries layout constants, not pixels: full width and content height, with
            // the background dimmed by 0.15.
            val point = getWindowSize()
            setLayout(point.x, point.y)
            setDimAmount(getDimAmount())
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // A fragment that is already added is not added twice, so repeated calls while it is open
        // are ignored.
        if (isAdded) {
            return
        }

        // Set before the commit, so a dismiss while the sheet is open goes through on either path
        // below.
        allowStateLossDismiss = true
        try {
            super.show(manager, tag)
        } catch (e: Exception) {
            // Fall back to a commit that tolerates state loss
            val transaction = manager.beginTransaction()
            transaction.add(this, tag)
            transaction.commitAllowingStateLoss()
        }
    }

    @SensorsDataInstrumented
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without showInput there is no graph to edit, as after recreation, so the sheet closes.
        if (!this::textGraph.isInitialized) {
            dismissAllowingStateLoss()
            return
        }
        val softInputEditText = view.findViewById<EditText>(R.id.softinput_edittext)
        // The text is loaded before the watcher is attached, so prefilling does not echo back into
        // the graph or the listener.
        softInputEditText.setText(textGraph.getText())
        showKeyboard(softInputEditText)
        // The field's own saved state is not restored, so it always starts from the graph's text.
        softInputEditText.isSaveFromParentEnabled = false
        softInputEditText.filters = arrayOf<InputFilter>(LengthLimitFilter(context, maxLength))

        // Only afterTextChanged does any work; the other two callbacks are empty.
        softInputEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Each change writes the whole field text into the graph, then passes that same
                // graph to the listener.
                textGraph.setText(s.toString())
                textChangedListener?.onTextChanged(textGraph)
            }

        })

        view.findViewById<TextView>(R.id.wb_input_finish).setOnClickListener {
            // This goes through the overridden dismiss, so it only closes the sheet while
            // allowStateLossDismiss is true.
            dismiss();
            HookActionEvent.trackViewClick(it)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState)
    }

    @SensorsDataInstrumented
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        FragmentTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser)
    }

    @SensorsDataInstrumented
    override fun onResume() {
        super.onResume()
        FragmentTrackHelper.trackFragmentResume(this)
    }

    @SensorsDataInstrumented
    override fun onPause() {
        super.onPause()
        FragmentTrackHelper.trackFragmentPause(this)
    }

    @SensorsDataInstrumented
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        FragmentTrackHelper.trackOnHiddenChanged(this, hidden)
    }

    interface OnTextChangedListener {
        fun onTextChanged(textGraph: TextGraph)
    }

    interface OnInputDismissListener {
        fun onInputDismissed(textGraph: TextGraph, isNewText: Boolean)
    }
}
