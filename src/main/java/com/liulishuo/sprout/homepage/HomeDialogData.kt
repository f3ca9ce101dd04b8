/*
 * Serializable holder for the home popup data; both parts default to null, so either or both may
 * be absent.
 */
package com.liulishuo.sprout.homepage

import com.liulishuo.sprout.base.CommonApi
import com.liulishuo.sprout.flutter.HomePopupUtils
import com.liulishuo.sprout.jsonparse.StrictKeeppable
import kotlinx.serialization.Serializable

@Serializable
data class HomeDialogData(
    val homePopups: CommonApi.HomePopups? = null,
    val homeDMPData: HomePopupUtils.DMPPopupData? = null
) : StrictKeeppable {

}
