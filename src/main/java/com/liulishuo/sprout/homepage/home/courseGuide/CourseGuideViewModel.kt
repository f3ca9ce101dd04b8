/*
 * Loads course-guide modules for the main page from a DMP remote resource, and derives a renewal
 * prompt from the user's package. requestCourseData parses the first content item's JSON into
 * DmpCourseGuideModel, stores its identifiers and publishes non-empty modules through courses;
 * failures are only logged. refreshGuideText works on its own. It turns the remaining paid time of
 * aix and phonics into whole days, then sets guideText to a configured string when either falls
 * within one week, and to null otherwise.
 */
package com.liulishuo.sprout.homepage.home.courseGuide

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.liulishuo.dmp.model.ErrorResult
import com.liulishuo.dmp.model.SuccessResult
import com.liulishuo.sprout.UserPackageManager
import com.liulishuo.sprout.dmp.DMPDataCallback
import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.homepage.BaseViewModel
import com.liulishuo.sprout.homepage.home.model.CourseGuideModel
import com.liulishuo.sprout.homepage.home.model.DmpCourseGuideModel
import com.liulishuo.sprout.jsonparse.JsonHelper
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.SproutLog

import java.util.Date
import kotlin.math.ceil

import rx.android.schedulers.AndroidSchedulers
import com.liulishuo.sprout.utils.SproutAppConfig

class CourseGuideViewModel : BaseViewModel() {
    /**
     * The resource id and page name are passed together to getRemoteResource to select which DMP
     * resource is fetched.
     */
    private val resourceId = 10110
    private val pageName = "MainPage"

    private val TAG = "CourseGuideViewModel"

    // 课程引导 Model
    private var courseGuides = MutableLiveData<List<CourseGuideModel>>()
    val courses: LiveData<List<CourseGuideModel>>
        get() = courseGuides

    // 课程引导文案
    val guideText = MutableLiveData<String>().apply { value = null }

    /**
     * Null until the first successful response, then replaced on each success by the identifiers
     * of the first content item.
     */
    var identifiers: DMPManager.IdentifiersInternal? = null

    fun requestCourseData() {
        // The request is started from a main-thread worker, whatever thread calls this method.
        AndroidSchedulers.mainThread().createWorker().schedule {
            DMPManager.apply {
                this.getRemoteResource(
                    listOf(resourceId),
                    pageName,
                    callback = object : DMPDataCallback {
                        override fun onSuccess(
                            dmpResourceDataInternal: DMPManager.DMPResourceData?,
                            successResult: SuccessResult
                        ) {
                            // Null data or a missing first item or content throws
                            // and is only logged; courses keep their previous value.
                            try {
                                val resourceContent =
                                    dmpResourceDataInternal!![0].contents[0].resourceContent
                                identifiers =
                                    dmpResourceDataInternal[0].contents[0].identifiers
                                // 将json转成对应的bean
                                JsonHelper.fromJson<DmpCourseGuideModel>(
                                    resourceContent,
                                    DmpCourseGuideModel::class.java
                                )?.apply {
                                    // A null or empty module list leaves courses as it was instead
                                    // of clearing it.
                                    if (modules != null && modules.isNotEmpty()) {
                                        courseGuides.value = modules
                                        println("getCourseData:modules$modules")
                                    }
                                }
                            } catch (ex: Exception) {
                                SproutLog.w(TAG, "requestCourseData error $dmpResourceDataInternal")
                            }
                        }

                        override fun onError(errorResult: ErrorResult) {
                            SproutLog.d(TAG, "requestCourseData error ${errorResult.code} ${errorResult.msg}")
                        }
                    }
                )
            }
        }
    }

    fun refreshGuideText(packageData: UserPackageManager.UserPackage) {
        // The remaining seconds are divided by 86400 and rounded up, so 90000 s becomes 2 days; a
        // missing aix or duration gives 0.
        val daysLeft = packageData.aix?.let {
            (it.paidServiceRestDurationSec?.toDouble()?.div((60f * 60f * 24f)) ?: 0.0)
        }?.let { ceil(it).toInt() } ?: 0

        val daysLeftSerial = packageData.phonics?.expiresAt?.let {
            // expiresAt is compared with the current time in seconds. A past expiry clamps to 0,
            // and 3 days plus 1 second gives 4.
            ceil(maxOf(0L, it - Date().time / 1000).toDouble() / (60 * 60 * 24))
        }?.toInt() ?: 0

        // Zero means expired or missing, so only 1 to 7 days on either package shows the prompt;
        // an empty config string clears it just like the else branch.
        if ((daysLeft in 1..7) || (daysLeftSerial in 1..7)) {
            val text = SproutAppConfig.getConfigText("courseGuideText")
            if (text.isNotEmpty()) {
                guideText.value = text
            } else {
                guideText.value = null
            }
        } else {
            guideText.value = null
        }
    }
}
