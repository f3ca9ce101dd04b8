/*
 * Loads the register guide screen's data and publishes it through LiveData for observers.
 * getRecommendLevel sets Loading, then fetches the current level, the guide cloud data and a DMP
 * resource in turn on the IO dispatcher. It publishes all three plus Success together on the main
 * thread. A null DMP result or an error yields Failed. getDmpData turns DMPManager's callback into
 * a blocking call with a latch and a five-second timeout.
 */
package com.liulishuo.sprout.submitChildInfo.registerGuide.viewModel

import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.liulishuo.dmp.model.ErrorResult
import com.liulishuo.dmp.model.SuccessResult
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.dmp.DMPDataCallback
import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.homepage.BaseViewModel
import com.liulishuo.sprout.jsonparse.JsonHelper
import com.liulishuo.sprout.submitChildInfo.registerGuide.api.RegisterGuideApi
import com.liulishuo.sprout.utils.SproutLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0

class RegisterGuideViewModel : BaseViewModel() {

    /**
     * Each load moves the state from Loading to either Success or Failed.
     */
    enum class RegisterGuideState {
        Loading,
        Failed,
        Success,

    }

    /**
     * Sent as the only resource id in the DMP request.
     */
    private val resourceId: Int = 10125

    var stateLiveData: MutableLiveData<RegisterGuideState> = MutableLiveData()
    var levelLiveData: MutableLiveData<CurrentLevel> = MutableLiveData()
    var guideDataLiveData: MutableLiveData<RegisterGuideData> = MutableLiveData()
    var dmpDataLiveData: MutableLiveData<DMPManager.WrapIdentifier<RegisterGuideDmpData>> =
        MutableLiveData()


    /**
     * Call from the main thread, because the first step uses setValue.
     */
    fun getRecommendLevel() {

        stateLiveData.value = RegisterGuideState.Loading
        val api = Api.createService(RegisterGuideApi::class.java)
        request({ e ->
            AndroidSchedulers.mainThread().createWorker().schedule(Action0 {
                SproutLog.e("RegisterGuideViewModel", e.localizedMessage, e)
                stateLiveData.value = RegisterGuideState.Failed
            })

        }) {
            // Each withContext suspends until its call returns, so the three fetches run one after
            // another, not in parallel.
            val levelData = withContext(Dispatchers.IO) {
                api.getCurrentLevel()
            }
            val guideData = withContext(Dispatchers.IO) {
                api.getRegisterGuideCloud()
            }
            val dmpData = withContext(Dispatchers.IO) {
                getDmpData()
            }
            // A null result covers a DMP error, a parse failure or the five-second timeout; the
            // level and guide data fetched earlier are then dropped.
            if (dmpData != null) {
                withContext(Dispatchers.Main) {
                    levelLiveData.value = levelData
                    guideDataLiveData.value = guideData
                    dmpDataLiveData.value = dmpData
                    stateLiveData.value = RegisterGuideState.Success
                }
            } else {
                // postValue can be called from any thread, unlike setValue.
                stateLiveData.postValue(RegisterGuideState.Failed)
            }

        }

    }


    // Blocks the calling thread until the DMP callback answers or 5 seconds pass.
    private fun getDmpData(): DMPManager.WrapIdentifier<RegisterGuideDmpData>? {
        if (Thread.currentThread() === Looper.getMainLooper().thread) {
            throw IllegalAccessException("method getDmpData() can not called in main thread")
        }
        var identifier: DMPManager.WrapIdentifier<RegisterGuideDmpData>? = null
        // Either callback counts down exactly once, which releases the await below.
        val latch = CountDownLatch(1)
        DMPManager.getRemoteResource(
            listOf(resourceId), "MainPage",
            callback = object : DMPDataCallback {
                override fun onSuccess(
                    data: DMPManager.DMPResourceData?,
                    successResult: SuccessResult
                ) {
                    try {
                        // Only the first item's first content is read; null data or empty lists
                        // throw here and are caught, so identifier stays null.
                        val resourceContent =
                            (data!![0] as DMPManager.DMPResourceDataItem).contents[0].resourceContent
                        SproutLog.d("RegisterGuideViewModel", resourceContent)
                        val dmpData = JsonHelper.fromJson<RegisterGuideDmpData>(
                            resourceContent,
                            RegisterGuideDmpData::class.java
                        )!!
                        identifier = DMPManager.WrapIdentifier(
                            dmpData,
                            (data[0] as DMPManager.DMPResourceDataItem).contents[0].identifiers
                        )
                    } catch (e: Exception) {
                        SproutLog.e("RegisterGuideViewModel", "onError", e)
                        e.printStackTrace()
                    } finally {
                        // Counting down in finally also releases the waiter when parsing fails, so
                        // it does not sit out the full timeout.
                        latch.countDown()
                    }
                }

                override fun onError(errorResult: ErrorResult) {
                    SproutLog.e(
                        "RegisterGuideViewModel",
                        "onError",
                        Throwable(errorResult.toString())
                    )
                    latch.countDown()
                }
            })
        try {
            // The boolean result is ignored; on timeout identifier is still null, which the caller
            // treats as failure.
            latch.await(5, TimeUnit.SECONDS)
        } catch (e: Exception) {
            SproutLog.e("RegisterGuideViewModel", "onError", e)
            e.printStackTrace()
        }
        return identifier
    }

}
