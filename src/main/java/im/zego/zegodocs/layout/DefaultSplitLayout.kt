/*
 * Shows a white background with the 1 dp bottom split line from SplitLineFrameLayout attached to
 * itself.
 */
package im.zego.zegodocs.layout

import android.content.Context
import android.graphics.Color

/**
 * 白色背景、带底部分割线的默认布局
 */
class DefaultSplitLayout(context: Context) : SplitLineFrameLayout(context) {

    init {
        // 设置默认背景色：白
        this.setBackgroundColor(Color.WHITE)
        // 在底部添加一条分割线
        this.initSplitLine(context, this)
    }

}
