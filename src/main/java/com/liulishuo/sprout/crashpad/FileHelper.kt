package com.liulishuo.sprout.crashpad

import android.content.Context
import java.io.File

/**
 * Where the crash handler keeps a report in the "crashpad" folder that [SproutCrashManager] gives
 * it: a finished minidump is moved into "pending" as "<report id>.dmp" with its "<report id>.meta"
 * beside it, and the files attached to the report (the annotation "attachment.txt") are under
 * "attachments/<report id>".
 */
class FileHelper(context: Context) {

    private val databaseDir: File = context.getDir("crashpad", Context.MODE_PRIVATE)

    fun getDumpDirPath(): String = File(databaseDir, "pending").path

    fun isMinidump(fileName: String): Boolean = fileName.endsWith(MINIDUMP_SUFFIX)

    /** "3f2a….dmp" gives "3f2a…"; only the file name part is read. */
    fun getReportId(fileName: String): String = File(fileName).name.removeSuffix(MINIDUMP_SUFFIX)

    fun getMinidumpPath(reportId: String): String = File(getDumpDirPath(), reportId + MINIDUMP_SUFFIX).path

    fun getMetadataPath(reportId: String): String = File(getDumpDirPath(), "$reportId.meta").path

    fun getAttachmentDirPath(reportId: String): String = File(File(databaseDir, "attachments"), reportId).path

    fun getAttachmentPath(reportId: String): String = File(getAttachmentDirPath(reportId), "attachment.txt").path

    private companion object {
        const val MINIDUMP_SUFFIX = ".dmp"
    }
}
