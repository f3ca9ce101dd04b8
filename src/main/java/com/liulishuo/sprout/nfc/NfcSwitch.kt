@file:JvmName("NfcSwitch")

package com.liulishuo.sprout.nfc

import android.app.Activity
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import com.liulishuo.sprout.utils.SproutLog

/**
 * Turns NFC tag reading on and off for the screen in front (the Flutter NFC song-card page asks
 * through the common channel). Read NDEF text and URI records go to the listeners of [NFCManager].
 */
private const val TAG = "NfcSwitch"

/** True when the device has an NFC adapter, whether or not it is switched on. */
fun Activity.isNfcSupported(): Boolean = NfcAdapter.getDefaultAdapter(this) != null

/** Starts reading tags while this activity is in front; no-op without an adapter. */
fun Activity.turnOnNfc() {
    val adapter = NfcAdapter.getDefaultAdapter(this) ?: return
    val flags = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
        NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V
    adapter.enableReaderMode(this, { tag -> onTag(tag) }, flags, null)
}

/** Stops reading tags for this activity; no-op without an adapter. */
fun Activity.turnOffNfc() {
    NfcAdapter.getDefaultAdapter(this)?.disableReaderMode(this)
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
