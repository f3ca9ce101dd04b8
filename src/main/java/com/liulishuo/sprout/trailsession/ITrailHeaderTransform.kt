/*
 * Declares header red-dot dismiss actions, each returning the implementation's chosen type T.
 */
package com.liulishuo.sprout.trailsession

interface ITrailHeaderTransform<T> {
    fun dismissWarmUpRedDot(): T

    fun dismissPlanRedDot(): T

    fun dismissStudyReportDot(id: String): T
}
