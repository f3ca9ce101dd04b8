/*
 * Backs ThanosConfig with SharedPreferences: reads go straight to sp with caller defaults, and
 * edit runs a caller block against an EditorImpl wrapper, then saves every change in one
 * asynchronous apply.
 */
package com.liulishuo.thanossdk

import android.content.SharedPreferences

/**
 * 实际数据获取实现类
 */
internal class ThanosConfigSPImpl(val sp: SharedPreferences) : ThanosConfig {

    /**
     * All puts inside x share one editor and stay invisible until apply; if x throws, apply is
     * skipped and the changes are dropped.
     */
    override fun edit(x: (ThanosConfig.Editor.() -> Unit)) {
        val editor = sp.edit()
        EditorImpl(editor).x()
        editor.apply()
    }

    override fun getString(key: String, defValue: String?): String? {
        // Blank or null stored strings count as missing: a stored "  " returns defValue.
        return sp.getString(
            key, defValue
        )?.takeIf { it.isNotBlank() } ?: defValue
    }

    /**
     * Like getLong and getFloat, this throws ClassCastException when the key holds another type.
     */
    override fun getInt(key: String, defValue: Int) = sp.getInt(key, defValue)

    override fun getLong(key: String, defValue: Long) = sp.getLong(key, defValue)

    override fun getFloat(key: String, defValue: Float) = sp.getFloat(key, defValue)

    override fun getBoolean(key: String, defValue: Boolean): Boolean = sp.getBoolean(key, defValue)

    override fun getStringSet(key: String, defValue: Set<String>): Set<String> {
        // The elvis guarantees callers a non-null set even if sp yields null.
        return sp.getStringSet(key, defValue) ?: defValue
    }

    override fun contains(key: String): Boolean {
        return sp.contains(key)
    }

    /**
     * Forwards each call to the wrapped editor; nothing is persisted until edit calls apply.
     */
    class EditorImpl(val editor: SharedPreferences.Editor) :
        ThanosConfig.Editor {

        override fun putStringSet(key: String, value: Set<String>) {
            editor.putStringSet(key, value)
        }

        override fun putString(key: String, value: String) {
            editor.putString(key, value)
        }

        override fun putInt(key: String, value: Int) {
            editor.putInt(key, value)
        }

        override fun putLong(key: String, value: Long) {
            editor.putLong(key, value)
        }

        override fun putFloat(key: String, value: Float) {
            editor.putFloat(key, value)
        }

        override fun putBoolean(key: String, value: Boolean) {
            editor.putBoolean(key, value)
        }

        override fun remove(key: String) {
            editor.remove(key)
        }

        override fun clear()
        {
            // SharedPreferences performs clear before any puts in the same edit, whatever order
            // they were called in.
            editor.clear()
        }
    }
}
