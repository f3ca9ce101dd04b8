@file:JvmName("NfcSwitch")

package com.liulishuo.sprout.nfc

import android.app.Activity
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.view.MiniMusicManager

/**
 * Turns NFC tag reading on and off for the screen in front (the Flutter NFC song-card page asks
 * through the common channel). Read NDEF text and URI records go to the listeners of [NFCManager];
 * while reading is on, one of them plays song cards.
 */
private const val TAG = "NfcSwitch"

/** True when the device has an NFC adapter, whether or not it is switched on. */
fun Activity.isNfcSupported(): Boolean = NfcAdapter.getDefaultAdapter(this) != null

/** Unregisters the song-card listener of the screen NFC is on for; null while NFC is off. */
private var removeSongCardListener: (() -> Unit)? = null

/**
 * Starts reading tags while this activity is in front; no-op without an adapter. A text record
 * that reads as a song card plays it in the mini player over this activity.
 */
fun Activity.turnOnNfc() {
    val adapter = NfcAdapter.getDefaultAdapter(this) ?: return
    val flags = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
        NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V
    adapter.enableReaderMode(this, { tag -> onTag(tag) }, flags, null)
    removeSongCardListener?.invoke()
    val activity = this
    removeSongCardListener = NFCManager.addListener<NFCBean.TextRecord> { record ->
        // Tags are read on a binder thread; the player and its view start on the main thread.
        LingoKidsDDSong.fromTextRecord(record)?.let { song ->
            activity.runOnUiThread { MiniMusicManager.callPlayNfc(song, activity) }
        }
    }
}

/** Stops reading tags for this activity, and song cards with it; no-op without an adapter. */
fun Activity.turnOffNfc() {
    NfcAdapter.getDefaultAdapter(this)?.disableReaderMode(this)
    removeSongCardListener?.invoke()
    removeSongCardListener = null
}

private fun onTag(tag: Tag) {
    val message = try {
        Ndef.get(tag)?.let { ndef ->
            ndef.connect()
            try { ndef.ndefMessage } finally { ndef.close() }
        }
    } catch (e: Exception) {
        SproutLog.e(TAG, "read tag failed", e)
        null
    } ?: return
    message.records.forEach { record -> toBean(record)?.let { dispatch(it) } }
}

private fun toBean(record: NdefRecord): NFCBean? {
    if (record.tnf != NdefRecord.TNF_WELL_KNOWN) return null
    return when {
        record.type.contentEquals(NdefRecord.RTD_URI) -> record.toUri()?.let { NFCBean.UriRecord(it) }
        record.type.contentEquals(NdefRecord.RTD_TEXT) -> {
            val payload = record.payload
            if (payload.isEmpty()) return null
            val status = payload[0].toInt()
            val languageLength = status and 0x3f
            val charset = if (status and 0x80 == 0) Charsets.UTF_8 else Charsets.UTF_16
            val language = String(payload, 1, languageLength, Charsets.US_ASCII)
            val text = String(payload, 1 + languageLength, payload.size - 1 - languageLength, charset)
            NFCBean.TextRecord(language, text)
        }
        else -> null
    }
}

private fun dispatch(bean: NFCBean) {
    NFCManager.listenersByType[bean.javaClass]?.toList()?.forEach { it(bean) }
}
