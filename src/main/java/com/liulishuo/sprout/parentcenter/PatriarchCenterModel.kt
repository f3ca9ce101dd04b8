/*
 * A mutable data bundle for the parent center: course validity, learning report, banners, grid
 * entries, banner model, two optional levels and the report state. reportState starts as NOT_SHOW
 * unless a caller passes another value, and every field can be reassigned after construction.
 */
package com.liulishuo.sprout.parentcenter

import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.UserPackageManager
import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.parentcenter.contract.GridContent
import com.liulishuo.sprout.parentcenter.viewholder.ReportState
import com.liulishuo.sprout.submitChildInfo.registerGuide.viewModel.CurrentLevel
import com.liulishuo.sprout.view.bannerview.model.BannerContent
import com.liulishuo.sprout.view.bannerview.model.BannerModel

data class PatriarchCenterModel(
    var courseValidity: UserPackageManager.UserPackage,
    var learnReport: LearnReport,
    var bannerList: List<BannerContent>?,
    var gridList: DMPManager.WrapIdentifier<List<GridContent>>,
    var bannerModel: BannerModel,
    var aixLevel: CurrentLevel?,
    var phonicsLevel: CurrentPhonicsLevel?,
    var reportState: ReportState = ReportState.NOT_SHOW
) : SPKeepable
