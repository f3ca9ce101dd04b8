package com.liulishuo.sprout.freevideoplayer

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.liulishuo.sprout.R
import com.liulishuo.sprout.utils.showDialog
import com.liulishuo.sprout.wxapi.ShareChannel

/**
 * The free video's share dialog: shows the share picture and lets the user send it to a WeChat
 * chat or Moments. One dialog is shown at a time; [getInstance] is the one showing.
 */
class FreeVideoShareDialog : DialogFragment() {
    /** The share picture file and the text sent with it. */
    data class ShareData(val imagePath: String, val title: String)

    interface FreeVideoShareInterface {
        fun onClose()
    }

    companion object {
        private const val TAG = "FreeVideoShareDialog"
        private var instance: FreeVideoShareDialog? = null

        fun getInstance(): FreeVideoShareDialog? = instance

        /** Shows a new dialog for [data] in [manager], replacing the one showing. */
        fun create(manager: FragmentManager, data: ShareData): FreeVideoShareDialog {
            instance?.dismissAllowingStateLoss()
            return FreeVideoShareDialog().also {
                it.data = data
                instance = it
                it.showDialog(manager, TAG)
            }
        }
    }

    private var data: ShareData? = null
    private var channelClick: ((ShareChannel) -> Unit)? = null
    private var shareCallback: FreeVideoShareInterface? = null

    fun onChannelClick(listener: (ShareChannel) -> Unit) {
        channelClick = listener
    }

    fun setShareCallback(callback: FreeVideoShareInterface) {
        shareCallback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_free_video_share, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        data?.let {
            view.findViewById<ImageView>(R.id.sharePicture).setImageBitmap(BitmapFactory.decodeFile(it.imagePath))
        }
        view.findViewById<View>(R.id.shareFriends).setOnClickListener { channelClick?.invoke(ShareChannel.PL_FRIENDS) }
        view.findViewById<View>(R.id.shareCircle).setOnClickListener { channelClick?.invoke(ShareChannel.PL_CIRCLE) }
        view.findViewById<View>(R.id.shareClose).setOnClickListener {
            shareCallback?.onClose()
            dismissAllowingStateLoss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (instance === this) instance = null
    }
}
