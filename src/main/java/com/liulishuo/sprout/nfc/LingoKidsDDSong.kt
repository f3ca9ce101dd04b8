/*
 * Parses an NFC text record's JSON into a song entry, keeping it only when its type field names
 * this song kind.
 */
package com.liulishuo.sprout.nfc

import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.jsonparse.JsonHelper

data class LingoKidsDDSong(
    val type: String,
    val url: String,
    val thumbUrl: String,
    val title: String,
    val uuid: String
) : SPKeepable {
    companion object {
        fun fromTextRecord(data: NFCBean.TextRecord): LingoKidsDDSong? {

            return try {
                val songBean = JsonHelper.fromJson<LingoKidsDDSong>(data.mText, LingoKidsDDSong::class.java)
                // A null parse result or any other type string yields null, so callers get a song
                // only from matching tags.
                if (songBean?.type == "sprout_lingokids_dds_song") {
                    songBean
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
        }
    }

    override fun toString(): String {
        return "type: " + type + "  url:" + url + "  thumbUrl:" + thumbUrl +
                "  title: " + title + "  uuid:" + uuid
    }
}
