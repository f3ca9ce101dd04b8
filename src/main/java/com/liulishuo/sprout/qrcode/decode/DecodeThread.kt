/*
 * Runs a Looper thread that hosts a DecodeHandler built with fixed format, character-set and
 * try-harder hints. The handler getter blocks until run() has created that handler, so start()
 * must be called before the first read.
 */
package com.liulishuo.sprout.qrcode.decode

import android.os.Handler
import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import com.liulishuo.sprout.qrcode.ScannerActivity
import java.lang.ref.WeakReference
import java.util.EnumMap
import java.util.concurrent.CountDownLatch

/**
 * This thread does all the heavy lifting of decoding the images.
 */
class DecodeThread(
  private val activityWeakReference: WeakReference<ScannerActivity>,
  decodeFormats: Collection<BarcodeFormat>,
  characterSet: String
) : Thread() {

  /**
   * Opened once in run(), after decodeHandler is assigned.
   */
  private val readyLatch = CountDownLatch(1)

  private val decodeHints = EnumMap<DecodeHintType, Any>(
      DecodeHintType::class.java)

  private var decodeHandler: Handler? = null

  init {
    decodeHints[DecodeHintType.POSSIBLE_FORMATS] = decodeFormats
    decodeHints[DecodeHintType.CHARACTER_SET] = characterSet
    decodeHints[DecodeHintType.TRY_HARDER] = true
  }

  val handler: Handler
    get() {

      try {
        readyLatch.await()
      } catch (ie: InterruptedException) {
        // ignored
      }

      return decodeHandler!!
    }

  override fun run() {
    Looper.prepare()
    decodeHandler = DecodeHandler(
        activityWeakReference,
        decodeHints)
    // Counted down before loop(), which blocks until the looper quits.
    readyLatch.countDown()
    Looper.loop()
  }
}
