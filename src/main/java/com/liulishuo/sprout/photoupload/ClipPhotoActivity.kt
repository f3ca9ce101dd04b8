/*
 * Opens the gallery or camera for one photo, compresses it, uploads it, and then closes. It asks
 * for permissions on the first `onResume`. If a permission is refused, it either shows a dialog
 * that leads to the app settings or finishes. Results from the picker or camera come back through
 * `onActivityResult` as a file path, and the Rx chains pass that path on to compression on the io
 * scheduler and then to the upload. Each outcome hides the loading state, deletes the local files
 * it made, sends either the upload result or an "error:" string to
 * `CoherenceHelper.senderMainToWeb`, and finishes.
 */
package com.liulishuo.sprout.photoupload

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.os.StrictMode
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.liulishuo.sprout.R
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.base.AppSchedulerProvider
import com.liulishuo.sprout.base.BaseActivity
import com.liulishuo.sprout.instrument.CoherenceHelper
import com.liulishuo.sprout.photoupload.compress.CompressHelper
import com.liulishuo.sprout.qiniuhelper.QiniuUploader
import com.liulishuo.sprout.utils.PermissionHelper
import com.liulishuo.sprout.utils.StorageUtils
import com.liulishuo.sprout.utils.showDialog
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import java.io.File

class ClipPhotoActivity : BaseActivity() {

    companion object {
        const val TYPE_GALLERY = 1
        const val TYPE_CAMERA = 2

        const val EXTRA_PHOTO_TYPE = "photo_type"
        const val EXTRA_NEED_CLIP = "need_clip"

        /**
         * `needClip` defaults to false, so callers that leave it out get the compress-and-upload
         * path.
         */
        fun launch(context: Context, photoType: Int, needClip: Boolean = false) {
            val intent = Intent(context, ClipPhotoActivity::class.java)
            intent.putExtra(EXTRA_PHOTO_TYPE, photoType)
            intent.putExtra(EXTRA_NEED_CLIP, needClip)
            context.startActivity(intent)
        }
    }

    /**
     * Holds the file the camera is asked to write into. It is set only when the camera intent is
     * built and is read back when the capture result arrives.
     */
    private var tempFile: File? = null
    private var needClip = false
    private var photoType: Int = TYPE_GALLERY
    /**
     * The codes 10 and 11 are permission request codes. The codes 100 and 101 are activity-result
     * codes, and their distinct values let `onActivityResult` tell a gallery pick from a camera
     * capture.
     */
    private var STORAGE_PERMISSION_REQUEST_CODE = 10
    private var cameraRequestCode = 11
    private var pickRequestCode = 100
    private var captureRequestCode = 101

