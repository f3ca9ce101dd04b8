/*
 * Landing screen shown after registration. It asks RegisterGuideViewModel for a recommended level
 * and reacts to three LiveData streams. The level stream sets selectedLevel and lights one of
 * seven slots on a track. The state stream switches between loading, error and success, and on
 * success places the popup and arrow over the selected slot. The dmp stream fills the banner and
 * skip button. The success layout reads selectedLevel, so it only happens if the level stream has
 * already delivered. Back is swallowed, so the screen is left through the banner or the skip
 * button.
 */
package com.liulishuo.sprout.submitChildInfo.registerGuide

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.liulishuo.lingoplayer.LingoAudioPlayer
import com.liulishuo.lingoplayer.utils.UriUtil
import com.liulishuo.sprout.R
import com.liulishuo.sprout.base.BaseActivity
import com.liulishuo.sprout.homepage.MainActivity
import com.liulishuo.sprout.homepage.home.utils.ImageHelper
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.submitChildInfo.registerGuide.viewModel.Level
import com.liulishuo.sprout.submitChildInfo.registerGuide.viewModel.RegisterGuideViewModel
import com.liulishuo.sprout.utils.DensityUtil
import com.liulishuo.sprout.utils.setMargins

/**
 * 注册成功后的落地页
 */
class RegisterGuideActivity : BaseActivity() {

    /**
     * Assigned in initData; the click listeners and the success branch read it later through its
     * LiveData values.
     */
    private lateinit var viewModel: RegisterGuideViewModel

    /**
     * Written only by the levelLiveData observer and null until it fires. While null, the success
     * branch skips all popup layout and click events track an empty level.
     */
    private var selectedLevel: AixLevel? = null

    /**
     * Set in the success branch from the guide data; only its levelDesc is read.
     */
    private var matchedLevel: Level? = null

    // 用来标记用户选中的问题选项，选择的落点和对应的文案是一样的，这里用一个来回溯Id
    enum class AixLevel(var value: String, val position: Int) {
        /**
         * value is the id matched against Level.levelId, and position is the zero-based slot
         * (0..6) on the seven-dot track. LevelJS shares slot 2 with Level3, so both light slot
         * three and place the popup identically.
         */
        Level1("100", 0), Level2("200", 1), Level3("300", 2), LevelJS("101", 2), Level4("400", 3), Level5("500", 4), Level6(
            "600", 5
        ),
        Level7("700", 6)
    }

