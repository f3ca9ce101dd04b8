/*
 * Lazily builds and caches two per-user objects, a private cloud setting and an A/B test client,
 * each keyed by the login that UserManager reports when it is built. initComplete records the user
 * and saves it as JSON in the cloud user preferences, then applies the cloud setting and preloads
 * A/B choices in sequence. reset drops both caches and wipes those preferences, so the next access
 * rebuilds them for whoever is logged in then.
 */
package com.liulishuo.sprout

import android.content.Context
import com.liulishuo.sprout.abtest.SproutABTestRequest
import com.liulishuo.sprout.abtest.abtestbase.ABTestClient
import com.liulishuo.sprout.cloud.CloudSetting
import com.liulishuo.sprout.cloud.ICloudSetting
import com.liulishuo.sprout.cloud.cloudSetting
import com.liulishuo.sprout.jsonparse.JsonHelper
import com.liulishuo.sprout.utils.cloudUserPrefs
import io.reactivex.Completable
import io.reactivex.Single

import java.util.concurrent.Callable

object UserExtra {
  private var user: User? = null

  private var cloudSettingInstance: ICloudSetting? = null

  val cloudSetting: ICloudSetting
    get() {
      val value = cloudSettingInstance
      if (value != null) {
        return value
      }
      // blockingGet yields null when UserManager has no user, and the path is then built with an
      // empty login.
      val currentUser = UserManager.getUserMaybe().blockingGet()
      val v =
          SproutApplication.context!!.cloudSetting(
              path = "/sprout/native/user_record",
              userUUID = currentUser?.login ?: "",
              cloudType = CloudSetting.CloudType.Private
          )
      this.cloudSettingInstance = v
      return v
    }

  private var abTestClientInstance: ABTestClient? = null

  val abTestClient: ABTestClient
    get() {
      var client = abTestClientInstance
      if (client == null) {
        val currentUser = UserManager.getUserMaybe().blockingGet()
        // There is one preferences file per login: login 123 gives abTestStorage_123, and no user
        // gives abTestStorage_.
        val key = "abTestStorage_" + (currentUser?.login ?: "")
        client = ABTestClient.Builder()
            .setRequest(SproutABTestRequest())
            .setStore(
                SproutApplication.context!!.getSharedPreferences(key, Context.MODE_PRIVATE))
            .setContext(SproutApplication.context!!).build()
        abTestClientInstance = client
      }
      return client
    }

  private var isInit = false

  fun initComplete(user: User): Completable {
    this.user = user
    // The user is stored before cloudSetting and abTestClient are built below, and both pick up the
    // current login at that point.
    SproutApplication.context!!.cloudUserPrefs()
        .edit().putString("CLOUD_USER", JsonHelper.toJson(user)).apply()
    this.isInit = true

    // Both getters run here, when the chain is assembled, not on subscription. The first
    // onErrorComplete lets preloading run even if applying the cloud setting fails, and the second
    // keeps the result from ever erroring.
    return cloudSetting.applyAsync().onErrorComplete().andThen(abTestClient.preloadChoices()).onErrorComplete()
  }

  fun initSingle(user: User): Single<User> {
    return initComplete(user)
        .toSingle(Callable { UserManager.getUserMaybe().blockingGet() })
  }


  fun reset() {
    isInit = false
    abTestClientInstance = null
    cloudSettingInstance = null
    user = null

    // 清理 CLOUD_USER 所在的 SharedPreferences
    SproutApplication.context!!.cloudUserPrefs().edit().clear().commit()
  }
}
