package com.liulishuo.sprout.submitChildInfo

import com.liulishuo.sprout.Children
import com.liulishuo.sprout.IUserManager
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.api.Api
import io.reactivex.Single

/**
 * The default arguments supply the real API and user manager; tests can pass fakes instead.
 */
class SubmitChildInfoDataSource(
        private val submitChildInfoApi: SubmitChildInfoApi = Api.createService(SubmitChildInfoApi::class.java),
        private val userManager: IUserManager = UserManager
): SubmitChildInfoContract.DataSource {

    override fun submit(childInfo: Children): Single<Children> {
        // Once the server accepts the child, store it on the cached user as its only child
        return submitChildInfoApi.createChild(childInfo).doOnSuccess {
            // blockingGet waits for the cached user inside the success callback, on whichever
            // thread delivers the API result.
            val user = userManager.getUserMaybe().blockingGet()
            user.children = mutableListOf(it)
            userManager.setCurrentUser(user)
        }
    }
}
