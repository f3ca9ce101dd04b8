/*
 * Mixes recorded dub clips over a background track and muxes an audio file with a video into the
 * camera album, reporting each outcome through IHybrid.HybridCallback. mixDubVoice validates the
 * clips, takes a destination from the OutputFileGenerator into hybridVoice and runs SoxEffect; on
 * success it hands back that path and starts an upload. exportVideo checks the files, the
 * permission and the destination before FFmpeg.mux runs. Most paths built from caller input are
 * checked with isWithin first.
 */
package com.liulishuo.sprout.jsbridge

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken
import com.liulishuo.ffmpeg.FFmpeg
import com.liulishuo.lingoplayer.utils.UriUtil
import com.liulishuo.sox.SoxEffect
import com.liulishuo.sprout.jsonparse.GsonCommonUtils
import com.liulishuo.sprout.qiniuhelper.QiniuUploader
import com.liulishuo.sprout.utils.SingleMediaScanner
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.ToastUtil
import java.io.File
import java.io.IOException

/**
 * 负责对话配音的合成与导出
 */
class HybridDubShow(
    private val generator: OutputFileGenerator
) : IHybrid {

    /**
     * Gives the mix destination; it is called once per mixDubVoice, after every clip passes
     * validation.
     */
    interface OutputFileGenerator {
        fun generateOutputPath(): String
    }

    /**
     * Last mix destination; it is set before mixing, so it keeps the path even when the mix fails.
     */
    var hybridVoice =""

    override fun mixDubVoice(
        dir: String,
        dubs: JsonArray,
        bgmName: String,
        activityId: String,
        context: Context,
        callback: IHybrid.HybridCallback
    ) {
        val bgmSrcFilePath = joinPath(dir, bgmName)
        // isWithin rejects a bgmName such as "../x.mp3" that resolves outside dir.
        if (!isWithin(File("$dir${File.separator}"), File(bgmSrcFilePath)) || !File(bgmSrcFilePath).exists()) {
            callback.onError(IHybrid.BGMNotExistedException())
            return
        }

        val startPoints = ArrayList<Double>() // 音频开始时间(秒)
        val endPoints = ArrayList<Double>()//音频结束时间(秒)，取最后一毫秒
        val audiosPath = ArrayList<String>() //音频文件地址路径

        val type = object : TypeToken<List<VoiceParam>>() {}.type
        val list = GsonCommonUtils.fromJson<List<VoiceParam>>(dubs.toString(), type)
        list?.forEach {
            // One missing clip stops the whole mix, and it is reported as a missing background
            // track.
            if (!File(it.audioFilePath).exists()) {
                callback.onError(IHybrid.BGMNotExistedException())
                return
            }
            audiosPath.add(it.audioFilePath)
            startPoints.add(it.startAt / 1000)
            // Milliseconds become seconds, and the end is pulled back one millisecond: startAt
            // 2000 with duration 1500 gives start 2.0 and end 3.499.
            endPoints.add((it.startAt + it.duration - 1) / 1000)
        }
        hybridVoice = generator.generateOutputPath()
        //合成 配音和音频
        val ret = SoxEffect.mixWithResample(
            bgmSrcFilePath,
            hybridVoice,
            audiosPath.toTypedArray(),
            startPoints.toDoubleArray(),
            endPoints.toDoubleArray()
        )
        // Only a result of 0 counts as success.
        if (ret == 0) {
            callback.onHybridVoiceReady(hybridVoice)
            val uri = UriUtil.buildRawUri(hybridVoice)
            // The upload starts after the callback gets the path, and its result is not reported.
            QiniuUploader.uploadDubShow(context, uri, activityId)
        } else {
            callback.onError(IHybrid.BGMNotExistedException())
        }
    }

    override fun exportVideo(
        dir: String,
        videoName: String,
        voicePath: String,
        exportFileName: String,
        context: Context,
        callback: IHybrid.HybridCallback
    ) {
        if (videoName.isEmpty() || voicePath.isEmpty() || !videoName.endsWith("mp4")) {
            callback.onError(IHybrid.VideoNotExistedException())
            return
        }
        // A "/data" path is used as given and skips the directory check; any other path is
        // resolved against dir.
        val voiceFile: String = if (voicePath.startsWith("/data")) {
            voicePath
        } else File(dir, voicePath).absolutePath

        val baseDir = File("$dir${File.separator}")
        if (!voicePath.startsWith("/data") && !isWithin(baseDir, File(voiceFile))) {
            callback.onError(IHybrid.VideoNotExistedException())
            return
        }
        if (!File(voiceFile).exists()) {
            callback.onError(IHybrid.VideoNotExistedException())
            return
        }
        val videoFile = "$dir${File.separator}$videoName"
        if (!isWithin(baseDir, File(videoFile)) || !File(videoFile).exists()) {
            callback.onError(IHybrid.VideoNotExistedException())
            return
        }

        // Checked only below Android 13.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && context.packageManager.checkPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                context.packageName
            ) != PackageManager.PERMISSION_GRANTED)
        {
            callback.onError(IHybrid.AlbumWriteNotAuthorizedException())
            return
        }

        // The file goes to DCIM/Camera if that folder exists, else to DCIM; isWithin rejects
        // export names that lead out of it.
        var targetFile = exportFileName + ".mp4"
        val savePath = if (File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).path, "Camera"
            ).exists()
        )
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).path, "Camera").absolutePath
        else
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).path
        targetFile = savePath + File.separator + targetFile
        if (!isWithin(File(savePath), File(targetFile))) {
            callback.onError(IHybrid.ExportToAlbumFailed())
            return
        }



        val ret = FFmpeg.mux(
            "$dir${File.separator}$videoName",
            voiceFile,
            targetFile
        )
        if (ret != 0) {
            SproutLog.d("视频合成","失败")
            callback.onError(IHybrid.ExportToAlbumFailed())
            return
        }
        // The callback fires before the toast, which is posted so that it shows on the main
        // thread.
        callback.onSuccess()
        SproutLog.d("视频合成","成功")
        //toast 弹窗
        Handler(Looper.getMainLooper()).post {
            ToastUtil.showShort(context, "保存成功")
        }
        SingleMediaScanner(context, File(targetFile))


    }

    /**
     * 拼接路径
     */
    private fun joinPath(path: String?, name: String?): String {
        return "$path${File.separator}$name"
    }

    /**
     * 判断目标文件是否位于指定目录之下
     */
    private fun isWithin(base: File, target: File): Boolean {
        // Walks up from the target's canonical parent to the canonical base, so the target must
        // lie strictly below it: base /a accepts /a/b/c.mp4 but not /a/../x, which resolves to /x;
        // an IOException counts as outside.
        return try {
            val root = base.canonicalFile
            var current: File? = target.canonicalFile.parentFile
            while (current != null) {
                if (current == root) return true
                current = current.parentFile
            }
            false
        } catch (e: IOException) {
            false
        }
    }
}
