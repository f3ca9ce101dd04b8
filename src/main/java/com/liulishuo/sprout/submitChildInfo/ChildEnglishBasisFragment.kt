/*
 * Asks how much English the child has studied, offers four options and reports the choice to the
 * host as a hasBasis flag plus a foundation level. onCreate binds the host as
 * ChildEnglishBasisHandler and plays the prompt audio through the SubmitChildInfoActivity player,
 * so the host must be both types. onViewCreated collects the four option views into itemList,
 * wires them to onClick, and calls restoreSelection, which re-selects the level already stored on
 * the activity's children. Every selection goes through selectOption, which sets both fields,
 * highlights the chosen view and enables Next. Next passes the current fields to onBasisSelected.
 */
package com.liulishuo.sprout.submitChildInfo

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.liulishuo.lingoplayer.utils.UriUtil
import com.liulishuo.sprout.R
import com.liulishuo.sprout.base.BaseFragment
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import kotlinx.android.synthetic.main.fragment_child_english_basis.*

class ChildEnglishBasisFragment : BaseFragment(), View.OnClickListener {
    // Set in onCreate; the host activity must implement the handler or the cast throws.
    private lateinit var childBasisHandler: ChildEnglishBasisHandler
    //英文基础
    private var hasBasis: Int = 0

    // Foundation level 1 to 4, one per option; 0 means nothing has been picked, and both fields
    // are sent as they stand, so Next before any pick sends 0 and 0.
    private var foundation = 0
    // Holds the option views in level order so highlightOption can reset every option that was not
    // chosen; it is refilled on each onViewCreated.
    private lateinit var itemList: MutableList<View>

    interface ChildEnglishBasisHandler {
        fun onBasisSelected(hasBasis: Int, foundation: Int)
    }

    companion object {
        fun newInstance(): ChildEnglishBasisFragment {
            return ChildEnglishBasisFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        childBasisHandler = activity as ChildEnglishBasisHandler
        val activity = activity as SubmitChildInfoActivity
        val audioUrl = UriUtil.buildUri("leo_english_basis.mp3")
        activity.apply { player.play(audioUrl) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        trackPage("login", "en_background")
        SensorsEventHelper.createSensorEvent("UserGuideQuestionPageView")
            .addString("question_name", "basis")
            .track()
        return inflater.inflate(R.layout.fragment_child_english_basis, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order here matches foundation levels 1 to 4.
        itemList = mutableListOf<View>(rl_zero_basis, rl_have_basis1, rl_have_basis2, rl_have_basis3)

        tv_next.setOnClickListener {
            trackEvent("click_next")
            childBasisHandler.onBasisSelected(hasBasis, foundation)
        }

        rl_zero_basis.setOnClickListener(this)
        rl_have_basis1.setOnClickListener(this)
        rl_have_basis2.setOnClickListener(this)
        rl_have_basis3.setOnClickListener(this)
        tv_child_english_basis_sub.text = Html.fromHtml(getString(R.string.child_english_sub_title))
        // Must follow the itemList assignment, because the highlight inside selectOption iterates
        // that list.
        restoreSelection()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the views of the destroyed layout; the list is rebuilt in the next onViewCreated.
        itemList.clear()
    }

    private fun restoreSelection() {
        // Reads the level stored on the activity's children; 1 to 4 map to the option views in
        // itemList order, and 0 or any other value leaves everything unselected.
        val child = (activity as SubmitChildInfoActivity).children
        val type = child.foundation
        if (type == 0) {
            return
        }
        // Restoring goes through selectOption, so it also records the option's click event and the
        // UserGuideQuestionClick event, as a tap would.
        when(type) {
            1 -> {
                selectOption(R.id.rl_zero_basis)
            }
            2 -> {
                selectOption(R.id.rl_have_basis1)
            }
            3 -> {
                selectOption(R.id.rl_have_basis2)
            }
            4 -> {
                selectOption(R.id.rl_have_basis3)
            }
        }
    }

    override fun onClick(v: View?) {
        // A null view or an id outside the four options changes no selection.
        selectOption(v?.id)
    }

    // Mapping: rl_zero_basis gives hasBasis 0 and foundation 1, rl_have_basis1 gives 0 and 2,
    // rl_have_basis2 gives 1 and 3, and rl_have_basis3 gives 1 and 4, so hasBasis is 1 only for
    // the two higher levels.
    private fun selectOption(resId: Int?) {
        when (resId) {
            R.id.rl_have_basis3 -> {
                // If the view is absent the method returns before any tracking or state change,
                // which also skips the UserGuideQuestionClick event.
                rl_have_basis3 ?: return
                trackEvent("click_more_than_a_year")
                rl_have_basis3.highlightOption()
                hasBasis = 1
                foundation = 4
            }
            R.id.rl_have_basis2 -> {
                rl_have_basis2 ?: return
                trackEvent("click_more_than_six_months")
                rl_have_basis2.highlightOption()
                hasBasis = 1
                foundation = 3
            }
            R.id.rl_have_basis1 -> {
                rl_have_basis1 ?: return
                trackEvent("click_less_than_six_months")
                rl_have_basis1.highlightOption()
                hasBasis = 0
                foundation = 2
            }
            R.id.rl_zero_basis -> {
                rl_zero_basis ?: return
                trackEvent("click_not_learned")
                rl_zero_basis.highlightOption()
                hasBasis = 0
                foundation = 1
            }
        }

        // Sent on every call that gets past the when, including ids that matched no option.
        SensorsEventHelper.createSensorEvent("UserGuideQuestionClick")
            .addString("question_name", "basis")
            .track()
    }

    // The receiver is the chosen view: it gets the yellow rounded background and every other item
    // in itemList is reset to plain white, so at most one option stays highlighted.
    private fun View.highlightOption() {
        itemList.forEach {
            if (this == it) {
                background = this@ChildEnglishBasisFragment.resources.getDrawable(R.drawable.bg_corner_12dp_yellow)
            } else {
                it.background = ColorDrawable(Color.WHITE)
            }
        }

        // Any highlight, whether from a tap or a restore, enables Next.
        tv_next.isEnabled = true
    }
}
