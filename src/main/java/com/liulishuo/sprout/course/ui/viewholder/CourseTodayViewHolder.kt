/*
 * Binds the today-course card in a list. It shows or hides the main and secondary course lists and
 * the class hall, history, game activity and re-buy entries, and sends their taps to the
 * ITodayCourse view model through the top-level click functions. Each bind reuses the two list
 * adapters made on first show and plays a badge animation when a refresh has finished. It also
 * decides one-time tips from flags kept in shared preferences. Tips go through showTipByType,
 * which queues audio or popup actions in MainDialogManager for the course tab; each queued action
 * must call onDialogDismiss so the queue can move on.
 */
package com.liulishuo.sprout.course.ui.viewholder

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.TextView

import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.liulishuo.sprout.R
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.adapter.ItemModel
import com.liulishuo.sprout.adapter.ItemViewHolder
import com.liulishuo.sprout.databinding.FragmentTodayCourseBinding
import com.liulishuo.sprout.homepage.home.model.MainTab
import com.liulishuo.sprout.homepage.home.today_course.CloudHallState
import com.liulishuo.sprout.homepage.home.today_course.MainAdapter
import com.liulishuo.sprout.homepage.home.today_course.SecondaryAdapter
import com.liulishuo.sprout.homepage.home.today_course.TodayCourseData
import com.liulishuo.sprout.homepage.home.today_course.toMainList
import com.liulishuo.sprout.homepage.home.today_course.toSecList
import com.liulishuo.sprout.homepage.home.utils.ImageHelper
import com.liulishuo.sprout.prioritydialog.DialogType
import com.liulishuo.sprout.prioritydialog.MainDialogManager
import com.liulishuo.sprout.utils.SproutAppConfig
import com.liulishuo.sprout.utils.sharedPreferences
import com.liulishuo.sprout.view.PopupViewEx

/**
 * Inflates the card layout with attachToRoot false, so the parent is used only for layout params
 * and the RecyclerView attaches the view itself.
 */
