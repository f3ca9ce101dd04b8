/*
 * Exposes native dialog and NFC controls to Flutter over the channel named in the bridge
 * annotation. Each annotated method looks up the activity currently on top through FlutterBoost
 * when it is called, so it acts on whatever screen is showing. The dialog answers asynchronously
 * through FlutterMethodCallback, sending one result each time a button is pressed. The NFC methods
 * return an NFCCallback directly. Parameter and result types implement SPKeepable.
 */
package com.liulishuo.sprout.flutter.channels

import com.idlefish.flutterboost.FlutterBoost
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.flutter.BaseFlutterActivity
import com.liulishuo.sprout.nfc.isNfcSupported
import com.liulishuo.sprout.nfc.turnOffNfc
import com.liulishuo.sprout.nfc.turnOnNfc
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.view.SproutCommonDialog
import com.liulishuo.sprout.view.SproutCommonDialog.ImageType

@FlutterBridge(name = "com.liulishuo.sprout.common")
class FlutterCommonBridge : BaseFlutterBridge() {
  companion object {
    const val TAG = "FlutterCommonBridge"
  }


  @FlutterMethod(name = "open_common_dialog")
  fun openCommonDialog(
    params: CommonDialogParams,
    methodCallback: FlutterMethodCallback
  ) {
    SproutLog.d(TAG, "openCommonDialog")
    val activity = FlutterBoost.instance().currentActivity()
    // If the current activity is not a BaseFlutterActivity, no dialog is shown and methodCallback
    // is never called, so the Flutter side receives no reply.
    if (activity is BaseFlutterActivity) {
      activity.showCommonDialog(
        params.title,
        params.content,
        params.highlightContents,
        subButtonText = params.subButtonText,
        mainButtonText = params.mainButtonText,
        closeButtonVisible = params.showCloseButton,
        buttonClickedInterface = object : SproutCommonDialog.ButtonClickedInterface {
          // Each button handler sends the ordinal of its DialogClickedEvent, so Flutter receives 0
          // for close, 1 for the main button and 2 for the sub button.
          override fun onCloseButtonClick() {
            methodCallback.onSuccess(
              DialogClickedEventCallback(DialogClickedEvent.CloseClickedEvent.ordinal)
            )
          }

          override fun onMainButtonClick() {
            methodCallback.onSuccess(
              DialogClickedEventCallback(
                DialogClickedEvent.MainButtonClickedEvent.ordinal
              )
            )
          }

          override fun onSubButtonClick() {
            methodCallback.onSuccess(
              DialogClickedEventCallback(
                DialogClickedEvent.SubButtonClickedEvent.ordinal
              )
            )
          }

        },
        imageType = getImageType(params.headerImageType)
      )
    }
  }

  /**
   * Maps the Flutter header code to an image: 0 is smile, 1 is cry and 2 is laugh. Any other
   * value, such as 5 or -1, falls back to SmileType, the same image as the default 0 in
   * CommonDialogParams.
   */
  fun getImageType(type: Int): ImageType {
    when (type) {
      0 -> return ImageType.SmileType
      1 -> return ImageType.CryType
      2 -> return ImageType.LaughType
    }

    return ImageType.SmileType
  }

  @FlutterMethod(name = "is_support_nfc")
  fun isSupportNfc(): NFCCallback {
    SproutLog.d(TAG, "isSupportNfc")
    val activity = FlutterBoost.instance().currentActivity()
    val isSupport = activity.isNfcSupported()
    return NFCCallback(isSupport)
  }

  @FlutterMethod(name = "enable_nfc")
  fun enableNfc(): NFCCallback {
    SproutLog.d(TAG, "enableNfc")
    val activity = FlutterBoost.instance().currentActivity()
    // Returns true once turnOnNfc returns, without checking the resulting NFC state. disableNfc
    // follows the same pattern.
    activity.turnOnNfc()
    return NFCCallback(true)
  }

  @FlutterMethod(name = "disable_nfc")
  fun disableNfc(): NFCCallback {
    SproutLog.d(TAG, "disable_nfc")
    val activity = FlutterBoost.instance().currentActivity()
    activity.turnOffNfc()
    return NFCCallback(true)
  }


  /**
   * Holds the clicked button's DialogClickedEvent ordinal, a value from 0 to 2.
   */
  data class DialogClickedEventCallback(private var event: Int) : SPKeepable

  @FlutterMethod(name = "start_scan_code")
  fun startScan(callback: FlutterMethodCallback) {
  }

  data class NFCCallback(private var result: Boolean) : SPKeepable

  data class ScanCallback(private var url: String) : SPKeepable


  /**
   * When showCloseButton and headerImageType are omitted, the close button is shown and the smile
   * header is used.
   */
  data class CommonDialogParams(
    val title: String,
    val content: String,
    val highlightContents: List<String>,
    val mainButtonText: String,
    val subButtonText: String,
    val showCloseButton: Boolean = true,
    val headerImageType: Int = 0
  ) : SPKeepable

  /**
   * Declaration order fixes the ordinals sent to Flutter, so reordering these entries changes what
   * the Dart side receives.
   */
  enum class DialogClickedEvent : SPKeepable {
    CloseClickedEvent, MainButtonClickedEvent, SubButtonClickedEvent
  }
}
