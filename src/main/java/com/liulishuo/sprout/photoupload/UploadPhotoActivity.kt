/*
 * Gets one photo from the gallery or the camera, optionally crops it, compresses it, uploads it
 * and reports the result, then closes itself. Control runs from launch through the permission
 * prompt in the first onResume, the system picker or camera, and onActivityResult. From there it
 * goes to the cropper or straight to compression, then to upload. The launch extras, tempFile and
 * the request codes are shared across these steps. The uploaded URL, or an error, goes to the
 * FlutterHelper callback when cropping was requested and a callback exists, otherwise to
 * CoherenceHelper.senderMainToWeb.
 */
package com.liulishuo.sprout.photoupload

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.os.StrictMode
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.Html
import android.text.TextUtils
import androidx.core.content.FileProvider
import com.liulishuo.sprout.R
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.base.AppSchedulerProvider
import com.liulishuo.sprout.base.BaseActivity
import com.liulishuo.sprout.flutter.channels.FlutterChannelError
import com.liulishuo.sprout.instrument.CoherenceHelper
import com.liulishuo.sprout.photoupload.clip.BasePhotoBuilder
import com.liulishuo.sprout.photoupload.clip.MyTool
import com.liulishuo.sprout.photoupload.compress.CompressHelper
import com.liulishuo.sprout.qiniuhelper.QiniuUploader
import com.liulishuo.sprout.utils.PermissionHelper
import com.liulishuo.sprout.utils.StorageUtils
import com.liulishuo.sprout.view.SproutCommonDialog
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.io.File
import org.json.JSONObject

class UploadPhotoActivity : BaseActivity() {

    /**
     * Both are reread from the launching intent on every onResume. needClip decides two things:
     * whether the photo is cropped before upload, and whether the result may go to the Flutter
     * callback.
     */
    private var photoType = PHOTO_TYPE_GALLERY
    private var needClip = false

    /**
     * 是否需要打点
     */
    private var needUms = false

    /**
     * Permission request codes, handed to PermissionHelper and returned through
     * onRequestPermissionsResult. Gallery uses 12 on API 33+ and 10 below that; camera always uses
     * 11.
     */
    private var STORAGE_PERMISSION_REQUEST_CODE = 10
    private var cameraPermissionRequestCode = 11
    private var mediaPermissionRequestCode = 12

    /**
     * Activity result codes, matched in onActivityResult alongside MyTool.REQUEST_CROP.
     */
    private var pickRequestCode = 100
    private var cameraRequestCode = 101

