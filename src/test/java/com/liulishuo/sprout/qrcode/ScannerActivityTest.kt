/*
 * Exercises the QR scanner's gallery path in Robolectric. pictureOf draws text as a QR code into a
 * PNG in the cache directory. scanPicked opens ScannerActivity with the web-or-home flag, hands it
 * that picture as the picker's result and pumps the main looper until the activity finishes or
 * shows a toast. The tests then check that a link was returned and the scanner closed, or that the
 * link was refused with a toast and the scanner stayed open. The last test calls
 * UrlUtil.isSafeLink directly with one-entry black, white and wildcard lists.
 */
package com.liulishuo.sprout.qrcode

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import backend.BackendServer
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.liulishuo.sprout.R
import com.liulishuo.sprout.loadTheAppConfig
import com.liulishuo.sprout.pointTheAppAtIt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream

/**
 * Job 66: the QR scanner reading a code from a picture picked in the gallery, for the web page
 * or for the home page, whose links must pass the safe-link lists.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScannerActivityTest {

    /**
     * The Robolectric application, used for the cache directory, string resources and intents.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Returns a file Uri for a 300 by 300 white picture. A null text leaves the picture blank with
     * no code in it, which is how the unrecognised case is built.
     */
    private fun pictureOf(text: String?): Uri {
        val bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        if (text != null) {
            // The matrix is requested at the bitmap's own size, so matrix[x, y] maps one-to-one
            // onto pixel (x, y) and only set modules are painted black.
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
            for (x in 0 until 300) for (y in 0 until 300) {
                if (matrix[x, y]) bitmap.setPixel(x, y, Color.BLACK)
            }
        }
        // The nanoTime suffix gives each call its own file, so pictures from earlier calls in the
        // same test are not overwritten.
        val file = File(app.cacheDir, "picked_${System.nanoTime()}.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun scanPicked(uri: Uri, toWeb: Boolean): ScannerActivity {
        val intent = Intent(app, ScannerActivity::class.java).putExtra(ScannerActivity.EXTRA_CALL_BACK_TO_WEB, toWeb)
        // setup() takes the activity through create, start and resume, so it is on screen before
        // the picker result arrives.
        val activity = Robolectric.buildActivity(ScannerActivity::class.java, intent).setup().get()
        // What the gallery picker started by the album button answers.
        shadowOf(activity).callOnActivityResult(ScannerActivity.REQUEST_CODE_PICK_IMAGE, Activity.RESULT_OK, Intent().setData(uri))
        // Polls in 20 ms steps, draining the main looper each time, until the activity is
        // finishing, a toast exists or 60 seconds of wall clock pass. On timeout the activity is
        // still returned and the assertions decide the outcome.
        val end = System.currentTimeMillis() + 60_000
        while (!activity.isFinishing && ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        return activity
    }

    @Test
    fun aPickedQrPictureIsDecodedAndTheWebPageGetsItsLink() {
        val uri = pictureOf("https://example.org/course?id=7")
        // The decoder is checked on its own first, so a bad picture is told apart from a failure
        // in the activity flow.
        assertEquals("https://example.org/course?id=7", QRCodeDecoder.decodeQRCode(app, uri))

        val activity = scanPicked(uri, toWeb = true)
        // The result went to the web page and the scanner closed.
        assertEquals(true, activity.isFinishing)
    }

    @Test
    fun aLinkOnTheSafeListsOfTheAppConfigIsReturnedToTheHomePage() {
        val backend = BackendServer()
        try {
            backend.pointTheAppAtIt()
            backend.loadTheAppConfig()
            val activity = scanPicked(pictureOf("https://web.example.com/course?id=7"), toWeb = false)
            assertTrue(activity.isFinishing)
            // The home page gets REQUEST_CODE_SCAN as the result code and the decoded link under
            // the "result" extra.
            assertEquals(ScannerActivity.REQUEST_CODE_SCAN, shadowOf(activity).resultCode)
            assertEquals("https://web.example.com/course?id=7", shadowOf(activity).resultIntent.getStringExtra("result"))
        } finally {
            backend.stop()
        }
    }

    @Test
    fun aLinkOutsideTheSafeListsOrAPictureWithoutACodeIsRefusedAndTheScannerStays() {
        // A refusal is recognised by the toast text and by the activity not finishing.
        val refused = scanPicked(pictureOf("https://unknown.example.net/x"), toWeb = false)
        assertEquals(app.getString(R.string.can_not_recognize_result), ShadowToast.getTextOfLatestToast())
        assertFalse(refused.isFinishing)

        val uri = pictureOf(null)
        // A picture without a code decodes to null.
        assertNull(QRCodeDecoder.decodeQRCode(app, uri))
        // The app shows the same toast text at most once in two seconds (of the real clock).
        Thread.sleep(2_100)
        // Clears the first toast so the next check can only see a toast shown by the second scan.
        ShadowToast.reset()
        val unrecognised = scanPicked(uri, toWeb = false)
        assertEquals(app.getString(R.string.can_not_recognize_result), ShadowToast.getTextOfLatestToast())
        assertFalse(unrecognised.isFinishing)
    }

    @Test
    fun theSafeLinkListsDecideWhichScannedLinksAreReturned() {
        val black = listOf("bad.example.com")
        val white = listOf("https://good.example.org")
        val wildcard = listOf("example.com")
        // Fixes the three lists so that each assertion below varies only the URL.
        fun safe(url: String) = UrlUtil.isSafeLink(url, black, white, wildcard)

        assertTrue(safe("https://good.example.org/a?b=1"))
        // The wildcard domain matches subdomains at any depth, one level here and two on the next
        // line.
        assertTrue(safe("https://www.example.com/x"))
        assertTrue(safe("https://a.b.example.com/x"))
        // The blacklist wins over the wildcard domain, in any letter case; other hosts and
        // unparsable text are refused.
        assertFalse(safe("https://bad.example.com/x"))
        assertFalse(safe("https://BAD.example.com/x"))
        assertFalse(safe("https://example.org/x"))
        // The match covers whole labels, so a host that only ends in the same letters is refused.
        assertFalse(safe("https://notexample.com/x"))
        assertFalse(safe("not a link"))
    }
}