class CourseTodayViewHolder(context: Context, parent: ViewGroup) :
    ItemViewHolder<ITodayCourse, ItemModel.CourseTodayModel>(
        LayoutInflater.from(context).inflate(
            R.layout.fragment_today_course, parent, false
        )
    ) {
    /**
     * Kept from the latest bind so that queued tip actions, which may run later, can reach the
     * view model; it is null before the first bind, and those calls are then skipped.
     */
    private var todayCourse: ITodayCourse? = null
    /**
     * Bound once in init and never replaced; all view work below goes through binding?., so
     * nothing is drawn if it is null.
     */
    private var binding: FragmentTodayCourseBinding? = null
    /**
     * Both adapters are created the first time their list is shown and reused on every later bind
     * of this holder.
     */
    private var mainAdapter: MainAdapter? = null
    private var secondaryAdapter: SecondaryAdapter? = null
    /**
     * Type of the last tip passed to showTipByType; a call with the same type is ignored. It is
     * never reset, so it only suppresses repeats that come one after another.
     */
    private var lastTipType: Int? = null

    /**
     * Codes used only inside this holder to choose a branch in showTipByType.
     */
    private val centerTipType = 1
    private val historyTipType = 2
    private val punchTipType = 3
    private val finishTipType = 4

    init {
        binding = DataBindingUtil.bind(itemView)
    }

    /**
     * Runs on every (re)bind; model.uiData drives all visibility, and viewModel is stored first so
     * the tips triggered further down can use it.
     */
    override fun bind(context: Context, viewModel: ITodayCourse, model: ItemModel.CourseTodayModel) {
        todayCourse = viewModel

        binding?.apply {
            model.uiData.run {
                learnMoreBtn.isVisible = showLearnMore
                // The listener captures this bind's model and viewModel; a rebind replaces it, so
                // taps always use the newest data.
                learnMoreBtn.setOnClickListener { learnMoreClickListener(this@apply,this@CourseTodayViewHolder,model,viewModel,context) }
                // Falls back to an empty label when the config has no SKU name.
                tvPhonicsName.text = SproutAppConfig.SettingConfig.getSkuName()?.phonics ?: ""
                tvAixName.text = SproutAppConfig.SettingConfig.getSkuName()?.aix ?: ""
                llMainContainer.isGone = !showMain

                // The separator shows only when both lists are visible; for example, with showMain
                // true and showSecondary false it is gone.
                viewSeparateLine.isGone = !(showMain && model.uiData.showSecondary)
                llSecondaryContainer.isGone = !showSecondary

                // Both lists are built even when hidden, because reportTodayCourses receives both.
                val mainList = toMainList(todayCourseModel, packageData, courseTextData)
                val secondaryList = toSecList(todayCourseModel, packageData, courseTextData)

                if (showMain) {
                    // On first show, this sets the layout manager and adapter once; later binds
                    // only swap data and refresh. When showMain is false, the adapter keeps its
                    // old data behind the hidden container.
                    if (mainAdapter == null) {
                        mainCourseList.layoutManager = LinearLayoutManager(context)
                        mainCourseList.setHasFixedSize(true)
                        mainAdapter = MainAdapter().apply {
                            setContext(context)
                            data = mainList
                        }
                        mainCourseList.adapter = mainAdapter
                    } else {
                        mainAdapter?.data = mainList
                        mainAdapter?.notifyDataSetChanged()
                    }
                }

                if (showSecondary) {
                    if (secondaryAdapter == null) {
                        secondaryCourseList.layoutManager = LinearLayoutManager(context)
                        secondaryCourseList.setHasFixedSize(true)
                        secondaryAdapter = SecondaryAdapter().apply {
                            setContext(context)
                            data = secondaryList
                        }
                        secondaryCourseList.adapter = secondaryAdapter
                    } else {
                        secondaryAdapter?.data = secondaryList
                        secondaryAdapter?.notifyDataSetChanged()
                    }
                }

                //刷新完成动画
                if (showRefreshFinish) {
                    // Hides the learn-more button and pops the finish badge; the badge hides
                    // itself when its animation ends.
                    learnMoreBtn.isGone = true
                    animateBadge(learnMoreFinishBtn)
                }

                // First-time tips are checked before punch tips, so their queued actions enter
                // MainDialogManager in that order.
                showFirstTimeTips(this@run, cloudHallState)
                showPunchTips(this@run)


                gameEntry.isVisible = showGameEntry
                gameEntry.setOnClickListener {
                   gameEntryClickListener(this@apply,this@CourseTodayViewHolder,model,viewModel,context)
                }

                llGameActivity.isVisible = showGameActivityEvent
                // The icon and text are set even when the block is hidden.
                ImageHelper.loadImageUrl(ivGameActivityIcon, gameActivityEventImg)
                tvGameActivityName.text = gameActivityEventContent

                historyEntry.isVisible = showHistoryEntry
                historyEntry.setOnClickListener {
                    historyEntryClickListener(this@apply,this@CourseTodayViewHolder,model,viewModel,context)
                }

                reBuyBlock.isVisible = showReBuyEntry
                reBuyBlock.setOnClickListener { reBuyClickListener(this@apply,this@CourseTodayViewHolder,model,viewModel,context) }
                tvReBuyText.text = reBuyText

                // Reports whichever lists were built in this bind, whether or not they are shown.
                reportTodayCourses(this@run, mainList, secondaryList)
            }
        }
    }

    /**
     * Runs two animators at once. The first scales the badge 0 → 1.1 → 1 over 300 ms. After 1800
     * ms the second runs its value from 1 to 0 over 250 ms: scrollY goes from -30 to 0 (content
     * drawn 30 px lower, then sliding back up) while alpha fades from 1 to 0. At value 0.5,
     * scrollY is -15 and alpha is 0.5.
     */
    private fun animateBadge(view: TextView) {
        view.isVisible = true
        // Resets alpha because a previous run left it at 0.
        view.alpha = 1F
        ValueAnimator.ofFloat(0F, 1.1F, 1F).apply {
            interpolator = LinearInterpolator()
            addUpdateListener { animation ->
                view.run {
                    scaleX = animation.animatedValue as Float
                    scaleY = animation.animatedValue as Float
                }
            }
            duration = 300
        }.start()
        ValueAnimator.ofFloat(1F, 0F).apply {
            interpolator = LinearInterpolator()
            addUpdateListener { animation ->
                view.run {
                    scrollY = (-(animation.animatedValue as Float) * 30).toInt()
                    alpha = animation.animatedValue as Float
                }
            }
            duration = 250
            startDelay = 1800
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    // Invisible rather than gone, so the badge keeps its layout space.
                    view.isInvisible = true
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
            })
        }.start()
    }

    /**
     * At most one tip is shown per call, and the center tip wins over the history tip. Each flag
     * is set only when its own tip fires, so the history tip can still appear on a later bind.
     */
    private fun showFirstTimeTips(data: TodayCourseData, state: CloudHallState) {
        val sp = SproutApplication.instance.sharedPreferences()
        val haveShowCenter = sp.getBoolean("haveShowCenter", false)
        val haveShowHistory = sp.getBoolean("haveShowHistory", false)

        // setHallShown is called when the game entry is shown while the cloud hall is not.
        if (data.showGameEntry && !state.show) {
            todayCourse?.setHallShown()
        }

        when {
            data.showGameEntry && !haveShowCenter -> {
                // The flag is written before showTipByType runs. If that call bails out because
                // the context is not a FragmentActivity, the tip is lost for good.
                sp.edit().putBoolean("haveShowCenter", true).apply()
                showTipByType(centerTipType)
            }
            data.showHistoryEntry && !haveShowHistory -> {
                sp.edit().putBoolean("haveShowHistory", true).apply()
                showTipByType(historyTipType)
            }
        }
    }

    /**
     * Each stored flag holds the value seen on the previous bind, so a tip fires only when its
     * condition changes from false to true. For example, binds with showPunchIn false, true, true,
     * false, true play the punch tip on the second and fifth bind.
     */
    private fun showPunchTips(data: TodayCourseData) {
        val sp = SproutApplication.instance.sharedPreferences()
        val canPunch = sp.getBoolean("canPunch", false)
        val haveFinishTask = sp.getBoolean("haveFinishTask", false)

        if (data.showPunchIn && !canPunch) {
            sp.edit().putBoolean("canPunch", true).apply()
            showTipByType(punchTipType)
        }
        // Stores the current value after the check, so a later false lets the tip fire again when
        // it turns true.
        sp.edit().putBoolean("canPunch", data.showPunchIn).apply()

        if (data.finishTodayTask && !haveFinishTask) {
            sp.edit().putBoolean("haveFinishTask", true).apply()
            showTipByType(finishTipType)
        }
        sp.edit().putBoolean("haveFinishTask", data.finishTodayTask).apply()
    }

    /**
     * Returns null when the item's context is not a FragmentActivity, and lastTipType is then left
     * unchanged; otherwise it returns Unit, whether or not a tip was shown.
     */
    private fun showTipByType(type: Int?): Unit? {
        val activity = itemView.context as? FragmentActivity ?: return null
        if (lastTipType != type) {
            lastTipType = type
            when (type) {
                centerTipType -> {
                    MainDialogManager.showInQueue(MainTab.COURSE_TAB, DialogType.AudioEffect,
                        centerTipAction(activity, this@CourseTodayViewHolder, type)
                    )
                }
                // The history tip is a popup shown directly, not queued in MainDialogManager.
                historyTipType -> binding?.run {
                    val view =  LayoutInflater.from(activity)
                        .inflate(R.layout.layout_main_tip, null)
                    view.findViewById<TextView>(R.id.content_text).text = "学过的课程去这里了哦～"
                    // Measuring with UNSPECIFIED gives measuredWidth and measuredHeight before the
                    // popup is shown, so the offsets can use them.
                    view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                    val popupView = PopupViewEx.Builder()
                        .setView(view)
                        .setOutsideTouchable(true)
                        .setFocusable(false)
                        .setClippingEnabled(false)
                        .build(activity)
                    // x centers the tip on the entry, and y moves it up by the entry's height plus
                    // the tip's height. With an entry of 100×40 and a tip of 160×50, x = 50 − 80 =
                    // −30 and y = −90.
                    val y = -historyEntry.height - view.measuredHeight
                    val x =
                        historyEntry.width / 2 - view.measuredWidth / 2
                    popupView.showAtOffset(historyEntry, x, y)
                    // Closes the popup after 3 s; the dialog queue is not involved here.
                    Handler().postDelayed({
                        popupView.dismiss()
                    }, 3000)
                }
                punchTipType -> {
                    // The queued action plays the audio and, 2 s later, calls onDialogDismiss so
                    // the next queued dialog can run; without that call the queue would stay
                    // blocked.
                    MainDialogManager.showInQueue(MainTab.COURSE_TAB, DialogType.AudioEffect) { manager, _ ->
                        todayCourse?.playAssetAudio("leo_prompt_chayibu_zh.mp3")
                        manager.handler.postDelayed({
                            manager.onDialogDismiss()
                        }, 2000L)
                    }
                }
                // Same pattern as the punch tip, but the queue is released after 4 s.
                finishTipType -> {
                    MainDialogManager.showInQueue(MainTab.COURSE_TAB, DialogType.AudioEffect) { manager, _ ->
                        todayCourse?.playAssetAudio("leo_prompt_jinrikechen_zh.mp3")
                        manager.handler.postDelayed({
                            manager.onDialogDismiss()
                        }, 4000L)
                    }
                }
            }
        }
        return Unit
    }

    /**
     * The first time the class hall entry shows: the entry pulses and a tip above it says it is
     * unlocked. The tip closes itself after 3 s and then lets the queue show its next dialog.
     */
    private fun centerTipAction(
        activity: FragmentActivity,
        holder: CourseTodayViewHolder,
        type: Int?
    ): (MainDialogManager, Activity) -> Unit = { manager, _ ->
        holder.binding?.run {
            // The pulse and the light sweep start together with the popup; the sweep hides itself
            // after about 1.2 s.
            holder.startGameEntryAnimation()
            val view = LayoutInflater.from(activity).inflate(R.layout.layout_main_tip, null)
            view.findViewById<TextView>(R.id.content_text).text = "恭喜解锁课程大厅～"
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            val popupView = PopupViewEx.Builder()
                .setView(view)
                .setOutsideTouchable(true)
                .setFocusable(false)
                .setClippingEnabled(false)
                .build(activity)
            popupView.showAtOffset(
                gameEntry,
                gameEntry.width / 2 - view.measuredWidth / 2,
                -gameEntry.height - view.measuredHeight
            )
            // The same delayed task closes the popup and releases the queue. When binding is null,
            // the elvis branch releases the queue at once instead, so it never waits forever.
            manager.handler.postDelayed({
                popupView.dismiss()
                manager.onDialogDismiss()
            }, 3000L)
        } ?: manager.onDialogDismiss()
    }

    /**
     * Scales the entry around its center and sweeps the light view across it. The result is the
     * binding, or null when there is none, and no caller uses it.
     */
    private fun startGameEntryAnimation(): FragmentTodayCourseBinding? = binding?.apply {
        gameEntry.pivotX = gameEntry.width / 2f
        gameEntry.pivotY = gameEntry.height / 2f
        // With the linear interpolator, the five values split the 1000 ms into four equal 250 ms
        // steps: a larger bounce to 1.08, then a smaller one to 1.03.
        val scaleProperty = listOf(1F, 1.08F, 1F, 1.03F, 1F)
        ValueAnimator.ofFloat(*scaleProperty.toFloatArray()).apply {
            interpolator = LinearInterpolator()
            addUpdateListener { animation ->
                val value = animation.animatedValue as Float
                gameEntry?.run {
                    scaleX = value
                    scaleY = value
                }
            }
            duration = 1000
        }.start()
        // The light is made visible before its sweep starts. It moves from translationX 0 to the
        // entry's width, starting 200 ms after the pulse and lasting 1000 ms.
        gameEntryAnimLight.isVisible = true
        val flowAnimator =
            ObjectAnimator.ofFloat(gameEntryAnimLight, "translationX", 0f, gameEntry.width.toFloat()).apply {
                startDelay = 200
                duration = 1000
                addListener(object: Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        // Gone after the sweep, so the light takes no space until the next
                        // animation.
                        gameEntryAnimLight?.isGone = true
                    }
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationStart(animation: Animator) {}
                })
            }
        flowAnimator.start()
    }
}

