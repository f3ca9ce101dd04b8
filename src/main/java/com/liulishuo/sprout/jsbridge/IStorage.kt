package com.liulishuo.sprout.jsbridge

import com.liulishuo.sprout.User

interface IStorage {

    /**
     * 保存数据
     * @param key
     * @param value
     */
    fun put(key: String, value: String?)

    /**
     * 读取值
     * @param key
     * @return
     */
    fun get(key: String): String?

    /**
     * 获取用户信息
     *
     * @return 用户信息
     */
    fun getUser(): User

    /**
     * 获取领读的属性
     * @return
     */
    fun getPhonicsParameters(): PhonicsParameters

    /**
     * 返回Android层缓存的数据
     * @param key
     * @return
     */
    fun readValue(key: String): String?

    fun saveValue(key: String, value: String?)

    /**
     * 更新领读的级别
     */
    fun setCurrentLevel(levels: StorageJsBridge.UpdateChildInfoParam.Phonics)


}
