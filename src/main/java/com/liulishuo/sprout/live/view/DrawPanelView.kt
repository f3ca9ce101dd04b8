/*
 * Drawing tool picker that inflates a row of pen and rubber views. Tapping one raises and enlarges
 * it, resets the others and notifies a DrawPanelListener. Pens report a DrawMode built from their
 * String tag and the rubber reports EarseMode. The last selected view is remembered, so show()
 * reapplies its highlight and sends its mode again.
 */
package com.liulishuo.sprout.live.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.liulishuo.sprout.R
import com.liulishuo.sprout.utils.DensityUtil

class DrawPanelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

  private val unselectedOffset = DensityUtil.dip2px(context, 8f)
  private val selectedOffset = DensityUtil.dip2px(context, 24f)
  private val rubberOffset = DensityUtil.dip2px(context, 18f)
  private var selectedView: View? = null
  private var listener: DrawPanelListener? = null

  init {
    LayoutInflater.from(getContext()).inflate(R.layout.view_draw_panel, this)
    // Starts on the black pen, so the first show() selects it before any tap.
    selectedView = findViewById<ImageView>(R.id.pen_black)
    // For every tap, onDrawPanelClick fires before the mode change.
    val listener = OnClickListener { v: View ->
      this.listener?.onDrawPanelClick()
      selectItem(v)
    }
    (0 until (findViewById<LinearLayout>( R.id.draw_panel_container)).childCount).forEach { index ->
      findViewById<LinearLayout>(R.id.draw_panel_container).getChildAt(index).setOnClickListener(listener)
    }
  }


  private fun selectItem(v: View) {
    if (v.id == R.id.rubber) {
      this.listener?.onModeChanged(EarseMode)
    } else {
      val tag = v.tag
      // A pen without a String tag changes no mode but is still highlighted.
      if (tag is String) {
        this.listener?.onModeChanged(DrawMode(tag))
      }
    }
    // Selected pens rise 24dp and the rubber 18dp, while unselected pens rest 8dp up and an
    // unselected rubber rests at 0.
    if (v.id == R.id.rubber) {
      v.translationY = -rubberOffset.toFloat()
    } else {
      v.translationY = -selectedOffset.toFloat()
    }
    v.scaleY = 1.2f
    v.scaleX = 1.2f
    (0 until (findViewById<LinearLayout>( R.id.draw_panel_container)).childCount).forEach { index ->
      val item = findViewById<LinearLayout>(R.id.draw_panel_container).getChildAt(index)
      if (item !== v) {
        item.scaleX = 1.0f
        item.scaleY = 1.0f
        if (item.id == R.id.rubber) {
          item.translationY = 0f
        } else {
          item.translationY = -unselectedOffset.toFloat()
        }
      }
    }
    selectedView = v
  }

  fun show() {
    selectedView?.let {
      selectItem(it)
    }
    visibility = VISIBLE
  }

  fun hide() {
    visibility = GONE
  }

  fun setOnChangeListener(listener: DrawPanelListener) {
    this.listener = listener
  }

  interface DrawPanelListener {
    fun onModeChanged(mode: Mode)
    fun onDrawPanelClick()
  }
}
