/*
 * Key-value settings interface: typed getters take a key and a default value, and edit returns an
 * Editor whose put, remove and clear calls return the editor so they can be chained. The Editor
 * ends with apply or commitAsync, and the setting object itself exposes commitAsync and applyAsync
 * as Completables.
 */
package com.liulishuo.sprout.cloud

import io.reactivex.Completable

interface ICloudSetting {
    fun getString(key: String, defValue: String): String
    fun getFloat(key: String, defValue: Float): Float
    fun getBoolean(key: String, defValue: Boolean): Boolean
    fun getInt(key: String, defValue: Int): Int
    fun getLong(key: String, defValue: Long): Long
    fun edit(): ICloudSetting.Editor
    fun commitAsync(): Completable
    fun applyAsync (): Completable

    interface Editor {
        fun putString(key: String, value: String): ICloudSetting.Editor
        fun putFloat(key: String, value: Float): ICloudSetting.Editor
        fun putBoolean(key: String, value: Boolean): ICloudSetting.Editor
        fun putInt(key: String, value: Int): ICloudSetting.Editor
        fun putLong(key: String, value: Long): ICloudSetting.Editor
        fun remove(key: String): ICloudSetting.Editor
        fun clear(): ICloudSetting.Editor
        fun apply()
        fun commitAsync(): Completable
    }
}
