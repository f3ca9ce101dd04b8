/*
 * Sends a new child nickname to the server and updates the locally saved user. submitNick emits a
 * Result in both outcomes: SuccessMapper wraps the server's RefreshStatus as ok, and FailureMapper
 * turns a stream error into err. refreshLocalCache is not called here, so callers must run it
 * themselves after a successful submit.
 */
package com.liulishuo.sprout.editnick

import com.liulishuo.sprout.IUserManager
import com.liulishuo.sprout.base.Result
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserManagerProvider
import com.liulishuo.sprout.api.ServiceLocator
import com.liulishuo.sprout.network.ResponseErrorCodes

import io.reactivex.Single
import io.reactivex.functions.Function

import okhttp3.ResponseBody

import retrofit2.HttpException

public class EditNickDataSource(
        val changeNickApi: ChangeNickApi = ServiceLocator.get(ChangeNickApi::class.java),
        val userManager: IUserManager = UserManagerProvider.instance)
    : EditNickContract.DataSource {

    override fun submitNick(nick: String): Single<Result<ChangeNickApi.RefreshStatus, Throwable>> {

        // Only the nick is filled in; the other ChildParam fields are sent as empty strings.
        return changeNickApi.refreshChildInfo(ChangeNickApi.ChildParam(nick, "", "", "")).map(SuccessMapper.successMapper)
                .onErrorReturn(FailureMapper.failureMapper)
    }

    /**
     * Changes only the first child. It throws if currentUser is not a User, if children is null,
     * or if the list is empty.
     */
    override fun refreshLocalCache(name: String) {

        val user = userManager.currentUser as User
        val child = user.children!!.first()
        child.nick = name
        // The child was changed on the user object itself, so saving that user persists the new
        // nick.
        userManager.saveUser(user)
     }


    class NetWorkErrorException : Exception()
    class ChildInfoConflictException : Exception()

    internal class SuccessMapper : Function<ChangeNickApi.RefreshStatus, Result<ChangeNickApi.RefreshStatus, Throwable>> {
        companion object {
            /**
             * The mapper holds no state, so one shared instance serves every call.
             */
            val successMapper = SuccessMapper()
        }


        override fun apply(value: ChangeNickApi.RefreshStatus): Result<ChangeNickApi.RefreshStatus, Throwable> {
            return toResult(value);
        }


        fun toResult(value: ChangeNickApi.RefreshStatus): Result<ChangeNickApi.RefreshStatus, Throwable> {
            return Result.ok(value)
        }

    }


    internal class FailureMapper : Function<Throwable, Result<ChangeNickApi.RefreshStatus, Throwable>> {
        companion object {
            val failureMapper = FailureMapper()
        }


        override fun apply(value: Throwable): Result<ChangeNickApi.RefreshStatus, Throwable> {
            return toFailure(value);
        }

        fun toFailure(it: Throwable): Result<ChangeNickApi.RefreshStatus, Throwable> {
            // HTTP errors are sorted by the parsed body code: 11015 gives
            // ChildInfoConflictException, and any other code gives NetWorkErrorException.
            if (it is HttpException) {
                val errorBody: ResponseBody? = it.response()?.errorBody();
                val errorCode: Int = ResponseErrorCodes.parseErrorCode(errorBody);
                // 11015 means the child info conflicts with existing data
                if (11015 == errorCode) {
                    return Result.err(ChildInfoConflictException());
                } else {
                    return Result.err(NetWorkErrorException());
                }
            } else {
                // Errors that are not HTTP errors are passed on unchanged.
                return Result.err(it);
            }
        }
    }


}
