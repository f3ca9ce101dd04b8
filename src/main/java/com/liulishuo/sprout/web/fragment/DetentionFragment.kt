/*
 * Shows a centered dialog asking the user to stay or leave, with text from app config or a default
 * string. One shared instance is created lazily by getInstance and cleared in onDestroy; callers
 * attach a listener with withDialogInterface before calling show. Each button reports a tracking
 * click, then notifies the listener and dismisses, and creating the view reports a page-view
 * event.
 */
package com.liulishuo.sprout.web.fragment

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.liulishuo.sprout.R
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.utils.SproutAppConfig

class DetentionFragment : DialogFragment() {
  /**
   * Nullable; every callback is skipped while no listener has been set.
   */
  private var dialogInterface: stayOrLeaveInterface? = null

  companion object {
    private var instance: DetentionFragment? = null
    private fun setInstance(fragment: DetentionFragment) {
      instance = fragment
    }

    private fun getOrCreateInstance(): DetentionFragment? {
      if (instance == null) {
        setInstance(DetentionFragment())
      }
      return instance
    }

    /**
     * Returns the same fragment on every call until it is destroyed, so a listener set by an
     * earlier withDialogInterface stays until it is replaced.
     */
    fun getInstance() = getOrCreateInstance()!!
  }

  override fun onStart() {
    super.onStart()
    dialog?.run {
      val window = window!!
      val params = window.attributes
      params.gravity = Gravity.CENTER
      params.width = WindowManager.LayoutParams.MATCH_PARENT
      window.attributes = params
      val color = resources.getColor(R.color.black_30)
      window.setBackgroundDrawable(
        ColorDrawable(color)
      )
      // A tap outside the window does not close the dialog, so the user has to pick one of the two
      // buttons.
      setCanceledOnTouchOutside(false)
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // Clears the shared slot only if it still points to this fragment, so destroying an older
    // instance never drops a newer one.
    if (instance === this) {
      instance = null
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    dialog?.requestWindowFeature(DialogFragment.STYLE_NO_TITLE)

    val view = inflater.inflate(R.layout.dialog_detention_fragment, container, false)
      .apply { fadeIn(this) }

    return view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val detentionDialogStatement = SproutAppConfig.getQuitPayText()
    requireView().findViewById<TextView>(R.id.textView25)
      .apply {
        // Falls back to the bundled hint when the configured text is null or empty.
        text = if (detentionDialogStatement.isNullOrEmpty()) getString(R.string.detention_dialog_hint) else detentionDialogStatement

      }
    requireView().findViewById<TextView>(R.id.iv_stay)
      .apply {
        setOnClickListener {
          reportClick("click_thinkAgain")
          dialogInterface?.onStay()
          dismiss()
        }
      }
    requireView().findViewById<TextView>(R.id.iv_leave)
      .apply {
        setOnClickListener {
          reportClick("click_leave")
          // Leave dismisses first and then notifies, the reverse of stay, which notifies before
          // dismissing.
          dismiss()
          dialogInterface?.onLeave()
        }
      }
    SensorsEventHelper
      .createSensorEvent("LeaveWindowPayPageView")
      .addString("application", "sprout")
      .addString("page_name", "7003")
      .track()
  }

  private fun reportClick(position: String) {
    SensorsEventHelper.createSensorEvent(
      "LeaveWindowPayPageClick"
    ).addString("application", "sprout")
      .addString("page_name", "7003")
      .addString("position", position)
      .track()
  }

  override fun show(manager: FragmentManager, tag: String?) {
    super.show(manager, tag)
    // super.show commits a fragment transaction without running it at once, so onShown2 can fire
    // before the view exists.
    dialogInterface?.onShown2()
  }

  fun withDialogInterface(dialogInterface: stayOrLeaveInterface): DetentionFragment {
    this.dialogInterface = dialogInterface
    return this
  }

  private fun fadeIn(view: View) {
    view.startAnimation(AlphaAnimation(0f, 1f).apply { duration = 500 })
  }

  interface stayOrLeaveInterface {
    fun onStay()
    fun onLeave()
    fun onShown2()
  }

}
