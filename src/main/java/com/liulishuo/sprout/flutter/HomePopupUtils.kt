/*
 * Decides whether and how to show the home-page guide popup, downloads its image, and queues the
 * dialog. The should* checks consult the shared GuideDialogManage.isDialogShown flag and the last
 * popup JSON kept in shared preferences. downLoadImage caches the image under the app's files
 * directory, then hands the local path to showGuideDialog. showGuideDialog enqueues the dialog
 * with MainDialogManager and, once shown, records per-type show times and sets the shown flag.
 * imageDir is only assigned by downLoadImage, so clearPopupImages has nothing to delete until a
 * download has been attempted in this process.
 */
package com.liulishuo.sprout.flutter

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.fragment.app.FragmentActivity
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloadQueueSet
import com.liulishuo.filedownloader.FileDownloader
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.base.CommonApi
import com.liulishuo.sprout.flutter.fragment.GuideUserDialog
import com.liulishuo.sprout.flutter.utils.GuideDialogManage
import com.liulishuo.sprout.homepage.home.model.MainTab
import com.liulishuo.sprout.jsonparse.JsonHelper
import com.liulishuo.sprout.prioritydialog.DialogType
import com.liulishuo.sprout.prioritydialog.MainDialogManager
import com.liulishuo.sprout.update.UpdateManager
import com.liulishuo.sprout.utils.FileUtils
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.showDialog
import com.liulishuo.sprout.utils.sharedPreferences
import com.liulishuo.ums.UmsEvent
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import kotlinx.serialization.Serializable

object HomePopupUtils {
    const val TAG = "HomePopupUtils"
    const val newUsersType = "newUsers"
    const val onlyBuyPhonicsType = "onlyBuyPhonics"
    const val onlyBuyAixType = "onlyBuyAix"
    const val bothAixPhonicsType = "bothAixPhonics"
    private const val dmpPopupType = "dmpPopup"
    /**
     * Set lazily on the first downLoadImage call and reused afterwards.
     */
    private var imageDir: File? = null
    /**
     * Shared-preferences key holding the JSON of the last popup seen, compared by
     * updateLastPopupData.
     */
    const val LAST_POPUP_DATA = "last_all_user_popup_data"
    /**
     * Serializable payload whose fields are mapped into a CommonApi.Popup by fromDmpPopupData;
     * strategyId may be null.
     */
    @Serializable
    data class DMPPopupData(val imageUrl: String,
                            val targetUrl: String,
                            var strategyId: String?) : SPKeepable

    /**
     * Returns true and stores the new JSON when the popup's serialized form differs from the
     * stored one; returns false with no write when they match. Both true branches write the same
     * value, so an empty stored value (first run) behaves like any change. Example: stored
     * {"name":"newUsers"}, incoming {"name":"onlyBuyAix"} gives true and overwrites; the same
     * incoming popup again gives false.
     */
    fun updateLastPopupData(context: Context, popup: CommonApi.Popup): Boolean {
        // A missing key and a null value both become "", which is taken as "nothing stored yet".
        val lastJsonData = context.sharedPreferences().getString(LAST_POPUP_DATA, "") ?: ""
        val newJsonData = JsonHelper.toJson(popup)
        return if (lastJsonData.isEmpty()) {
            context.sharedPreferences().edit().putString(LAST_POPUP_DATA, newJsonData).apply()
            true
        } else {
            if (lastJsonData != newJsonData) {
                context.sharedPreferences().edit().putString(LAST_POPUP_DATA, newJsonData).apply()
                true
            } else {
                false
            }
        }
    }

    /**
     * Gives no popup argument, so unlike the other checks it never reports a changed popup and
     * depends only on the flag and GuideDialogManage.
     */
    fun shouldShowNewUserDialog(context: Context): Boolean {
        // Once any guide dialog has been shown, this flag stays true until something resets it,
        // and every should* check then returns false.
        if (GuideDialogManage.isDialogShown) {
            return false
        }
        return GuideDialogManage.shouldShowNewUserDialog(context)
    }

