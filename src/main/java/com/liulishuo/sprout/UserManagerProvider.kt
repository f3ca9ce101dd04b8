package com.liulishuo.sprout

/**
 * Gives data sources the app's [IUserManager] as their default, so tests can hand them another.
 */
object UserManagerProvider {
    val instance: IUserManager
        get() = UserManager
}
