package com.liulishuo.sprout

import io.reactivex.Maybe

interface IUserManager {

    fun getUserMaybe(): Maybe<User>

    /**
     * Nullable: callers must handle the case where no current user is set.
     */
    fun getCurrentUser(): User?

    fun getLastUser(): User?

    /**
     * 添加/更新一条用户缓存数据，添加成功后自动设置为当前用户。
     */
    fun saveUser(user: User)

    /**
     * 设置一条缓存的用户数据为当前用户。如果出现新用户登录、或者修改当前用户等业务，
     * 可先添加数据，后修改当前用户。
     */
    fun setCurrentUser(user: User)

    /**
     * 获取用户令牌
     *
     * @return 用户令牌
     */
    fun getToken(): String?

    /**
     * 设置用户令牌，用于请求接口。
     */
    fun setToken(token: String)

    /**
     * 登出，清除用户信息。
     */
    fun logout()

    /**
     * 检查是否已登录。
     */
    fun isLoggedIn(): Boolean
}