    fun shouldShowOnlyBuyAixDialog(context: Context, popup: CommonApi.Popup): Boolean {
        if (GuideDialogManage.isDialogShown) {
            return false
        }

        // Called for its side effect as well: a changed popup is saved here, so the next call with
        // the same popup falls through to the GuideDialogManage check.
        if (updateLastPopupData(context, popup)) {
            return true
        }

        // Reached only when the popup equals the stored one; the decision is then left to
        // GuideDialogManage.
        return GuideDialogManage.shouldShowOnlyBuyPhonicsDialog(context)
    }

    fun shouldShowOnlyBuyPhonicsDialog(context: Context, popup: CommonApi.Popup): Boolean {
        if (GuideDialogManage.isDialogShown) {
            return false
        }

        if (updateLastPopupData(context, popup)) {
            return true
        }

        return GuideDialogManage.shouldShowOnlyBuyAixDialog(context)
    }

    fun shouldShowBothAixPhonicsDialog(context: Context, popup: CommonApi.Popup): Boolean {
        if (GuideDialogManage.isDialogShown) {
            return false
        }

        if (updateLastPopupData(context, popup)) {
            return true
        }

        return GuideDialogManage.shouldShowBothAixPhonicsDialog(context)
    }

    /**
     * Does not show the dialog directly: the lambda runs when MainDialogManager dequeues it for
     * the study tab as an advertisement. context must be an Activity and a FragmentActivity for
     * the casts in the callbacks and in the show call. newDialog is accepted but not read here.
     */
    fun showGuideDialog(context: Context, popup: CommonApi.Popup, imagePath: String, newDialog: Boolean = false) {
        try {
            // 加入待显示队列中
            MainDialogManager.showInQueue(MainTab.STUDY_TAB, DialogType.Advertisement) { manager, _ ->
                val dialog = GuideUserDialog.newInstance()
                dialog.setImagePath(imagePath)
                dialog.withGuideInterface(object : GuideUserDialog.guideUserInterface {
                    override fun onImageClicked() {
                        // A null strategyId is reported as an empty string in every tracked event.
                        val strategyId = popup.strategyId ?: ""
                        UmsEvent.trackEvent("go_to_salepage", mapOf("category" to "home", "page_name" to "course",
                                "name" to popup.name, "type" to popup.type.toString(), "value" to strategyId, "uri" to popup.jumpUrl))
                        PageRouter.openNativePage(context as Activity, popup.jumpUrl)
                    }

                    override fun onShown() {
                        val strategyId = popup.strategyId ?: ""
                        UmsEvent.trackEvent("guide_user_dialog_show", mapOf("category" to "home", "page_name" to "course",
                                "name" to popup.name, "type" to popup.type.toString(), "value" to strategyId, "uri" to popup.jumpUrl))
                        // Sets the flag read by every should* check in this object, blocking later
                        // guide dialogs.
                        GuideDialogManage.isDialogShown = true
                        when (popup.name) {
                            newUsersType -> {
                                // This branch stores the current day of the month as an Int, e.g.
                                // 17, while the other three branches store epoch milliseconds as a
                                // Long; readers must use the matching getter for each key.
                                context.sharedPreferences().edit().putInt("last_show_new_user_dialog_timestamp",
                                        Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).apply()
                            }
                            onlyBuyPhonicsType -> {
                                context.sharedPreferences().edit().putLong("last_show_only_buy_phonics_user_dialog_timestamp",
                                        System.currentTimeMillis()).apply()
                            }
                            onlyBuyAixType -> {
                                context.sharedPreferences().edit().putLong("last_show_only_buy_aix_user_dialog_timestamp",
                                        System.currentTimeMillis()).apply()
                            }
                            bothAixPhonicsType -> {
                                context.sharedPreferences().edit().putLong("last_show_both_aix_phonics_user_dialog_timestamp",
                                        System.currentTimeMillis()).apply()
                            }
                        }
                    }

                    // The dismiss event omits the uri field that the click and show events
                    // include.
                    override fun onDismissed() {
                        val strategyId = popup.strategyId ?: ""
                        UmsEvent.trackEvent("guide_user_dialog_dismiss", mapOf("category" to "home", "page_name" to "course",
                                "name" to popup.name, "type" to popup.type.toString(), "value" to strategyId))
                        UpdateManager.checkNewVersionDaily(context, true)
                        //  MainDialogManage onDismiss
                        manager.onDialogDismiss()
                    }

                })

                // Guards against showing the same fragment instance twice.
                if (!dialog.isAdded) {
                    SproutLog.d("HomePopupUtils", "HomePageVisible = true")
                    dialog.showDialog((context as FragmentActivity).supportFragmentManager, "GuideUserDialog")
                }
            }

        } catch (e: Exception) {
            SproutLog.e("HomePopupUtils", "showGuideDialog error!!", e)
        }
    }