    companion object {
        /**
         * Launches with a bare intent and no extras; everything shown comes from the ViewModel.
         */
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, RegisterGuideActivity::class.java))
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_register_guide
    }

    override fun initData() {
        super.initData()
        // Page-view event tagged with version "study", sent once per initData call.
        trackPageWithMap("activity", "reg_guide_page", mapOf("version" to "study"))
        viewModel = ViewModelProviders.of(this).get(RegisterGuideViewModel::class.java)
        // Starts the request; its results arrive through the observers registered below, which
        // still receive the latest value when they attach.
        viewModel.getRecommendLevel()
        viewModel.dmpDataLiveData.observe(
            this,
            Observer
            {
                // A response without data is ignored. The banner is hidden when the image URL is
                // null or empty, but loadImageUrl is still called with that URL.
                it?.data?.let { registerGuideData ->
                    findViewById<TextView>(R.id.tv_sub_button).text = registerGuideData.subButton
                    findViewById<ImageView>(R.id.iv_register_banner).visibility =
                        if (registerGuideData.recommendImageUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
                    ImageHelper.loadImageUrl(findViewById(R.id.iv_register_banner), registerGuideData.recommendImageUrl)
                    // Exposure event using the same position string as the banner click event in
                    // initView, with the response's identifiers and target URL.
                    SensorsEventHelper.createSensorsDevaEvent("DivaEntrancePageView")
                        .setPosition("10125")
                        .setIdentifiers(it.identifiers)
                        .setUri(registerGuideData.mainButtonTargetUrl)
                        .track()
                }

            }
        )

        viewModel.stateLiveData
            .observe(this, Observer {
                when (it) {
                    RegisterGuideViewModel.RegisterGuideState.Loading -> setLoading(true)
                    RegisterGuideViewModel.RegisterGuideState.Failed -> {
                        setLoading(false)
                        // The failure path does not touch ll_success; the refresh button hides
                        // both panels before retrying.
                        findViewById<View>(R.id.layout_net_error).visibility = View.VISIBLE
                    }
                    RegisterGuideViewModel.RegisterGuideState.Success -> {
                        setLoading(false)
                        findViewById<LinearLayout>(R.id.ll_success).visibility = View.VISIBLE
                        findViewById<View>(R.id.layout_net_error).visibility = View.GONE
                        // The property is copied into a local val so it can be smart-cast to
                        // non-null.
                        val level = selectedLevel
                        if (level != null) {
                            val position = level.position
                            trackEventWithMap("success_to_get_level", mapOf("level" to level.value))
                            if (level != AixLevel.LevelJS) {
                                context.getString(R.string.string_register_recommend_level_text, position + 1)
                            }

                            val screenWidth = DensityUtil.getScreenWidth(this)
                            val dp45 = DensityUtil.dip2px(this, 45f)
                            // The track holds seven 45dp dots between two 20dp edges, and the
                            // leftover width is split into six gaps. Example at density 3 on a
                            // 1080px screen: dp45 = 135 and the two edges are 120, so (1080 - 945
                            // - 120) / 6 = 15 / 6 = 2 after integer division.
                            val dotMargin = (screenWidth - dp45 * 7 - 2 * DensityUtil.dip2px(this, 20f)) / 6
                            // The value is the dot's centre minus 5dp. Example with position 2 and
                            // the numbers above: 2*2 + 135*2.5 - 15 = 326.5, which becomes 326 px
                            // when converted.
                            val arrowLeftMargin = dotMargin * position + dp45 * (position + 0.5f) - DensityUtil.dip2px(this, 5f)

                            findViewById<ImageView>(R.id.iv_register_popup_arrow).setMargins(arrowLeftMargin.toInt(), 0, 0, 0)
                            val popupTopMargin = DensityUtil.dip2px(this, 25f)
                            // Slots 3 to 6 anchor the popup to the end, with a right margin
                            // spanning the slots to its right. For position 5 that is 135 + 2 =
                            // 137 px. Slots 0 to 2 instead use a left margin spanning the slots
                            // before it, so position 1 also gives 137 px.
                            if (position >= 3) {
                                // The existing params are copied into LinearLayout params so
                                // gravity can be set; the margins are applied after the new params
                                // are assigned.
                                val layoutParams =
                                    LinearLayout.LayoutParams(findViewById<LinearLayout>(R.id.ll_register_popup).layoutParams)
                                layoutParams.gravity = Gravity.END
                                findViewById<LinearLayout>(R.id.ll_register_popup).layoutParams = layoutParams
                                findViewById<LinearLayout>(R.id.ll_register_popup).setMargins(
                                    0,
                                    popupTopMargin,
                                    dp45 * (6 - position) + dotMargin * (6 - position),
                                    0
                                )
                            } else {
                                findViewById<LinearLayout>(R.id.ll_register_popup).setMargins(
                                    dp45 * position + dotMargin * position,
                                    popupTopMargin,
                                    0,
                                    0
                                )
                            }
                            // The emptiness check guards findLevelById, which indexes levels[0]
                            // when no id matches.
                            viewModel.guideDataLiveData.value?.let { guideData ->
                                if (guideData.levels.isNotEmpty()) {
                                    matchedLevel = findLevelById(guideData.levels, level.value)
                                    findViewById<TextView>(R.id.tv_level_recommend_desc).text =
                                        matchedLevel?.levelDesc.orEmpty()
                                }
                            }
                            // The title is left untouched if the dmp response has not arrived yet.
                            viewModel.dmpDataLiveData.value?.let { response ->
                                response.data?.let { registerGuideData ->
                                    findViewById<TextView>(R.id.tv_register_recommend_level).text =
                                        registerGuideData.recommendTitle
                                }

                            }

                        }
                    }
                    else -> {
                    }
                }
            })

        // Maps the level id to an AixLevel, reveals that slot's dot and line, and enables its
        // label. Slots lit by earlier emissions are not hidden again.
        viewModel.levelLiveData.observe(this, Observer {
            it?.let { currentLevel ->
                when (currentLevel.levelId) {
                    AixLevel.Level1.value -> {
                        selectedLevel = AixLevel.Level1
                        findViewById<ImageView>(R.id.tv_dot_one).visibility = View.VISIBLE
                        findViewById<FrameLayout>(R.id.tv_line_one).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_level_one).isEnabled = true
                    }
                    AixLevel.Level2.value -> {
                        selectedLevel = AixLevel.Level2
                        findViewById<ImageView>(R.id.tv_dot_two).visibility = View.VISIBLE
                        findViewById<FrameLayout>(R.id.tv_line_two).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_level_two).isEnabled = true
                    }
                    AixLevel.Level3.value -> {
                        selectedLevel = AixLevel.Level3
                        findViewById<ImageView>(R.id.tv_dot_three).visibility = View.VISIBLE
                        findViewById<FrameLayout>(R.id.tv_line_three).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_level_three).isEnabled = true
                    }
                    // Same views as Level3, since LevelJS shares slot three.
                    AixLevel.LevelJS.value -> {
                        selectedLevel = AixLevel.LevelJS
                        findViewById<ImageView>(R.id.tv_dot_three).visibility = View.VISIBLE
                        findViewById<FrameLayout>(R.id.tv_line_three).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_level_three).isEnabled = true
                    }
                    AixLevel.Level4.value -> {
                        selectedLevel = AixLevel.Level4
                        findViewById<ImageView>(R.id.tv_dot_four).visibility = View.VISIBLE
                        findViewById<FrameLayout>(R.id.tv_line_four).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_level_four).isEnabled = true
                    }
                    AixLevel.Level5.value -> {
                        selectedLevel = AixLevel.Level5
                        findViewById<ImageView>(R.id.tv_dot_five).visibility = View.VISIBLE
                        findViewById<FrameLayout>(R.id.tv_line_five).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_level_five).isEnabled = true
                    }
                    AixLevel.Level6.value -> {
                        selectedLevel = AixLevel.Level6
                        findViewById<ImageView>(R.id.tv_dot_six).visibility = View.VISIBLE
                        findViewById<FrameLayout>(R.id.tv_line_six).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_level_six).isEnabled = true
                    }
                    AixLevel.Level7.value -> {
                        selectedLevel = AixLevel.Level7
                        findViewById<ImageView>(R.id.tv_dot_seven).visibility = View.VISIBLE
                        findViewById<FrameLayout>(R.id.tv_line_seven).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_level_seven).isEnabled = true
                    }
                    else -> {
                        // Any unknown or unmatched id is treated as Level7 and lights the last
                        // slot.
                        selectedLevel = AixLevel.Level7
                        findViewById<ImageView>(R.id.tv_dot_seven).visibility = View.VISIBLE
                        findViewById<FrameLayout>(R.id.tv_line_seven).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_level_seven).isEnabled = true
                    }
                }
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // A new player is created on every onStart, so the prompt plays again each time the screen
        // returns to the foreground. Its lifetime is bound to this activity's lifecycle.
        LingoAudioPlayer(this).apply {
            setPlayWhenReady(true)
            bindLifecycle(lifecycle)
            play(UriUtil.toUri("leo_prompt_dengjitiyanke_zh.mp3"))
        }
    }

    override fun initView() {
        super.initView()
        findViewById<ImageView>(R.id.iv_register_banner).setOnClickListener {
            // The click is tracked even when no dmp data exists; navigation below only happens if
            // data is present.
            trackEventWithMap("click_claim_course", mapOf("level" to (selectedLevel?.value ?: "")))
            // 跳转的逻辑
            SensorsEventHelper.createSensorsDevaEvent("DivaEntranceClick")
                .setPosition("10125")
                .setIdentifiers(viewModel.dmpDataLiveData.value?.identifiers)
                .setUri(viewModel.dmpDataLiveData.value?.data?.mainButtonTargetUrl)
                .track()
            // Without dmp data the tap only sends tracking events and stays on this screen.
            viewModel.dmpDataLiveData.value?.data?.let {
                MainActivity.start(this@RegisterGuideActivity, jump = true, url = it.mainButtonTargetUrl)
            }
        }
        findViewById<TextView>(R.id.tv_sub_button).setOnClickListener {
            trackEventWithMap("click_skip", mapOf("level" to (selectedLevel?.value ?: "")))
            // Skip goes to MainActivity without a target URL, unlike the banner path.
            MainActivity.start(this@RegisterGuideActivity, jump = true)
        }
        findViewById<TextView>(R.id.tv_refresh).setOnClickListener {
            trackEvent("click_refresh")
            // Both panels are hidden so only the loading state shows until the state observer
            // reports again.
            findViewById<View>(R.id.layout_net_error).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_success).visibility = View.GONE
            viewModel.getRecommendLevel()
        }
    }

    /**
     * Linear scan where the first matching id wins. With no match it returns the first level, and
     * it throws on an empty list, so callers must check isNotEmpty first.
     */
    private fun findLevelById(levels: List<Level>, levelId: String): Level {
        for (level in levels) {
            if (level.levelId == levelId) {
                return level
            }
        }
        return levels[0]
    }

    /**
     * Back does nothing because super is not called; the banner and skip button are the in-app
     * exits.
     */
    override fun onBackPressed() {}
}
