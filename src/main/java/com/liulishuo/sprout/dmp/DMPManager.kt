/*
 * Wraps the DMP SDK for the app. getRemoteResource builds RussellParams from the last known user's
 * token, the app name and two device ids. It then calls one of three DMP.request overloads, chosen
 * by which optional JSON extras are given. Each overload's callback logs the result, moves to the
 * Android main thread and parses a non-empty data array into DMPResourceData before passing it to
 * the caller's DMPDataCallback. reportEvent and refreshDmp forward counts and user removal to DMP,
 * findItem selects one box from parsed data, and the nested serializable classes describe the
 * returned boxes, contents and identifiers.
 */
package com.liulishuo.sprout.dmp

import com.liulishuo.dmp.callback.DMPCallback
import com.liulishuo.dmp.model.ErrorResult
import com.liulishuo.dmp.model.FailureResult
import com.liulishuo.dmp.model.RussellParams
import com.liulishuo.dmp.model.SuccessResult
import com.liulishuo.dmp.report.DMP
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.jsonparse.GsonCommonUtils
import com.liulishuo.sprout.utils.DeviceUtil
import com.liulishuo.sprout.utils.SproutLog
import kotlinx.serialization.Serializable
import org.json.JSONArray
import org.json.JSONObject
import rx.android.schedulers.AndroidSchedulers

object DMPManager {

    /**
     * Sent as the app name inside the RussellParams of every request made here.
     */
    private const val appName = "sprout"

    fun getRemoteResource(
        boxIds: List<Int>,
        pageName: String,
        array: JSONArray? = null,
        jsonObject: JSONObject? = null,
        callback: DMPDataCallback?
    ) {
        // Read without blocking; with no user, id and token fall back to empty strings and the
        // request is still sent instead of being skipped.
        val user = UserManager.lastUser

        val id = user?.id ?: ""
        val token = user?.token ?: ""
        // Both device id lookups force-unwrap the application context, so calling this before the
        // context is set throws NullPointerException.
        val deviceId = DeviceUtil.getDeviceId(SproutApplication.context!!)
        val fallbackDeviceId = DeviceUtil.getFallbackDeviceId(SproutApplication.context!!)
        val annacoParams = RussellParams(token, appName, deviceId, fallbackDeviceId)

        // Branch order matters: both extras use the widest overload, an array alone uses the array
        // overload, and a jsonObject passed without an array is dropped, falling through to the
        // plain overload.
        if (array != null && jsonObject != null) {
            DMP.request(
                annacoParams, id, boxIds, pageName, array, jsonObject,
                object : DMPCallback {
                    // Only the interface default runs here; the caller's DMPDataCallback receives
                    // nothing for a failure result.
                    override fun onFailure(failureResult: FailureResult) {
                        super.onFailure(failureResult)
                    }

                    override fun onError(errorResult: ErrorResult) {
                        SproutLog.d(TAG, "DMP errorResult = $errorResult")
                        // The SDK callback may arrive off the main thread, so delivery is
                        // scheduled on a main-thread worker before touching the caller's callback.
                        AndroidSchedulers.mainThread().createWorker().schedule {
                            callback?.onError(errorResult)
                        }

                    }

                    override fun onSuccess(successResult: SuccessResult) {
                        SproutLog.d(TAG, "DMP successResult = $successResult")
                        AndroidSchedulers.mainThread().createWorker().schedule {
                            try {
                                // An empty data array is still a success: the callback gets null
                                // as its list together with the raw SuccessResult, so callers must
                                // handle null.
                                if (successResult.data.length() > 0) {
                                    callback?.onSuccess(
                                        GsonCommonUtils.fromJsonArray(
                                            successResult.data,
                                            DMPResourceData::class.java
                                        ), successResult
                                    )
                                } else {
                                    callback?.onSuccess(
                                        null, successResult
                                    )
                                }
                            } catch (e: Exception) {
                                SproutLog.e(
                                    TAG,
                                    "DMP SuccessResult to DMPResourceData error",
                                    e
                                )

                            }
                        }
                    }
                })
        } else if (array != null) {
            DMP.request(
                annacoParams, id, boxIds, pageName, array,
                object : DMPCallback {
                    override fun onFailure(failureResult: FailureResult) {
                        super.onFailure(failureResult)
                    }

                    override fun onError(errorResult: ErrorResult) {
                        SproutLog.d(TAG, "DMP errorResult = $errorResult")
                        AndroidSchedulers.mainThread().createWorker().schedule {
                            callback?.onError(errorResult)
                        }
                    }

                    override fun onSuccess(successResult: SuccessResult) {
                        SproutLog.d(TAG, "DMP successResult = $successResult")
                        AndroidSchedulers.mainThread().createWorker().schedule {
                            try {
                                if (successResult.data.length() > 0) {
                                    callback?.onSuccess(
                                        GsonCommonUtils.fromJsonArray(
                                            successResult.data,
                                            DMPResourceData::class.java
                                        ), successResult
                                    )
                                } else {
                                    callback?.onSuccess(
                                        null, successResult
                                    )
                                }
                            } catch (e: Exception) {
                                // Unlike the other two branches, this one logs a warning and
                                // leaves out the exception itself.
                                SproutLog.w(
                                    TAG,
                                    "DMP SuccessResult to DMPResourceData error"
                                )

                            }
                        }
                    }
                })
        } else {

            // Used when no JSONArray is given, even if a jsonObject was passed.
            DMP.request(annacoParams, id, boxIds, pageName, object : DMPCallback {
                override fun onFailure(failureResult: FailureResult) {
                    super.onFailure(failureResult)
                }

                override fun onError(errorResult: ErrorResult) {
                    SproutLog.d(TAG, "DMP errorResult = $errorResult")
                        AndroidSchedulers.mainThread().createWorker().schedule {
                            callback?.onError(errorResult)
                        }
                }

                override fun onSuccess(successResult: SuccessResult) {
                    SproutLog.d(TAG, "DMP successResult = $successResult")

                    AndroidSchedulers.mainThread().createWorker().schedule {
                        try {
                            if (successResult.data.length() > 0) {
                                callback?.onSuccess(
                                    GsonCommonUtils.fromJsonArray(
                                        successResult.data,
                                        DMPResourceData::class.java
                                    ), successResult
                                )
                            } else {
                                callback?.onSuccess(
                                    null, successResult
                                )
                            }
                        } catch (e: Exception) {
                            SproutLog.e(
                                TAG,
                                "DMP SuccessResult to DMPResourceData error",
                                e
                            )

                        }
                    }
                }
            })
        }
    }