    fun downLoadImage(context: Context, popup: CommonApi.Popup, newDialog: Boolean = false) {
        if (imageDir == null) {
            imageDir = File(context.filesDir, "PopupImages")
        }

        if (!popup.imageUrl.startsWith("http://") && !popup.imageUrl.startsWith("https://")) {
            SproutLog.e("HomePopupUtils", "image url illegal", IllegalArgumentException())
            return
        }

        val imageName = popup.imageUrl.split("/").last()
        val file = File(imageDir?.absolutePath, imageName)
        if (!file.exists()) {
            //  未下载
            SproutLog.d("HomePopupUtils", "start Image Loading}")
            // Only d has a body; the other overridden callbacks are empty, so a download that
            // never reaches d shows no dialog and logs nothing.
            val queueSet = FileDownloadQueueSet(object : FileDownloadListener() {
                override fun a(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {

                }

                override fun b(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {

                }

                override fun c(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {

                }

                override fun c(task: BaseDownloadTask) {

                }

                override fun a(task: BaseDownloadTask, e: Throwable?) {

                }

                override fun e(task: BaseDownloadTask?) {

                }

                override fun d(task: BaseDownloadTask) {
                    val path = File(imageDir?.absolutePath, imageName).absolutePath
                    // Forwards newDialog, whereas the cached-file branch below uses the default.
                    showGuideDialog(context, popup, path, newDialog)

                    SproutLog.d("HomePopupUtils", "Image Loaded = ${File(imageDir?.absolutePath, imageName).absolutePath}")
                }


            })
            val tasks = ArrayList<BaseDownloadTask>()
            tasks.add(FileDownloader.ahK()
                    .hs(popup.imageUrl)
                    .o(imageDir?.absolutePath, true).pC(1))
            queueSet.ahI().pJ(1).Y(tasks).start()
        } else {
            //  已下载
            val path = File(imageDir?.absolutePath, imageName).absolutePath
            showGuideDialog(context, popup, path)

            SproutLog.d("HomePopupUtils", "Image Already Loaded = ${File(imageDir?.absolutePath, imageName).absolutePath}")
        }
    }

    /**
     * On API 33 and above the update check runs unconditionally. Below that, it runs only when
     * both external-storage read and write are granted; otherwise the method does nothing and
     * requests no permission.
     */
    fun checkStoragePermissionAndUpdate(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            UpdateManager.checkNewVersionDaily(context, true)
        } else {
            //  before 33 check permission
            if (context.packageManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            context.packageName) == PackageManager.PERMISSION_GRANTED &&
                    context.packageManager.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                            context.packageName) == PackageManager.PERMISSION_GRANTED) {
                UpdateManager.checkNewVersionDaily(context, true)
            }
        }

    }

    /**
     * Builds the Popup positionally: imageUrl, the private dmpPopupType name, targetUrl, the
     * literal 2, then strategyId.
     */
    fun fromDmpPopupData(dmpPopupData: DMPPopupData) : CommonApi.Popup {
        return CommonApi.Popup(dmpPopupData.imageUrl, dmpPopupType, dmpPopupData.targetUrl,
                2,
                dmpPopupData.strategyId)
    }

    /**
     * Deletes the whole PopupImages directory when imageDir has been set, forcing the next
     * downLoadImage to fetch again.
     */
    fun clearPopupImages() {
        SproutLog.d(TAG, "clearPopupImages")
        imageDir?.let {
            FileUtils.deleteRecursively(it)
        }
    }
}
