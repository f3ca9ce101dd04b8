/*
 * Supplies the banner carousel list as an RxJava Observable.
 */
package com.liulishuo.sprout.homepage.home.courseGuide

import com.liulishuo.sprout.view.bannerview.model.BannerContent

import io.reactivex.Observable

interface CourseDataSource {
    fun getBannerData(): Observable<List<BannerContent>>
}
