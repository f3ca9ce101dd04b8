package im.zego.zegodocs.layout

import android.content.Context
import android.widget.ProgressBar

/**
 * The small spinner a page item shows until its page image has arrived: the platform's
 * indeterminate progress bar.
 */
class LoadingView(context: Context) : ProgressBar(context) {
    init {
        isIndeterminate = true
    }
}
