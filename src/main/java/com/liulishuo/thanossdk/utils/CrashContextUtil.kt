/*
 * Builds crash diagnostics. It resolves a native thread id to a Java thread and turns every
 * thread's stack into a JSON report, returned as UTF-8 bytes. It also fills a
 * CommonContext.Builder with device state: root status, ROM tag, memory and storage. Root status
 * and the ROM tag are computed once and kept in companion fields, so later calls reuse the first
 * answer for the life of the process. Logcat lines for one process can be collected by running the
 * logcat binary and reading its output.
 */
package com.liulishuo.thanossdk.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.os.StatFs
import com.liulishuo.thanossdk.api.getApi
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import thanos.CommonContext
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.util.regex.Pattern

internal class CrashContextUtil {
    companion object {
        private val EMPTY = ""
        private const val TAG = "CrashHelperClass"
        /**
         * Copied into process_start_time by fillCommonContext; nothing in this class assigns it,
         * so it stays 0 unless it is set from outside.
         */
        var processStartTime: Long = 0
        /**
         * Null means the root check has not run yet; isRoot stores its first result here and never
         * clears it.
         */
        private var rootCache: Boolean? = null
        /**
         * Null until detectRomName first runs; after that it holds the tag, including "fail/fail",
         * and the properties are never read again.
         */
        private var romName: String? = null

        /**
         * Reads the thread's name from /proc/<pid>/task/<tid>/comm and returns an empty string if
         * the file cannot be read.
         */
        fun getThreadNameByNativeId(threadId: Int): String {
            val pid = android.os.Process.myPid()

            // The main thread's Linux thread id equals the process id, so its name is known
            // without a file read.
            if (pid == threadId) {
                return "main"
            }

            val filePath = String.format("/proc/%d/task/%d/comm", pid, threadId)
            var nameByNativeId = ""
            var fin: FileInputStream? = null
            try {
                fin = FileInputStream(filePath)
                val buffer = ByteArray(1024)
                // The comm file holds a short name ending in a newline, so one read of up to 1024
                // bytes gets all of it; the newline is cut below.
                val len = fin.read(buffer, 0, 1024)
                nameByNativeId = String(buffer, 0, len, Charset.forName("UTF-8"))
                val indexOfNewLine = nameByNativeId.indexOf('\n')
                if (indexOfNewLine >= 0) {
                    nameByNativeId = nameByNativeId.substring(0, indexOfNewLine)
                }
            } catch (e: IOException) {
                ThanosSelfLog.e(TAG) { e.message }
            } catch (e: Exception) {
                // Other exceptions are logged as well, so the method does not throw and returns an
                // empty name.
                ThanosSelfLog.e(TAG) { e.message }
            } finally {
                try {
                    fin?.close()
                } catch (ignore: IOException) {
                }
            }

            return nameByNativeId
        }

        /**
         * Matches by name only, so when several threads share a name the first one in
         * getAllStackTraces order is returned. An empty name matches only a thread whose name is
         * empty.
         */
        fun getThreadByName(threadName: String): Thread? {
            if ("main" == threadName) {

                return Looper.getMainLooper().thread
            }
            for (thread in Thread.getAllStackTraces().keys) {
                if (threadName == thread.name) {
                    return thread
                }
            }
            return null
        }

        /**
         * The crashed thread, if known, is added first with crashed=true. Every other live thread
         * follows with crashed=false, then package, crash details, ABI and the thread list are
         * wrapped in one JSON object.
         */
        fun buildCrashReport(context: Context?, crashedThread: Thread?, nativeCrashStackTrace: Throwable?, errorMessage: String? = null): ByteArray {

            val threadInfo = JSONArray()

            val crashedThreadNumber: Long
            if (crashedThread != null) {
                val crashTrace = JSONObject()
                crashedThreadNumber = crashedThread.id
                crashTrace.put("thread_number", crashedThreadNumber)
                crashTrace.put("thread_name", crashedThread.name)
                crashTrace.put("crashed", true)
                // A given Throwable supplies the stack from where it was thrown; otherwise the
                // thread's stack at the moment of this call is used. The value is a string holding
                // a JSON array, not a nested array.
                crashTrace.put("backtraces", if (nativeCrashStackTrace != null) nativeCrashStackTrace.stackTrace?.let { stackTraceToJson(it) }
                        else stackTraceToJson(crashedThread.stackTrace))
                threadInfo.put(crashTrace)
            }

            val allThreads = Thread.getAllStackTraces()
            for ((key, value) in allThreads) {
                // Threads are skipped by name, not id, so another thread with the same name as the
                // crashed one is left out too; with a null crashedThread no thread is skipped.
                if (crashedThread?.name == key.name) {
                    continue
                }

                val anotherThreadTrace = JSONObject()
                anotherThreadTrace.put("thread_number", key.id)
                anotherThreadTrace.put("thread_name", key.name)
                anotherThreadTrace.put("crashed", false)
                anotherThreadTrace.put("backtraces", stackTraceToJson(value))
                threadInfo.put(anotherThreadTrace)
            }

            val androidReport = JSONObject()
            androidReport.put("package_name", context?.packageName)

            // The Throwable's message takes precedence; errorMessage is written only when no
            // Throwable is given.
            if (nativeCrashStackTrace != null) {
                androidReport.put("crash_class", nativeCrashStackTrace.javaClass)
                androidReport.put("crash_message", nativeCrashStackTrace.message)
            } else if(errorMessage != null) {
                androidReport.put("crash_message", errorMessage)
            }

            androidReport.put("cpu_architecture", getCpuAbi())
            androidReport.put("thread_info", threadInfo)

            return androidReport.toString().toByteArray(Charsets.UTF_8)
        }

        @Throws(JSONException::class)
        fun stackTraceToJson(stackTraces: Array<StackTraceElement>): String {
            val result = JSONArray()
            for (stacktrace in stackTraces) {
                val element = JSONObject()
                element.put("declaringClass", stacktrace.className)
                element.put("methodName", stacktrace.methodName)
                element.put("fileName", stacktrace.fileName)
                element.put("lineNumber", stacktrace.lineNumber)
                result.put(element)
            }

            return result.toString()
        }

        /**
         * crashedPid is used as a thread id. If it equals this process's pid, the main thread is
         * chosen. If the name lookup fails, crashedThread is null and every thread is listed as
         * not crashed.
         */
        fun buildCrashReportForPid(context: Context?, crashedPid: Int): ByteArray {
            val crashedThreadName = getThreadNameByNativeId(crashedPid)
            val crashedThread = getThreadByName(crashedThreadName)
            return buildCrashReport(context, crashedThread, null)
        }

        fun fillCommonContext(context: Context?, commonContext: CommonContext.Builder) {

            commonContext.system_integrity = if (isRoot) CommonContext.SystemIntegrityState.ROOTED else CommonContext.SystemIntegrityState.NORMAL

            commonContext.process_start_time = processStartTime

            // Milliseconds are scaled to microseconds, e.g. 1,700 ms becomes 1,700,000 µs, so the
            // precision stays at whole milliseconds.
            commonContext.exception_time_usec = System.currentTimeMillis()*1000

            commonContext.android_rom_name = detectRomName()

            commonContext.application_state = if (getApi().isAppForeground()) CommonContext.ApplicationState.FOREGROUND else CommonContext.ApplicationState.BACKGROUND

            val actManager = context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            if (actManager != null) {
                val memInfo = ActivityManager.MemoryInfo()
                actManager.getMemoryInfo(memInfo)
                commonContext.free_memory_size = memInfo.availMem
                // totalMem is read only from API 16; on older devices used_memory_size is left
                // unset.
                if (Build.VERSION.SDK_INT >= 16) {
                    commonContext.used_memory_size = memInfo.totalMem - memInfo.availMem
                }
            }

            val phoneStorage = Environment.getDataDirectory()
            val path = phoneStorage.absolutePath
            val statFs = StatFs(path)
            // Before API 18 StatFs gives Int block counts, so they are widened before the
            // multiply. For example, 1,000,000 blocks × 4096 bytes is 4,096,000,000, above the Int
            // maximum of 2,147,483,647.
            if (Build.VERSION.SDK_INT < 18) {
                commonContext.free_storage_size = statFs.availableBlocks.toLong() * statFs.blockSize
                // Used space is total minus free, reusing the free value stored just above.
                commonContext.used_storage_size = statFs.blockCount.toLong() * statFs.blockSize - commonContext.free_storage_size
            } else {
                commonContext.free_storage_size = statFs.availableBytes
                commonContext.used_storage_size = statFs.totalBytes - commonContext.free_storage_size
            }

            val externalStorage = Environment.getExternalStorageDirectory()
            val externalStoragePath = externalStorage.absolutePath
            // External storage is measured the same way as the data partition.
            val externalStatFs = StatFs(externalStoragePath)
            if (Build.VERSION.SDK_INT < 18) {
                commonContext.free_ext_storage_size = externalStatFs.availableBlocks.toLong() * externalStatFs.blockSize
                commonContext.used_ext_storage_size = externalStatFs.blockCount.toLong() * externalStatFs.blockSize - commonContext.free_ext_storage_size
            } else {
                commonContext.free_ext_storage_size = externalStatFs.availableBytes
                commonContext.used_ext_storage_size = externalStatFs.totalBytes - commonContext.free_ext_storage_size
            }
        }


        /**
         * Three checks run in order and the first positive one wins: the Superuser.apk file, any
         * output from `which su`, then "test-keys" in Build.TAGS. An exception in a check counts
         * as not rooted for that check, and the final answer is cached.
         */
        val isRoot: Boolean
            get() {
                if (rootCache != null) {
                    return rootCache!!
                }
                try {
                    val su = File("/system/app/Superuser.apk")
                    if (su.exists()) {
                        rootCache = true
                        return true
                    }
                } catch (e: Throwable) {
                }

                var process: Process? = null
                try {
                    // which prints a path when su is found and nothing otherwise, so any first
                    // line counts as rooted; the process is destroyed on every path.
                    process = Runtime.getRuntime().exec("which su")
                    val `in` = BufferedReader(
                            InputStreamReader(process.inputStream))
                    if (`in`.readLine() != null) {
                        rootCache = true
                        process.destroy()
                        return true
                    } else {
                        process.destroy()
                    }
                } catch (t: Throwable) {
                    if (process != null) {
                        process.destroy()
                    }
                }

                val buildTags = Build.TAGS
                if (buildTags != null && buildTags.contains("test-keys")) {
                    rootCache = true
                    return true
                }

                rootCache = false
                return false
            }


        /**
         * Runs getprop through the shell and parses its output into a map. The first
         * vendor-specific key found, in the fixed order below, chooses the tag.
         */
        fun detectRomName(): String {
            if (romName != null) {
                return romName as String
            }
            // getprop prints lines like "[a.b]: [c]": group 1 captures "a.b" and group 2 captures
            // "c", and the value may be empty.
            val prop = Pattern.compile("\\[(.+)\\]: \\[(.*)\\]")
            val info = LinkedHashMap<String, String>()
            // A shell that cannot be started gives no properties instead of failing.
            val result = runCatching {
                CommandUtil.execCommands(arrayOf("/system/bin/sh", "-c", "getprop")).stdout
            }.getOrNull()
            if (result != null) {
                for (str in result) {
                    val m = prop.matcher(str)
                    if (m.find()) {
                        val key = m.group(1)
                        val value = m.group(2)
                        // If a key appears twice, the later value replaces the earlier one.
                        info.put(key, value)
                    }
                }
            }
            val romTag: String
            // Branch order decides the tag when several keys exist. A second key that is absent is
            // concatenated as the text "null".
            if (info.containsKey("ro.miui.ui.version.name")) {
                romTag = "XiaoMi/MIUI/" + info["ro.miui.ui.version.name"]

            } else if (info.containsKey("ro.build.version.emui")) {
                romTag = "HuaWei/EMOTION/" + info["ro.build.version.emui"]

            } else if (info.containsKey("ro.build.version.opporom")) {
                romTag = "Oppo/COLOROS/" + info["ro.build.version.opporom"]

            } else if (info.containsKey("ro.vivo.os.build.display.id")) {
                romTag = "vivo/FUNTOUCH/" + info["ro.vivo.os.build.display.id"]

            } else if (info.containsKey("ro.lenovo.series")) {
                romTag = "Lenovo/VIBE/" + info["ro.build.version.incremental"]

            } else if (info.containsKey("ro.build.nubia.rom.name")) {
                romTag = "Zte/NUBIA/" + info["ro.build.nubia.rom.name"] + "_" + info["ro.build.nubia.rom.code"]

            } else if (info.containsKey("ro.meizu.product.model")) {
                romTag = "Meizu/FLYME/" + info["ro.build.display.id"]

            } else if (info.containsKey("ro.aa.romver")) {
                romTag = "htc/" + info["ro.aa.romver"] + "/" + info["ro.build.description"]

            } else if (info.containsKey("ro.lewa.version")) {
                romTag = "tcl/" + info["ro.lewa.version"] + "/" + info["ro.build.description"]

            } else if (info.containsKey("ro.gn.gnromvernumber")) {
                romTag = "amigo/ro.gn.gnromvernumber/" + info["ro.build.display.id"]

            } else {
                // Used when no key matched or getprop gave no output; this tag is cached like any
                // other.
                romTag = "fail/fail"
            }

            romName = romTag
            return romName as String
        }

        /**
         * Dumps the newest logcat lines in threadtime format and keeps only those from processId;
         * returns an empty string if nothing could be read.
         */
        fun getLogcatByBufferName(processId: Int, lines: Int): String {
            val builder = StringBuilder()
            val isAndroidN = Build.VERSION.SDK_INT >= 24
            val pidString = processId.toString()
            // threadtime prints the pid between spaces, so padding it keeps pid 12 from matching
            // inside 123.
            val pidConditionWithSpace = " $pidString "
            val commandArray = arrayListOf<String>()
            commandArray.add("/system/bin/logcat")
            commandArray.add("-d")
            commandArray.add("-v")
            commandArray.add("threadtime")
            commandArray.add("-t")
            // From API 24, --pid filters inside logcat, so exactly `lines` are asked for. Older
            // versions filter afterwards, so 20% more are requested (100 becomes 120), and the
            // result may still be shorter.
            commandArray.add(if (isAndroidN) "$lines" else "${(lines * 1.2).toInt()}")
            if (isAndroidN) {
                commandArray.add("--pid")
                commandArray.add(pidString)

            }

            ThanosSelfLog.d(TAG) { "commandArray $commandArray" }

            var br: BufferedReader? = null
            try {
                val proc = ProcessBuilder().command(commandArray).start()
                br = BufferedReader(InputStreamReader(proc.inputStream))

                var str: String? = br.readLine()
                while (str != null) {
                    // before Android N logcat cannot filter by pid, so lines are filtered here
                    if (isAndroidN || str.contains(pidConditionWithSpace)) {
                        builder.append(str).append("\n")
                    }
                    str = br.readLine()
                }
            } catch (e: Exception) {
                // A failed start or read is logged, and whatever lines were already collected are
                // returned.
                ThanosSelfLog.e(TAG) { "Util run logcat command failed$e" }
            } finally {
                try {
                    br?.close()
                } catch (ignore: IOException) {
                }

            }

            return builder.toString()
        }

        fun getCpuAbi(): String {
            // From API 21 the first SUPPORTED_ABIS entry is the device's preferred ABI; older
            // versions use CPU_ABI.
            return if (Build.VERSION.SDK_INT >= 21) Build.SUPPORTED_ABIS.first() else Build.CPU_ABI
        }
    }
}
