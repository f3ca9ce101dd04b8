package com.liulishuo.sprout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Maybe;

/**
 * What the login, profile and register screens need from the user store, so their data sources can
 * take a replacement in tests. Declared in Java because the app's Kotlin callers read these getters
 * as properties ({@code UserManager.userMaybe}, {@code UserManager.token}, {@code UserManager.isLoggedIn}).
 */
public interface IUserManager {

    @NonNull
    Maybe<User> getUserMaybe();

    /**
     * Nullable: callers must handle the case where no current user is set.
     */
    @Nullable
    User getCurrentUser();

    @Nullable
    User getLastUser();

    /**
     * 添加/更新一条用户缓存数据，添加成功后自动设置为当前用户。
     */
    void saveUser(@NonNull User user);

    /**
     * 设置一条缓存的用户数据为当前用户。如果出现新用户登录、或者修改当前用户等业务，
     * 可先添加数据，后修改当前用户。
     */
    void setCurrentUser(@NonNull User user);

    /**
     * 获取用户令牌
     *
     * @return 用户令牌
     */
    @Nullable
    String getToken();

    /**
     * 设置用户令牌，用于请求接口。
     */
    void setToken(@NonNull String token);

    /**
     * 登出，清除用户信息。
     */
    void logout();

    /**
     * 检查是否已登录。
     */
    boolean isLoggedIn();
}
