package com.liulishuo.sprout.jsbridge

import com.google.gson.JsonObject
import com.liulishuo.lingococos2dx.jsbridge.GLRunner
import com.liulishuo.lingococos2dx.jsbridge.JsMethod
import com.liulishuo.lingococos2dx.jsbridge.Validatable
import com.liulishuo.sprout.SPKeepable

/**
 * Key-value storage and the child's phonics levels for games and web pages, over an [IStorage]:
 * plain values ([IStorage.put]/[IStorage.get]), secure values, the phonics parameters and their
 * update.
 */
class StorageJsBridge(
    private val storage: IStorage,
    glRunner: GLRunner? = null
) : BaseSproutJsBridge(glRunner) {

    @JsMethod("setItem")
    fun setItem(param: KeyValueParam) = storage.put(param.key!!, param.value)

    @JsMethod("getItem")
    fun getItem(param: KeyParam): JsonObject = valueJson(storage.get(param.key!!))

    @JsMethod("saveValue")
    fun saveValue(param: KeyValueParam) = storage.saveValue(param.key!!, param.value)

    @JsMethod("readValue")
    fun readValue(param: KeyParam): JsonObject = valueJson(storage.readValue(param.key!!))

    @JsMethod("getPhonicsParameters")
    fun getPhonicsParameters(): PhonicsParameters = storage.getPhonicsParameters()

    @JsMethod("updateChildInfo")
    fun updateChildInfo(param: UpdateChildInfoParam) {
        param.phonics?.let { storage.setCurrentLevel(it) }
    }

    private fun valueJson(value: String?) = JsonObject().apply { addProperty("value", value) }

    data class KeyParam(val key: String? = null) : Validatable, SPKeepable {
        override fun isValidate(): Boolean = !key.isNullOrEmpty()
    }

    /** A null [value] removes the key from the secure store. */
    data class KeyValueParam(val key: String? = null, val value: String? = null) : Validatable, SPKeepable {
        override fun isValidate(): Boolean = !key.isNullOrEmpty()
    }

    /** What a page may change about the child; only [phonics] so far. */
    data class UpdateChildInfoParam(val phonics: Phonics? = null) : SPKeepable {

        /** Phonics levels; a null field is left unchanged. */
        data class Phonics(
            val currentLevel: Int? = null,
            val dailyTaskLevel: Int? = null,
            val dailyTaskLevelEffectiveDate: String? = null,
            val studyScheduleID: Int? = null
        ) : SPKeepable
    }
}
