/*
 * Models decoded NFC records as a closed sealed set: text with its language code, a URI, and a
 * smart poster that pairs a title text record with a URI record.
 */
package com.liulishuo.sprout.nfc

import android.net.Uri

sealed class NFCBean {
    data class TextRecord(var mLanguageCode: String, var mText: String) : NFCBean() {
        override fun toString(): String {
            return "TextRecord(mLanguageCode=$mLanguageCode, mText=$mText)"
        }
    }

    data class UriRecord(var mUri: Uri) : NFCBean() {
        fun getUriValue() = mUri

        override fun toString(): String {
            return "UriRecord(mUri=$mUri)"
        }
    }

    /**
     * Reuses the two other record types rather than storing raw strings.
     */
    data class SmartPoster(var mTitleRecord: TextRecord, var mUriRecord: UriRecord) : NFCBean() {
        fun getTitleRecordValue() = mTitleRecord
        fun getUriRecordValue() = mUriRecord
        override fun toString(): String {
            return "SmartPoster(mTitleRecord=$mTitleRecord, mUriRecord=$mUriRecord)"
        }
    }
}
