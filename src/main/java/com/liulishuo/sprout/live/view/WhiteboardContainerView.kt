/*
 * Frames whiteboard content inside an inflated AspectRatioFrameLayout. A hierarchy listener paints
 * a dark background while content is present and clears it once the last child is gone. Touch
 * dispatch swallows touches that miss the only child.
 */
package com.liulishuo.sprout.live.view

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.liulishuo.sprout.R

// 白板区域容器
class WhiteboardContainerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val hitRect = Rect()

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_whiteboard_container, this)
        contentView.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewRemoved(parent: View?, child: View?) {
                // Posted so the child count is read after the removal has finished, not while the
                // removed view may still be counted.
                post {
                    if (contentView.childCount == 0) {
                        background = null
                    }
                }
            }

            override fun onChildViewAdded(parent: View?, child: View?) {
                setBackgroundColor(Color.parseColor("#1e1e1e"))
            }
        })
    }

    /**
     * Looked up again on every access and has no backing field, so the listener setup in init can
     * use it even though it is declared later.
     */
    val contentView: ViewGroup
        get() = findViewById<AspectRatioFrameLayout>(R.id.content_view)

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val aspectLayout = findViewById<AspectRatioFrameLayout>(R.id.content_view)
        // With zero or several children this check is skipped and every event dispatches normally.
        if (aspectLayout.childCount == 1) {
            // 只有有一个子view时进行检查
            val aspectRatioFrameLayout = findViewById<AspectRatioFrameLayout>(R.id.content_view)
            val firstChild = aspectRatioFrameLayout.getChildAt(0)
            firstChild.getHitRect(hitRect)
            if (!hitRect.contains(event.x.toInt(), event.y.toInt())) {
                // 消耗事件
                return true
            }
        }
        return super.dispatchTouchEvent(event)
    }
}
