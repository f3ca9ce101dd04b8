/*
 * Builds the DownloadItem list that the downloader works from, and computes the hex MD5 used to
 * verify each downloaded file. getDownloadItems turns three texts into items. One is a JSON asset
 * in the APK, and two are files in the app's native library directory. The asset and libflutter.so
 * are required and throw when they cannot be read, while libapp.so is skipped when it is absent.
 */
package com.liulishuo.flutter_dynamic_library

import android.content.Context
import com.liulishuo.flutter_dynamic_library.log.DLogger
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Scanner

/**
 * 解析待下载资源的元数据，并计算文件的 MD5。
 */
internal object ParseUtils {
  private val TAG = ParseUtils::class.java.simpleName
  /**
   * 获取元数据
   */
  fun getDownloadItems(
      context: Context
  ): List<DownloadItem> {
    // The list always starts with the asset item, then libapp.so when it is readable, then
    // libflutter.so.
    val desList: MutableList<DownloadItem> = ArrayList()
    val downloadJson = readAssetText("flutter_assets/flutter_assets_output.json", context)
      ?: throw Exception("file flutter_assets_output.json parse fail or not exist")

    desList.add(
        DownloadItem(
            downloadJson
        )
    )
    val srcDirFile = File(context.applicationInfo.nativeLibraryDir)

    // A missing or unreadable libapp.so yields null and is simply left out, unlike libflutter.so
    // below.
    val appDownloadItem = readDownloadItem(srcDirFile, "libapp.so")
    if (appDownloadItem != null) {
      desList.add(appDownloadItem)
    }

    val flutterDownloadItem = readDownloadItem(srcDirFile, "libflutter.so")
    flutterDownloadItem ?: throw Exception("file libflutter.so parse fail or not exist")
    desList.add(flutterDownloadItem)

    return desList
  }

  private fun readDownloadItem(dirFile: File, name: String): DownloadItem? {
    var scanner: Scanner? = null
    return try {
      val file = File(dirFile, name)
      val length = file.length()
      // The length only sizes the buffer. A missing file has length 0, then the Scanner throws and
      // the method returns null.
      val sb = StringBuilder(length.toInt())
      scanner = Scanner(file)
      val lineSeparator = System.getProperty("line.separator")
      // Every line, including the last, is followed by the platform line separator, so the text
      // keeps its line breaks.
      while (scanner.hasNextLine()) {
        sb.append(scanner.nextLine())
        sb.append(lineSeparator)
      }
      DownloadItem(sb.toString())
    } catch (e: Exception) {
      DLogger.debug(TAG, "parseSoByName error, name $name")
      null
    } finally {
      scanner?.close()
    }
  }

  /**
   * 读取 apk Asset 下文本文件的内容
   *
   * @param fileName 要读取的文件
   * @return 任何failed导致抛异常，则返回null，表示读取失败
   */
  private fun readAssetText(fileName: String?, context: Context): String? {
    return try {
      val stringBuilder = StringBuilder()
      val assetManager = context.assets
      assetManager.locales
      // Lines are joined without separators, so this text loses its line breaks. A null fileName
      // fails on the !! and, like any other failure, returns null.
      BufferedReader(InputStreamReader(context.assets.open(fileName!!))).use { bf ->
        var line: String?
        line = bf.readLine()
        while (line != null) {
          stringBuilder.append(line)
          line = bf.readLine()
        }
      }
      stringBuilder.toString()
    } catch (e: Throwable) {
      null
    }
  }

  fun computeMd5(file: File): String? {
    var inputStream: InputStream? = null
    return try {
      val digester = MessageDigest.getInstance("MD5")
      inputStream = FileInputStream(file)
      val bytes = ByteArray(8192)
      var byteCount: Int
      // Reads 8 KB chunks until read returns -1, so a large file is never held in memory whole.
      while (inputStream.read(bytes).also { byteCount = it } > 0) digester.update(bytes, 0, byteCount)
      val digest = digester.digest()
      // Signum 1 keeps the value non-negative, and toString(16) drops leading zero digits. The
      // padding restores 32 characters: a digest starting with byte 0x0a gives 31 digits and gets
      // one '0' prepended.
      val bi = BigInteger(1, digest)
      String.format("%32s", bi.toString(16)).replace(' ', '0')
    } catch (e: Exception) {
      // Any failure, including a missing file, yields null rather than an exception.
      DLogger.debug(TAG, "Md5Util generate md5 fail: $e")
      null
    } finally {
      try {
        inputStream?.close()
      } catch (e: IOException) {
        e.printStackTrace()
      }
    }
  }
}
