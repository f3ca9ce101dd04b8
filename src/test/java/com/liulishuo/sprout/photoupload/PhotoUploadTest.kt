/*
 * Tests the photo screens against a fake backend, with the signed-in user's token shared through a
 * TokenAuth. The two upload tests start UploadPhotoActivity from a bare host activity. They build
 * every activity the screen starts by hand and hand back each result with receiveResult, so
 * picking and cropping happen without any user. A picked photo goes through CropActivity, is
 * compressed and uploaded, and its URL reaches the callback registered with FlutterHelper. A
 * cancelled pick closes the screen without an upload. A third test opens PreviewPhotoActivity and
 * saves its photo through the long-press dialog.
 */
package com.liulishuo.sprout.photoupload

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.widget.ImageView
import backend.BackendServer
import com.liulishuo.sprout.R
import com.liulishuo.sprout.TokenAuth
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.flutter.channels.FlutterChannelError
import com.liulishuo.sprout.flutter.channels.FlutterMethodCallback
import com.liulishuo.sprout.idleUntil
import com.liulishuo.sprout.photoupload.clip.CropActivity
import com.liulishuo.sprout.pointTheAppAtIt
import com.liulishuo.sprout.signIn
import com.liulishuo.sprout.utils.Config
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Jobs 64 and 65: a photo picked on the upload screen the web and Flutter bridges launch, cropped,
 * compressed and uploaded; and a photo previewed and saved to the album by a long press.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoUploadTest {

    private val server = BackendServer()
    private val token = TokenAuth()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Hands the TokenAuth to the app's wiring before it holds a value; signIn fills it next,
        // and the same token is stored with the user.
        server.pointTheAppAtIt(token)
        token.value = server.signIn("13800000003")
        UserManager.saveUser(User("1", "u1", token.value, null, null))
    }

    @After
    fun tearDown() {
        // Each test creates its own server, so it is stopped after every test.
        server.stop()
    }

    /**
     * Writes a 1200×800 solid blue PNG into the cache directory, where the upload test later
     * checks that it survives the cleanup.
     */
    private fun photoFile(name: String): File {
        val bitmap = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val photo = File(app.cacheDir, name)
        FileOutputStream(photo).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return photo
    }

    @Test
    fun aPickedPhotoIsCroppedCompressedUploadedAndItsUrlHandedToFlutter() {
        // Granting the media permission up front keeps the screen from stopping at a permission
        // request before the gallery opens.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // Collects both successes and errors; the test waits until something arrives, then expects
        // exactly one String.
        val results = ArrayList<Any?>()
        // As the Flutter bridge does: the callback waits in FlutterHelper, gallery with clip.
        FlutterHelper.registerCallback(object : FlutterMethodCallback {
            override fun onSuccess(result: Any?) { results += result }
            override fun onError(error: FlutterChannelError) { results += error }
        })
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        UploadPhotoActivity.launch(host, UploadPhotoActivity.PHOTO_TYPE_GALLERY, true, true)
        val activity = Robolectric.buildActivity(UploadPhotoActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Answers the gallery pick with a file URI to the generated photo.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photoFile("picked.png"))))

        val crop = shadowOf(activity).nextStartedActivityForResult
        // Creating CropActivity is enough for it to set its result; that result is then passed
        // back to the upload screen unchanged.
        val cropper = Robolectric.buildActivity(CropActivity::class.java, crop.intent).setup().get()
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        idleUntil("the upload") { results.isNotEmpty() }

        // The callback receives a JSON string whose url field names the uploaded file.
        val url = JSONObject(results.single() as String).getString("url")
        val (target, bytes) = server.received("qiniuUploads").single() as Pair<*, *>
        // The storage key is "sprout/" plus the URL's last path segment, e.g. ".../abc.jpg" gives
        // "sprout/abc.jpg".
        assertEquals("sprout/" + url.substringAfterLast('/'), target)
        val uploaded = BitmapFactory.decodeByteArray(bytes as ByteArray, 0, bytes.size)
        // The 1200×800 source arrives at the backend as a 512×512 image.
        assertEquals(512, uploaded.width)
        assertEquals(512, uploaded.height)
        // The crop output and the compressed copy are temporary; the picked photo stays.
        assertTrue(app.cacheDir.walk().none { it.name.startsWith("crop_") || it.name.startsWith("compressed_") })
        assertTrue(File(app.cacheDir, "picked.png").exists())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theGalleryOpensAndACancelledPickUploadsNothingAndClosesTheScreen() {
        // The cropping screen reads the picked photo's file too: it asks for the media permission first.
        val clip = Robolectric.buildActivity(ClipPhotoActivity::class.java).setup().get()
        // The permission is not granted yet at this point, so the cropping screen's request is
        // visible, and exactly this one permission is asked for.
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES), shadowOf(clip).lastRequestedPermission?.requestedPermissions?.toList())
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // As the web bridge launches it: gallery, no clip.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        UploadPhotoActivity.launch(host, UploadPhotoActivity.PHOTO_TYPE_GALLERY)
        val intent = shadowOf(host).nextStartedActivity
        val activity = Robolectric.buildActivity(UploadPhotoActivity::class.java, intent).setup().get()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, picker.intent.action)
        // A cancelled pick comes back with no data at all.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)

        assertTrue(activity.isFinishing)
        assertTrue(server.received("qiniuUploads").isEmpty())
    }

    @Test
    fun aLongPressOnThePreviewSavesThePhotoToTheAlbum() {
        val photo = photoFile("preview.png")
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Opens the preview at index 0 of a one-photo list.
        PreviewPhotoActivity.start(host, 0, arrayListOf<String?>(photo.absolutePath))
        val intent = shadowOf(host).nextStartedActivity
        val activity = Robolectric.buildActivity(PreviewPhotoActivity::class.java, intent).setup().get()
        val image = activity.findViewById<ImageView>(R.id.iv_preview_photo)
        // The drawable is set only after the image has loaded, so the test waits for it.
        idleUntil("the preview") { image.drawable != null }
        assertNotNull(image.drawable)

        image.performLongClick()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.tv_photo_save).performClick()
        // Runs the posted save work so that the file and the toast exist before the checks.
        ShadowLooper.idleMainLooper()

        // Saved photos go to the public Pictures directory, in a folder named after the package;
        // one .jpg is expected even though the source is a PNG.
        val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app.packageName)
        assertEquals(1, album.listFiles()!!.count { it.name.endsWith(".jpg") })
        assertEquals(app.getString(R.string.save_success), ShadowToast.getTextOfLatestToast())
        assertTrue(!activity.isFinishing)

        // An index past the end of the list closes the preview at once.
        val past = Robolectric.buildActivity(PreviewPhotoActivity::class.java,
            Intent(intent).putExtra(PreviewPhotoActivity.EXTRA_CURRENT, 1)).setup().get()
        // With a one-photo list, index 1 lies past the end, so the screen finishes during setup.
        assertTrue(past.isFinishing)
    }
}
