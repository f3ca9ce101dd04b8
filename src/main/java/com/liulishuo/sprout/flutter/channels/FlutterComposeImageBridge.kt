/*
 * Renders a share picture from Flutter-supplied GraphInfo and stores it at the path Flutter
 * requests. onCall builds a DynamicSharePicModel on the current activity's decor view and hands it
 * to GeneratePictureManager. The listener then reads the rendered picture back from the model's
 * savePath, re-saves it under the target file's directory and name, and replies to Flutter with
 * the saved path. Any exception raised inside the listener is turned into error code "-2".
 */
package com.liulishuo.sprout.flutter.channels

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.ViewGroup
import com.idlefish.flutterboost.FlutterBoost
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.creatsharepic.BitmapUtil
import com.liulishuo.sprout.creatsharepic.DynamicSharePicModel
import com.liulishuo.sprout.creatsharepic.GeneratePictureManager
import com.liulishuo.sprout.jsbridge.GraphInfo
import com.liulishuo.sprout.utils.SproutLog
import java.io.File

@FlutterBridge(name = "com.liulishuo.sprout.compose_image")
class FlutterComposeImageBridge : BaseFlutterBridge() {

  data class Data(val path: String, val graphInfo: GraphInfo) : SPKeepable

  @FlutterMethod("call_compose_method")
  fun onCall(argument: Data, callback: FlutterMethodCallback) {
    val activity = FlutterBoost.instance().currentActivity()
    val graphInfo = argument.graphInfo
    val targetPath = argument.path
    val targetFile = File(targetPath)

    // The cast requires a current activity with a window. Its decor view is the host the share
    // model renders against.
    val decorView: ViewGroup = activity.window.decorView as ViewGroup

    val shareModel = DynamicSharePicModel(decorView)
    shareModel.graphInfo = graphInfo
    GeneratePictureManager.getInstance().generatePicture(shareModel, object : GeneratePictureManager.OnGenerateListener {
      // A failed render surfaces here as an exception, for example a null bitmap making bitmap!!
      // throw. The catch below turns it into error "-2".
      override fun onGenerated(e: Throwable?, bitmap: Bitmap?) {
        try {
          // The picture is decoded again from savePath instead of using bitmap, and bitmap is
          // recycled only after the copy has been saved.
          val result = BitmapFactory.decodeFile(shareModel.savePath)
          // Splitting the target keeps the caller's file name, so /x/y/share.png is saved into
          // directory /x/y as share.png.
          val newPath = BitmapUtil.saveBitmap(result, File(targetFile.parent), targetFile.name)
          if (!bitmap!!.isRecycled) {
            bitmap.recycle()
          }

          callback.onSuccess(newPath!!)
        } catch (e: Exception) {
          callback.onError(FlutterChannelError("-2", "compose image error", "compose image error!"))
          SproutLog.e("FlutterComposeImageBridge", "Composite Failed Exception", e)
        }
      }
    })
  }
}
