package com.liulishuo.sprout

/**
 * Gives data sources the app's [ILevelsManager] as their default, so tests can hand them another.
 */
object LevelsManagerProvider {
    val instance: ILevelsManager
        get() = LevelsManager
}