/**
 * The card's taps go to the course view model through [ITodayCourse]: learn more reloads today's
 * course, the class hall opens the game, the learned entry opens the history, and re-buy opens the
 * card's presale page for the package level.
 */
private fun learnMoreClickListener(
    binding: FragmentTodayCourseBinding,
    holder: CourseTodayViewHolder,
    model: ItemModel.CourseTodayModel,
    viewModel: ITodayCourse,
    context: Context
) {
    // Only the view model is used; it decides what reloading today's course means.
    viewModel.onLearnMoreClick()
}

private fun gameEntryClickListener(
    binding: FragmentTodayCourseBinding,
    holder: CourseTodayViewHolder,
    model: ItemModel.CourseTodayModel,
    viewModel: ITodayCourse,
    context: Context
) {
    // Forwards the class hall tap to the view model.
    viewModel.onGameEntryClick()
}

private fun historyEntryClickListener(
    binding: FragmentTodayCourseBinding,
    holder: CourseTodayViewHolder,
    model: ItemModel.CourseTodayModel,
    viewModel: ITodayCourse,
    context: Context
) {
    // Forwards the learned-entry tap to the view model.
    viewModel.onHistoryEntryClick()
}

private fun reBuyClickListener(
    binding: FragmentTodayCourseBinding,
    holder: CourseTodayViewHolder,
    model: ItemModel.CourseTodayModel,
    viewModel: ITodayCourse,
    context: Context
) {
    // Reads tagUrl and packageLevel from the model captured at bind time, so a tap uses the values
    // of the latest bind.
    viewModel.onReBuyClick(model.uiData.tagUrl, model.uiData.packageLevel)
}