    fun reportEvent(eventId: Int, boxId: Int, count: Int) {
        // blockingGet blocks the calling thread until userMaybe completes. An empty result yields
        // null, so the count is recorded under an empty user id.
        val user = UserManager.userMaybe.blockingGet()
        val id = user?.id

        DMP.updateCounts(id ?: "", eventId, boxId, count)
    }

    /**
     * Linear scan that returns the first match; for items with boxIds 3, 7, 7 and boxId 7, the
     * first 7 comes back, and an empty list or no match gives null.
     */
    fun findItem(boxId: Int, resourceData: DMPResourceData): DMPResourceDataItem? {
        for (item in resourceData) {
            if (item.boxId == boxId) {
                return item
            }
        }
        return null
    }

    /**
     * A null id does nothing; otherwise DMP is asked to remove the data it holds for that user.
     */
    fun refreshDmp(userId: String?) {
        userId?.let {
            DMP.removeUser(userId)
        }
    }

    const val TAG = "DMPManager"

    /**
     * Subclassing ArrayList gives GsonCommonUtils.fromJsonArray a concrete list type of
     * DMPResourceDataItem to build.
     */
    @Serializable
    class DMPResourceData : ArrayList<DMPResourceDataItem>()

    /**
     * Pairs an arbitrary payload with resource-level identifiers; both may be null.
     */
    @Serializable
    data class WrapIdentifier<T>(
        val data: T?,
        val identifiers: IdentifiersInternal?
    )

    /**
     * One box of the response, matched by boxId in findItem, holding its list of contents.
     */
    @Serializable
    data class DMPResourceDataItem(
        val boxId: Int,
        val contents: List<Content>,
        val identifiers: Identifiers
    ) : SPKeepable

    @Serializable
    data class Identifiers(
        val diva_box_id: String
    ) : SPKeepable

    /**
     * One resource entry inside a box; the resource itself arrives as the plain string
     * resourceContent, and all other fields except identifiers are Ints.
     */
    @Serializable
    data class Content(
        val frequencyLimit: Int,
        val frequencyPeriodSec: Int,
        val identifiers: IdentifiersInternal,
        val resourceContent: String,
        val resourceId: Int,
        val strategyEndTimeSec: Int,
        val strategyId: Int,
        val strategyStartTimeSec: Int
    ) : SPKeepable

    /**
     * Carries box, resource and strategy identifiers as strings, separate from the numeric ids in
     * Content.
     */
    @Serializable
    data class IdentifiersInternal(
        val diva_box_id: String,
        val diva_resource_id: String,
        val diva_strategy_id: String
    ) : SPKeepable
}
