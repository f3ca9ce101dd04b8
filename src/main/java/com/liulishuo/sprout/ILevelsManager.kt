/*
 * Contract for reading the unlocked and current levels asynchronously and for storing a new
 * current level.
 */
package com.liulishuo.sprout

import io.reactivex.Single

interface ILevelsManager {
    /**
     * 返回Api接口请求到的最大解锁关卡
     * @return 解锁关卡（默认值:4，接口异常）
     */
    fun getUnLockLevel(): Single<Int>

    /**
     * 当前关卡，受接口返回最大解锁关卡限制
     * @return 当前关卡（默认值:1，接口异常）
     */
    fun getCurrentLevel(): Single<Int>

    fun updateCurrentLevel(level: Int)
}
