/*
 * Loads the learned phonics history and shows it as a two-level expandable list. Each top-level
 * group is either a session or a milestone assessment, and each session's episodes are fetched
 * only when that group is expanded. request() flattens levels, milestones and sessions into the
 * group list, resets the per-group episode lists and sets the page type. toggleExpand() either
 * loads one session's episodes through requestChildData or collapses the group. The private
 * Adapter's sessionItems and episodeLists are read by the same group index, so both are rewritten
 * together on the main dispatcher before notifyDataSetChanged.
 */
package com.liulishuo.sprout.homepage.home.history_course

import androidx.lifecycle.LiveData
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.homepage.BaseViewModel
import com.liulishuo.sprout.homepage.CommonExpandListAdapter
import com.liulishuo.sprout.homepage.IViewController
import com.liulishuo.sprout.homepage.home.history_course.HistoryPhonicsMilestoneItemController.UIData as UIDataMilestone
import com.liulishuo.sprout.homepage.home.history_course.HistoryPhonicsSessionItemController.UIData
import com.liulishuo.sprout.homepage.home.model.LearnedPhonicsEpisode
import com.liulishuo.sprout.homepage.home.model.LearnedPhonicsSession
import com.liulishuo.sprout.homepage.home.model.Sessions
import com.liulishuo.sprout.utils.Either
import com.liulishuo.sprout.utils.Left
import com.liulishuo.sprout.utils.Right
import com.liulishuo.sprout.utils.SproutLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HistoryCoursePhonicsViewModel : BaseViewModel() {

    /**
     * Returns whichever lambda result applies, so a null nested list can default to an empty one
     * without breaking the flatMap chain.
     */
    private inline fun <T, R : Any> T?.ifNotNullElse(onNotNull: (T) -> R, onNull: () -> R): R =
        if (this == null) onNull() else onNotNull(this)

    /**
     * Groups come out in level order, then milestone order, with a milestone's sessions as Left
     * items followed by at most one Right item for its assessment. For example, level 2 with one
     * milestone holding sessions A and B plus an assessment yields Left "Level 2 - [A]", Left
     * "Level 2 - [B]" and Right "Level 2 - [milestone]". Null levels, milestones or sessions
     * contribute nothing.
     */
    private fun buildSessionItems(learnedPhonicsSession: LearnedPhonicsSession): List<Either<UIData, UIDataMilestone>> =
        learnedPhonicsSession.learnedLevels?.flatMap { level ->
            level.learnedMilestones
                .ifNotNullElse({ milestones ->
                    milestones.flatMap { milestone ->
                        (milestone.sessions
                            .ifNotNullElse({ sessions ->
                                sessions.map<Sessions, Either<UIData, UIDataMilestone>> { session ->
                                    Left(
                                        UIData(
                                            title = "Level ${level.level} - [${session.title}]",
                                            level = level.level,
                                            milestoneId = milestone.milestoneId,
                                            id = session.sessionId
                                        )
                                    )
                                }
                            }, { emptyList() })).toMutableList().apply {
                            // The null branch is a no-op, so a milestone without an assessment
                            // adds no milestone group.
                            milestone.milestoneAssessment.ifNotNullElse({ milestoneAssessment ->
                                add(
                                    Right(
                                        UIDataMilestone(
                                            title = "Level ${level.level} - [milestone]",
                                            level = level.level,
                                            milestoneId = milestoneAssessment.milestoneId
                                        )
                                    )
                                )
                            }, {})
                        }
                    }
                }, { emptyList() })
        } ?: emptyList()

    fun request() {
        // A failed load is logged and the page switches to the error state.
        requestWithLoading(onError = {
            SproutLog.e("HistoryCoursePhonicsViewModel", "requestParentData error", it)
            pageTypeLiveData.value = PageType.Error
        }) {
            val learnedPhonicsSession = Api.createService(LearnedHistroyApi::class.java)
                .getLearnedPhonicsSessions()

            // Adapter state and LiveData values are written only inside this main-dispatcher
            // block.
            withContext(Dispatchers.Main) {
                expandListAdapter.sessionItems = buildSessionItems(learnedPhonicsSession)
                // Creates one empty child list per group, which also drops episodes from any
                // earlier load. This keeps getChildrenCount and the indexed write in
                // requestChildData within range.
                expandListAdapter.episodeLists = MutableList(expandListAdapter.sessionItems.size) { emptyList() }

                // Only the levels list decides the empty state. Levels with no sessions still give
                // Normal with zero groups.
                if (learnedPhonicsSession.learnedLevels.isNullOrEmpty()) {
                    pageTypeLiveData.value = PageType.Empty
                } else {
                    pageTypeLiveData.value = PageType.Normal
                }
                expandListAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Fetches episodes for one session group. Failures are only logged, so the page type and the
     * expand flag stay as they were.
     */
    private fun requestChildData(groupPosition: Int, sessionUIData: UIData) {
        requestWithLoading(onError = {
            SproutLog.e(
                "HistoryCoursePhonicsViewModel",
                "requestChildData pageStatus",
                it
            )
        }) {
            val learnedPhonicsEpisodes = Api.createService(LearnedHistroyApi::class.java)
                .getLearnedPhonicsEpisodes(sessionUIData.id)

            withContext(Dispatchers.Main) {
                // The flag is set only after a successful fetch, so a failed load leaves the group
                // collapsed.
                sessionUIData.isExpand = true
                expandListAdapter.episodeLists[groupPosition] =
                    buildEpisodeItems(learnedPhonicsEpisodes, sessionUIData)
                expandListAdapter.notifyDataSetChanged()
                // Returns the page to Normal after the child load, whatever the page type was
                // before.
                pageTypeLiveData.value = PageType.Normal
            }
        }
    }

    /**
     * Each episode item carries its session's milestone id, level and session id. A null episode
     * list gives an empty list.
     */
    private fun buildEpisodeItems(
        learnedPhonicsEpisodes: LearnedPhonicsEpisode,
        sessionUIData: UIData
    ): List<HistoryPhonicsEpisodeItemController.UIData> = learnedPhonicsEpisodes.learnedEpisodes?.map {
        HistoryPhonicsEpisodeItemController.UIData(
            title = when(it.episodeType) {
                1 -> "Letter"
                2 -> "WORD"
                3 -> "STORY"
                4 -> "GAME"
                5 -> "SHOW"
                else -> ""
            },
            coverImageUrl = it.coverImageUrl,
            episodeId = it.episodeId,
            milestoneId = sessionUIData.milestoneId,
            levelId = sessionUIData.level,
            sessionId = sessionUIData.id
        )
    }?.toMutableList() ?: ArrayList()

    private val expandListAdapter by lazy { Adapter() }

    /**
     * Follow the page type: the list on a normal page, the tips on an empty one and the retry
     * panel on an error.
     */
    val listVisible: LiveData<Boolean> = isNormal()
    val tipsVisible: LiveData<Boolean> = isEmpty()
    val panelVisible: LiveData<Boolean> = isError()

    /**
     * Exposes the adapter only as the generic base type, so callers cannot reach sessionItems or
     * episodeLists.
     */
    val listAdapter: CommonExpandListAdapter<*, *>
        get() = expandListAdapter

    /**
     * Milestone groups have no children and are ignored in both directions. Each expand of a
     * session group starts a new fetch, even if its episodes were loaded before.
     */
    fun toggleExpand(groupPosition: Int, toExpand: Boolean) {
        val childData = expandListAdapter.sessionItems[groupPosition]
        when {
            toExpand -> {
                when(childData) {
                    is Left -> requestChildData(groupPosition, childData.value)
                    is Right -> {}
                }
            }
            else ->
                when(childData) {
                    is Left -> {
                        // Collapsing clears only the flag. The loaded episodes stay in
                        // episodeLists[groupPosition].
                        childData.value.isExpand = false
                        expandListAdapter.notifyDataSetChanged()
                    }
                    is Right -> {}
                }
        }
    }

    /**
     * Groups are read from sessionItems and children from episodeLists at the same index.
     */
    private inner class Adapter : CommonExpandListAdapter<IViewController, IViewController>() {
        var sessionItems: List<Either<UIData, UIDataMilestone>> = emptyList()
        var episodeLists: MutableList<List<HistoryPhonicsEpisodeItemController.UIData>> = ArrayList()

        /**
         * Milestone groups keep the empty list set in request(), so they report zero children.
         */
        override fun getChildrenCount(groupPosition: Int): Int =
            episodeLists[groupPosition].size

        override fun createChildController(
            groupPosition: Int,
            childPosition: Int,
            viewType: Int
        ): IViewController = createEpisodeController(groupPosition, childPosition, viewType)

        fun createEpisodeController(
            groupPosition: Int,
            childPosition: Int,
            viewType: Int
        ): HistoryPhonicsEpisodeItemController = HistoryPhonicsEpisodeItemController()

        override fun bindChildController(
            groupPosition: Int,
            childPosition: Int,
            controller: IViewController
        ) {
            // The cast holds because createChildController always builds a
            // HistoryPhonicsEpisodeItemController.
            bindEpisodeController(groupPosition, childPosition, controller as HistoryPhonicsEpisodeItemController)
        }

        fun bindEpisodeController(
            groupPosition: Int,
            childPosition: Int,
            controller: HistoryPhonicsEpisodeItemController
        ) {
            controller.setEpisodeData(episodeLists[groupPosition][childPosition])
        }

        override fun bindGroupController(groupPosition: Int, controller: IViewController) {
            // The casts match because createGroupController and getGroupType choose by the same
            // Left/Right case for a position.
            when(val childData = sessionItems[groupPosition]) {
                is Left -> (controller as HistoryPhonicsSessionItemController).uiData = childData.value
                is Right -> (controller as HistoryPhonicsMilestoneItemController).uiData = childData.value
            }
        }

        override fun getGroupCount(): Int = sessionItems.size

        override fun createGroupController(groupPosition: Int, viewType: Int): IViewController {
            return when(sessionItems[groupPosition]) {
                is Left<UIData> -> HistoryPhonicsSessionItemController()
                is Right<UIDataMilestone> -> HistoryPhonicsMilestoneItemController()
            }
        }

        /**
         * Two types, matching the 0 and 1 returned by getGroupType.
         */
        override fun getGroupTypeCount(): Int = 2

        // 0 for session groups, 1 for milestone groups
        override fun getGroupType(groupPosition: Int): Int =
            when(sessionItems[groupPosition]) {
                is Left<UIData> -> 0
                is Right<UIDataMilestone> -> 1
            }
    }

    /**
     * Walks the entries in the map's iteration order until the counter reaches i. With entries a,
     * b, c and i = 1, it returns the b entry. A negative i or one at or past the size throws
     * IndexOutOfBoundsException.
     */
    private fun <T, K> Map<T, K>.entryAt(i: Int): Map.Entry<T, K> {
        var index = 0
        for (entry in entries) {
            if (index == i) {
                return entry
            }
            index++
        }
        throw IndexOutOfBoundsException()
    }

    /**
     * Replaces the value under the i-th key. Which key that is depends on the map's iteration
     * order, and the entry count is unchanged.
     */
    private fun <T, K> MutableMap<T, K>.putAtIndex(i: Int, value: K) {
        put(entryAt(i).key, value)
    }

    // Dispatches on the exact runtime class, not on subtypes
    inline fun <reified T1 : Any, reified T2 : Any> Any.foldType(
        block1: (T1) -> Unit,
        block2: (T2) -> Unit
    ) {
        // Compares classes by equality, so an instance of a subclass falls through to error(),
        // which throws IllegalStateException. If T1 and T2 are the same class, block1 always runs.
        when (this.javaClass) {
            T1::class.java -> block1(this as T1)
            T2::class.java -> block2(this as T2)
            else -> error("this is not T1 or T2")
        }
    }
}
