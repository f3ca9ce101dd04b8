package com.liulishuo.sprout

import android.os.StatFs
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStatFs

/**
 * StatFs on the test host (robolectric.properties names it for every test). Robolectric's own
 * shadow reports 0 bytes for each path no test registered, which the app's start takes for a full
 * disk: DiskInspector would open its dialog at the first resume of every test. A path no test
 * registered here reports the host's disk under it; a path a test registers
 * (ShadowStatFs.registerStats) keeps the test's numbers.
 */
@Implements(StatFs::class)
class HostStatFs : ShadowStatFs() {

    @Implementation
    override fun restat(path: String) {
        super.restat(path)
        if (getBlockCount() != 0) return
        val disk = generateSequence(File(path).absoluteFile) { it.parentFile }.first { it.exists() }
        fun blocks(bytes: Long) = (bytes / BLOCK_SIZE).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        registerStats(path, blocks(disk.totalSpace), blocks(disk.freeSpace), blocks(disk.usableSpace))
        super.restat(path)
    }
}
