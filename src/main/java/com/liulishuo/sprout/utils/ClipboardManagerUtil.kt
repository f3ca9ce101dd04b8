package com.liulishuo.sprout.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.liulishuo.sprout.SproutApplication

/** Copies text for the user (the app info screen's logs) and reads what they copied (games ask). */
object ClipboardManagerUtil {

    @JvmStatic
    fun copy(text: String, context: Context) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText("sprout", text))
    }

    /** The text on the clipboard, or null when there is none. */
    @JvmStatic
    fun getClipboardText(): String? {
        val context = SproutApplication.context ?: return null
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return null
        val clip = clipboard.primaryClip ?: return null
        if (clip.itemCount == 0) return null
        return clip.getItemAt(0).coerceToText(context)?.toString()
    }
}