    /**
     * Camera output file. It is assigned only in the granted camera branch, so onActivityResult
     * checks isInitialized before reading it.
     */
    private lateinit var tempFile: File
    /**
     * Makes the permission prompt and the picker launch run only on the first onResume. Later
     * resumes, such as returning from the picker, only reread the extras.
     */
    private var firstResume: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_upload_photo
    }

    override fun onResume() {
        super.onResume()
        // Missing extras default to gallery, no crop and no tracking.
        photoType = intent.getIntExtra(EXTRA_PHOTO_TYPE, PHOTO_TYPE_GALLERY)
        needClip = intent.getBooleanExtra(EXTRA_NEED_CLIP, false)
        needUms = intent.getBooleanExtra(EXTRA_NEED_UMS, false)
        if (firstResume) {
            firstResume = false
            if (photoType == PHOTO_TYPE_GALLERY) {
                // From API 33 (TIRAMISU) image access needs READ_MEDIA_IMAGES instead of the
                // storage permissions, so both the permission set and its request code depend on
                // the API level.
                val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Pair(arrayOf(Manifest.permission.READ_MEDIA_IMAGES),  mediaPermissionRequestCode)
                } else {
                    Pair(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),  STORAGE_PERMISSION_REQUEST_CODE)
                }
                val permissionList = permission.first
                val requestCode = permission.second
                PermissionHelper.requestPermission(this@UploadPhotoActivity, requestCode, permissionList, object : PermissionHelper.CallBack {
                    override fun onAllGranted() {
                        openGallery()
                    }

                    override fun onPermissionsResult(permissions: Array<PermissionHelper.PermissionResult>) {
                        // Only the first result is checked: READ_MEDIA_IMAGES on API 33+,
                        // WRITE_EXTERNAL_STORAGE below. A "don't ask again" denial opens the
                        // settings dialog; any other denial closes the screen.
                        val storageResult = permissions[0]
                        if (storageResult.notAsk) {
                            showPermissionDeniedDialog(false)
                        } else {
                            finish()
                        }
                    }

                }, "为了正常能使用相册功能，用于更新与保存头像，请允许快乐学堂使用存储权限。你可以通过系统“设置”来进行权限管理")

            } else {
                // On API 33+ only CAMERA is requested; below that the two storage permissions are
                // added.
                val list = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    arrayOf(Manifest.permission.CAMERA)
                } else {
                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                }
                PermissionHelper.requestPermission(this@UploadPhotoActivity, cameraPermissionRequestCode, list, object : PermissionHelper.CallBack {
                    override fun onAllGranted() {
                        // The name is the current time in milliseconds, so a timestamp of
                        // 1234567890123 gives 1234567890123.jpg in the image cache dir.
                        tempFile = File(StorageUtils.getImageCacheDir(context), System.currentTimeMillis().toString() + ".jpg")

                        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            cameraIntent.flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this@UploadPhotoActivity, "com.liulishuo.sprout.fileProvider", tempFile))//通过FileProvider创建一个content类型的Uri
                        } else {
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile))
                        }
                        startActivityForResult(cameraIntent, cameraRequestCode)
                    }

                    override fun onPermissionsResult(permissions: Array<PermissionHelper.PermissionResult>) {
                        // Only CAMERA, the first element, decides between the settings dialog and
                        // finishing; the storage results are ignored here.
                        val cameraResult = permissions[0]
                        if (cameraResult.notAsk) {
                            showPermissionDeniedDialog(true)
                        } else {
                            finish()
                        }
                    }
                }, "为了正常能使用相机功能，用于更新与保存头像，请允许快乐学堂使用摄像头权限与存储权限。你可以通过系统“设置”来进行权限管理")
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the system result and its request code to PermissionHelper, where it is matched
        // with the pending request.
        PermissionHelper.handlePermissionResult(this, requestCode, permissions, grantResults)
    }

    /**
     * Shown after a "don't ask again" denial; isCamera picks the title and body text. The main
     * button opens this app's settings page, and both it and the close button finish the activity.
     * Tracking events fire only when needUms is set.
     */
    private fun showPermissionDeniedDialog(isCamera: Boolean) {
        if (needUms) {
            UmsHelper.trackAction("show_setting", mapOf("category" to "home", "page_name" to "child"))
        }
        showCommonDialog(
                getString(if (isCamera) R.string.can_not_open_camera else R.string.can_not_open_gallery),
                Html.fromHtml(
                        if (isCamera) "请到手机“<font color=\"#FFB400\">系统设置</font>”中打开访问权限，允许“快乐学堂” 访问你的相机"
                        else "请到手机“<font color=\"#FFB400\">系统设置</font>”中打开访问权限，允许“快乐学堂” 访问你的存储"
                ).toString(),
                mainButtonText = getString(R.string.go_for_setup),
                showCloseButton = true,
                buttonClickedListener = object : SproutCommonDialog.ButtonClickedInterface {
                    override fun onMainButtonClick() {
                        if (needUms) {
                            UmsHelper.trackAction("click_setting", mapOf("category" to "home", "page_name" to "child"))
                        }
                        // A package: URI with this app's package name targets its own details page
                        // in system settings.
                        val packageURI = Uri.parse("package:${packageName}")
                        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI)
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                        // Finishes right after opening settings, so the photo flow does not resume
                        // when the user comes back.
                        finish()
                    }

                    override fun onSubButtonClick() {

                    }

                    override fun onCloseButtonClick() {
                        if (needUms) {
                            UmsHelper.trackAction("click_close", mapOf("category" to "home", "page_name" to "child"))
                        }
                        finish()
                    }

                }
        )
    }

    private fun openGallery() {
        // The chosen image URI comes back to onActivityResult under pickRequestCode.
        val intent = Intent(Intent.ACTION_PICK) // 系统图库intent
        intent.type = "image/*"
        startActivityForResult(intent, pickRequestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != -1) {
            var path: String? = null
            // Every branch that cannot produce a usable local file path finishes the activity.
            when (requestCode) {
                pickRequestCode -> {
                    val uri = data?.data
                    // Converts the returned URI to a filesystem path. The path is null or empty
                    // when nothing was picked, the scheme is unsupported or no row was found, and
                    // then the flow ends.
                    path = getPathFromUri(this, uri)

                    if (!path.isNullOrEmpty()) {
                        if (needClip) {
                            cropPhoto(path)
                        } else {
                            // deletePath is false so the user's original gallery file is kept;
                            // camera and crop outputs are passed true.
                            compressAndUpload(path, false)
                        }
                    } else {
                        finish()
                    }
                }

                cameraRequestCode -> {
                    // tempFile is assigned only after camera permission is granted; the
                    // isInitialized check keeps an unassigned tempFile from throwing
                    // UninitializedPropertyAccessException.
                    if (::tempFile.isInitialized) {
                        //临时文件
                        val tempUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            FileProvider.getUriForFile(this, "com.liulishuo.sprout.fileProvider", tempFile)
                        } else {
                            Uri.fromFile(tempFile)
                        }
                        // The camera writes into tempFile, so a missing file means nothing was
                        // saved there, for example when the capture was cancelled.
                        if (tempFile.exists()) {
                            path = tempFile.absolutePath
                            if (needClip) {
                                cropPhoto(path)
                            } else {
                                compressAndUpload(path, true)
                            }
                        } else {
                            finish()
                        }
                    } else {
                        finish()
                    }
                }

                // 裁剪结果
                MyTool.REQUEST_CROP -> {
                    // The cropper returns its output URI under this extra key. Its path is used as
                    // a local file path, and that file is deleted after compression.
                    val resultUri = data?.getParcelableExtra<Uri>("com.yalantis.ucrop.OutputUri")
                    if (resultUri != null && !resultUri.path.isNullOrEmpty()) {
                        resultUri.path?.let {
                            compressAndUpload(it, true)
                        }
                    } else {
                        finish()
                    }
                }
            }
        } else {
            finish()
        }
    }

    private fun cropPhoto(path: String) {
        // Sets up its own crop with a 512×512 cell and a circular dimmed overlay. The result
        // returns through onActivityResult as MyTool.REQUEST_CROP.
        val photoBuilder = BasePhotoBuilder().apply {
            isUseOwnCrop = true
            isCustomCrop = false
            setAutoScaleEnabled(false).setCropMode(1).useCellCrop(512, 512).setCircleDimmedLayer(true)
        }
        val sourceUri = Uri.fromFile(File(path))
        MyTool.startCrop(this@UploadPhotoActivity, sourceUri, photoBuilder)
    }

    private fun compressAndUpload(path: String, deletePath: Boolean) {
        // Loading is switched off either in uploadPhoto's callbacks or in the compression error
        // handler below.
        setLoading(true)
        // Compression runs on the io scheduler and is observed on the ui scheduler; the
        // subscription is handed to addDisposable.
        addDisposable(Observable.create(ObservableOnSubscribe<String> { emitter ->
            try {
                // Any exception while compressing becomes onError. The error consumer then hides
                // loading, deletes the source if asked and finishes.
                val file = CompressHelper.getDefault(applicationContext).compressToFile(File(path))
                emitter.onNext(file.absolutePath)
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }).subscribeOn(AppSchedulerProvider().io()).observeOn(AppSchedulerProvider().ui())
                .subscribe(Consumer { t ->
                    uploadPhoto(t)
                    // uploadPhoto only subscribes to the upload, so the source file is removed as
                    // soon as the compressed copy exists, while the upload may still be running.
                    if (deletePath) {
                        deleteLocalFile(path)
                    }
                }, Consumer {
                    setLoading(false)
                    if (deletePath) {
                        deleteLocalFile(path)
                    }
                    finish()
                })
        )
    }

    private fun deleteLocalFile(path: String) {
        try {
            val file = File(path)
            // The boolean result of delete is ignored; for a missing file it simply returns false.
            file.delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun uploadPhoto(path: String) {
        // The application context is non-null asserted here, so a null context throws before the
        // upload starts.
        val context = SproutApplication.context!!
        val uri = Uri.fromFile(File(path))
        // Uploads the compressed file with the "user/image" argument; results are delivered on the
        // ui scheduler.
        QiniuUploader.uploadImageFile(context, uri, "user/image")
                .subscribeOn(AppSchedulerProvider().io())
                .observeOn(AppSchedulerProvider().ui())
                .subscribe(object : Observer<String> {
                    override fun onComplete() {}

                    override fun onSubscribe(d: Disposable) {
                    }

                    // t is the string returned by the upload. The compressed file is deleted
                    // first, then the URL is routed, and the activity finishes in both cases.
                    override fun onNext(t: String) {
                        setLoading(false)
                        deleteLocalFile(path)
                        if (needClip && FlutterHelper.callback != null) {
                            FlutterHelper.callback?.onSuccess(JSONObject().put("url", t).toString())
                        } else {
                            CoherenceHelper.senderMainToWeb.onUploadedPhoto(t)
                        }
                        finish()
                    }

                    override fun onError(e: Throwable) {
                        deleteLocalFile(path)
                        setLoading(false)
                        if (needClip && FlutterHelper.callback != null) {
                            // Flutter receives a FlutterChannelError with code "1516" and the
                            // exception text; the web side receives the exception string prefixed
                            // with "error:".
                            FlutterHelper.callback?.onError(FlutterChannelError("1516", e.toString(), null))
                        } else {
                            CoherenceHelper.senderMainToWeb.onUploadedPhoto("error:$e")
                        }
                        finish()
                    }
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the FlutterHelper callback whenever this activity is destroyed, whether or not a
        // result was delivered.
        FlutterHelper.clearCallback()
    }

    /**
     * The KITKAT check inside the method guards the DocumentsContract calls, so the lint warning
     * is suppressed.
     */
    @SuppressLint("NewApi")
    private fun getPathFromUri(context: Context, uri: Uri?): String? {
        // Starts as "" and stays "" for a null URI or an unsupported scheme. The caller treats
        // null and empty alike through isNullOrEmpty.
        var filePath: String? = ""
        if (uri == null) return filePath
        val scheme = uri.scheme
        if (TextUtils.equals("content", scheme)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
                // A document ID is split on ':' and its second part is used as the MediaStore _id;
                // for example "image:42" gives ["image","42"] and newId "42". An ID with no colon
                // gives "", which matches no row.
                val id = DocumentsContract.getDocumentId(uri)
                val listSplit: List<String> = id.split(":".toRegex())
                // Removes trailing empty pieces, the same way Java's String.split does.
                val listSplitFilter = listSplit.dropLastWhile { it.isEmpty() }
                val split = listSplitFilter.toTypedArray()
                val newId = split.getOrElse(1) { "" }

                val projection = arrayOf(MediaStore.Images.Media.DATA)
                val contentResolver = context.contentResolver
                // Looks up the DATA column in the external images table by that _id, whatever
                // provider the document URI came from.
                val cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "_id=?", arrayOf(newId), null)

                cursor?.let {
                    if (it.moveToFirst()) {
                        val columnIndex = it.getColumnIndex(projection[0])
                        filePath = it.getString(columnIndex)
                    }
                    it.close()
                }
            } else {
                val projection = arrayOf(MediaStore.Images.Media.DATA)
                val contentResolver = context.contentResolver
                // A content URI that is not a document URI is queried directly for its DATA
                // column.
                val cursor = contentResolver.query(uri, projection, null, null, null)
                cursor?.let {
                    if (it.moveToFirst()) {
                        val columnIndex = it.getColumnIndex(projection[0])
                        filePath = it.getString(columnIndex)
                    }
                    it.close()
                }
            }
        } else if (TextUtils.equals("file", scheme)) {
            filePath = uri.path
        }
        return filePath
    }

    companion object {
        /**
         * Any photoType other than PHOTO_TYPE_GALLERY takes the camera branch in onResume.
         */
        const val PHOTO_TYPE_GALLERY = 1
        const val PHOTO_TYPE_CAMERA = 2
        const val EXTRA_PHOTO_TYPE = "photo_type"
        const val EXTRA_NEED_CLIP = "need_clip"
        const val EXTRA_NEED_UMS = "need_ums"

        /**
         * Entry point for callers; the three extras are read back in onResume, and needUms and
         * needClip default to false.
         */
        fun launch(context: Context, photoType: Int, needUms: Boolean = false, needClip: Boolean = false) {
            val intent = Intent(context, UploadPhotoActivity::class.java)
            intent.putExtra(EXTRA_PHOTO_TYPE, photoType)
            intent.putExtra(EXTRA_NEED_CLIP, needClip)
            intent.putExtra(EXTRA_NEED_UMS, needUms)
            context.startActivity(intent)
        }
    }

}
