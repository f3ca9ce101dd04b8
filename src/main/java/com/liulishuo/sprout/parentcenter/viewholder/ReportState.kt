package com.liulishuo.sprout.parentcenter.viewholder

/**
 * 汇报的状态
 * [NOT_SHOW] 没有出现
 * [SHOW_REPORT] 展示汇报
 * [SHOW_TO_LEARN] 去完成一节课
 */
enum class ReportState {
    /**
     * NOT_SHOW hides the whole report block. The other two choose which inner layout is shown.
     */
    NOT_SHOW,
    SHOW_REPORT,
    SHOW_TO_LEARN
}