    override fun getLayoutId() = R.layout.activity_upload_photo

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
        }
    }

    /**
     * Makes sure the picker, the camera or the permission request runs once per instance. Without
     * it, returning from the picker, the camera or the permission prompt would resume the activity
     * and launch them again.
     */
    private var firstResume = true

    override fun onResume() {
        super.onResume()
        // The extras are read again on every resume, but only the first resume acts on them.
        photoType = intent.getIntExtra(EXTRA_PHOTO_TYPE, TYPE_GALLERY)
        needClip = intent.getBooleanExtra(EXTRA_NEED_CLIP, false)
        if (!firstResume) {
            return
        }
        firstResume = false
        // Any type other than `TYPE_GALLERY` goes to the camera branch.
        if (photoType == TYPE_GALLERY) {

            fun openGallery() {
                val intent = Intent(Intent.ACTION_PICK)
                intent.type = "image/*"
                startActivityForResult(intent, pickRequestCode)
            }

            // The picked photo is read from its file path, which from API 33 takes READ_MEDIA_IMAGES
            // instead of the storage pair.
            PermissionHelper.requestPermission(this, STORAGE_PERMISSION_REQUEST_CODE,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
                    else arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                    object : PermissionHelper.CallBack {
                        override fun onAllGranted() {
                            openGallery()
                        }

                        override fun onPermissionsResult(permissions: Array<PermissionHelper.PermissionResult>) {
                            // Only the first permission result decides. If its `notAsk` flag is
                            // set, the settings dialog is shown; otherwise the screen closes.
                            if (permissions[0].notAsk) {
                                showPermissionDialog(false)
                            } else {
                                finish()
                            }
                        }
                    })

        } else {
            PermissionHelper.requestPermission(this, cameraRequestCode,
                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                    object : PermissionHelper.CallBack {
                        override fun onAllGranted() {
                            // The name comes from the current time in milliseconds, giving for
                            // example 1700000000000.jpg inside the storage directory.
                            tempFile = File(StorageUtils.getStorageDir(context), System.currentTimeMillis().toString() + ".jpg")
                            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {            //如果在Android7.0以上,使用FileProvider获取Uri
                                // On Android 7.0 and above, the camera app gets a content Uri from
                                // `FileProvider` plus a write grant for it. The same authority
                                // string is used again when the result is handled.
                                intent.flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this@ClipPhotoActivity, "com.liulishuo.sprout.fileProvider", tempFile!!))
                            } else {
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile))
                            }
                            startActivityForResult(intent, captureRequestCode)
                        }

                        override fun onPermissionsResult(permissions: Array<PermissionHelper.PermissionResult>) {
                            if (permissions[0].notAsk) {
                                showPermissionDialog(true)
                            } else {
                                finish()
                            }
                        }
                    })
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must pick one of the two buttons, and both close
     * this activity.
     */
    private fun showPermissionDialog(isCamera: Boolean) {
        AlertDialog.Builder(this)
                .setTitle(getString(if (isCamera) R.string.can_not_open_camera else R.string.can_not_open_gallery))
                .setMessage(getString(if (isCamera) R.string.can_not_scan_hint else R.string.can_not_open_gallery_hint))
                .setPositiveButton(getString(R.string.go_for_setup)) { dialog, _ ->
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    // The `package:` Uri opens this app's own details page in system settings.
                    val uri = Uri.parse("package:$packageName")
                    intent.data = uri
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    dialog.dismiss()
                    // The activity finishes right after opening settings, so granting the
                    // permission there does not resume the upload. The flow has to be launched
                    // again.
                    finish()
                }
                .setNegativeButton(getString(R.string.give_up)) { dialog, _ ->
                    dialog.dismiss()
                    finish()
                }
                .setCancelable(false)
                .create()
                .showDialog()
    }

    /**
     * Passes the result on to `PermissionHelper` with the request code used in `onResume`, so it
     * can be matched to the callback passed there.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.handlePermissionResult(this, requestCode, permissions, grantResults)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            -1 -> {
                finish()
            }

            else -> {
                // A cancelled pick gives null data, and `getImagePath` then returns "", so the
                // empty check closes the screen.
                if (requestCode == pickRequestCode) {
                    val imageUri = data?.data
                    val path = getImagePath(this, imageUri)
                    if (path.isNullOrEmpty()) {
                        finish()
                    }else{
                        onImageSelected(path, false)
                    }
                } else if (requestCode == captureRequestCode) {
                    // If `tempFile` is null, for example because this instance never built the
                    // camera intent, the screen finishes.
                    tempFile?.let {
                        val imageUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            FileProvider.getUriForFile(this, "com.liulishuo.sprout.fileProvider", it)
                        } else {
                            Uri.fromFile(it)
                        }
                        // The camera writes the file only on a successful capture, so a missing
                        // file is treated as cancelled or failed.
                        if (!it.exists()) {
                            // 异常情况
                            finish()
                        } else {
                            onImageSelected(it.absolutePath, true)
                        }
                    } ?: finish()
                }
            }
        }
    }

    private fun onImageSelected(path: String, needDelete: Boolean) {
        if (needClip) {
            finish()
        } else {
            compressAndUpload(path, needDelete)
        }
    }

    /**
     * Compression runs on the io scheduler and the result is handled on the ui scheduler. The
     * loading state turned on here is turned off in the error branch, or later by `uploadFile`.
     */
    private fun compressAndUpload(path: String, needDeleteFile: Boolean) {

        setLoading(true)
        // Emits the compressed file's path or an error, and never completes. The subscriber only
        // needs the single value.
        val upload = Observable.create<String> {
            try {
                val file = CompressHelper.getDefault(applicationContext).compressToFile(File(path))
                it.onNext(file.absolutePath)
            } catch (e: Exception) {
                it.onError(e)
            }
        }.subscribeOn(AppSchedulerProvider().io())
                .observeOn(AppSchedulerProvider().ui())
                .subscribe({
                    // After the compressed file is handed to the upload, the original camera file
                    // (`needDeleteFile` true) is deleted. A gallery original (false) is kept.
                    uploadFile(it)
                    if (needDeleteFile) {
                        deleteLocalFile(path)
                    }
                }, {
                    // If compression fails, the camera original is still removed, and the screen
                    // closes without calling `onUploadedPhoto`.
                    setLoading(false)
                    if (needDeleteFile) {
                        deleteLocalFile(path)
                    }
                    finish()
                })
        addDisposable(upload)
    }

    /**
     * Any exception from the delete is printed and swallowed, so cleanup never interrupts the flow
     * around it.
     */
    private fun deleteLocalFile(path: String) {
        try {
            val file = File(path)
            file.delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * `path` here is the compressed file, which is deleted on both success and error. The string
     * emitted by the uploader is passed on unchanged to `onUploadedPhoto`.
     */
    private fun uploadFile(path: String) {
        QiniuUploader.uploadImageFile(SproutApplication.context!!, Uri.fromFile(File(path)), "user/image")
                .subscribeOn(AppSchedulerProvider().io())
                .observeOn(AppSchedulerProvider().ui())
                .subscribe(object : Observer<String> {
                    override fun onSubscribe(d: Disposable) {
                        // Registered with `addDisposable`, like the compression subscription.
                        addDisposable(d)
                    }

                    override fun onError(e: Throwable) {
                        deleteLocalFile(path)
                        setLoading(false)
                        // The receiver gets "error:" followed by the exception's `toString()`, so
                        // a failure comes back as a string on the same call as a success.
                        CoherenceHelper.senderMainToWeb.onUploadedPhoto("error:$e")
                        finish()
                    }

                    override fun onComplete() {}

                    override fun onNext(it: String) {
                        setLoading(false)
                        deleteLocalFile(path)
                        // Only the first emitted value matters in practice, because `finish()`
                        // runs right after it.
                        CoherenceHelper.senderMainToWeb.onUploadedPhoto(it)
                        finish()
                    }
                })
    }

    /**
     * 根据 Uri 获取图片绝对路径，解决 Android 4.4 以上版本 Uri 转换
     *
     * @param imageUri 图片 Uri
     */
    private fun getImagePath(context: Context, imageUri: Uri?): String? {
        // Starts as "", so a null Uri or a scheme other than content or file yields an empty
        // string. A query with no row also leaves "". A null column value or a null Uri path can
        // return null.
        var imagePath: String? = ""
        if (imageUri != null) {
            val uriScheme = imageUri.scheme
            if (TextUtils.equals(ContentResolver.SCHEME_CONTENT, uriScheme)) {
                // Media document Uris carry an id rather than a path, so the path is looked up in
                // the external images table by that id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, imageUri)
                        && "com.android.providers.media.documents" == imageUri.authority) { // 如果是 document 类型的 Uri，则通过 document id 来进行处理
                    // A document id such as "image:1234" splits into ["image", "1234"]. Element 1,
                    // "1234", is used as the `_ID` selection argument.
                    val documentId = DocumentsContract.getDocumentId(imageUri)
                    // 使用':'分割
                    val id = documentId.split(":").dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                    val columns = arrayOf(MediaStore.Images.Media.DATA)
                    val selection = MediaStore.Images.Media._ID + "=?"
                    val selectionArgs = arrayOf<String>(id)
                    // 获取图片的路径
                    var cursor: Cursor? = null
                    try {
                        // Only the `DATA` column is requested, and only the first row is read.
                        cursor = context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection, selectionArgs, null)
                        if (cursor != null && cursor.moveToFirst()) {
                            val columnIndex = cursor.getColumnIndex(columns[0])
                            imagePath = cursor.getString(columnIndex)
                        }
                    } finally {
                        // The cursor is closed in `finally`, so it is released even if the query
                        // or the read throws.
                        cursor?.close()
                    }
                } else { // 如果是 content 类型的 Uri
                    val columnName = MediaStore.Images.Media.DATA
                    val imageProjection = arrayOf(columnName)

                    var cursor: Cursor? = null
                    try {
                        // Other content Uris are queried directly for their `DATA` column.
                        cursor = context.contentResolver.query(imageUri, imageProjection, null, null, null)
                        if (cursor != null && cursor.moveToFirst()) {
                            val columnIndex = cursor.getColumnIndex(imageProjection[0])
                            imagePath = cursor.getString(columnIndex)
                        }
                    } finally {
                        cursor?.close()
                    }
                }
            } else if (TextUtils.equals(ContentResolver.SCHEME_FILE, uriScheme)) { // file 类型的 Uri，直接获取图片对应的路径
                // For a `file` Uri the path is taken directly from the Uri, with no query.
                imagePath = imageUri.path
            }
        }
        return imagePath
    }
}
