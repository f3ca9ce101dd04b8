package im.zego.zegowhiteboard.widget

import android.content.Context
import android.text.InputFilter

/**
 * Keeps the text typed into the whiteboard's input sheet at most [maxLength] characters long, so
 * a text graph stays a short label; typing beyond that is cut off. The sheet passes its context;
 * cutting the text needs nothing from it.
 */
class LengthLimitFilter(context: Context?, maxLength: Int) : InputFilter.LengthFilter(maxLength)
