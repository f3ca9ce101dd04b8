package com.liulishuo.sprout.editnick

import com.liulishuo.sprout.base.Result
import io.reactivex.Single

/**
 * What the nick editor asks of its data: send the new nick to the server and, once taken, write
 * it into the locally stored user.
 */
interface EditNickContract {

    interface DataSource {
        /** Never signals onError: a failure comes as Result.err. */
        fun submitNick(nick: String): Single<Result<ChangeNickApi.RefreshStatus, Throwable>>

        fun refreshLocalCache(name: String)
    }
}
