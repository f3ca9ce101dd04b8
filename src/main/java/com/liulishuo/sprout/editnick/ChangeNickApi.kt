package com.liulishuo.sprout.editnick

import com.liulishuo.sprout.SPKeepable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.PUT

/**
 * Renames the child: the nick editor sends the new child info to the server, which answers with
 * whether the change was taken. Fields left empty are not changed.
 */
interface ChangeNickApi {

    @PUT("/users/child")
    fun refreshChildInfo(@Body param: ChildParam): Single<RefreshStatus>

    data class ChildParam(
        val nick: String,
        val gender: String,
        val birthday: String,
        val avatar: String
    ) : SPKeepable

    /** The server's answer; "ok" when the change was taken. */
    data class RefreshStatus(val success: String?) : SPKeepable
}
