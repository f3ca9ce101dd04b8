/*
 * Presents a live-lesson feedback form with three star ratings and a comment box capped at
 * maxLength characters, and reports a submission through a callback set by the caller. Each rating
 * listener stores its value in a field and re-checks the commit button, so the button is enabled
 * only once all three ratings are at least one. An input filter trims inserted text to the room
 * that is left, while a text watcher refreshes the character counter after each edit. setStatus
 * switches between the form and the success panel, and a tap on commit does nothing until
 * setCommitClickCallback has supplied a callback.
 */
package com.liulishuo.sprout.live.view

import android.content.Context
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import com.liulishuo.sprout.R
import com.liulishuo.sprout.utils.ToastUtil
import com.liulishuo.sprout.utils.setOnSingleClickListener

class FeedbackContainerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Whole-star ratings where zero means not yet rated, which keeps the commit button disabled.
     */
    private var contentRating = 0
    private var teacherRating = 0
    private var roomEnvRating = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_live_feedback, this)
    }

    private fun updateCommitButton()
    {
        findViewById<TextView>(R.id.bt_commit).isEnabled = contentRating > 0 && teacherRating > 0 && roomEnvRating > 0
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<RatingBar>(R.id.ratingBar_content).setOnRatingBarChangeListener { ratingBar, rating, fromUser ->
            contentRating = rating.toInt()
            updateCommitButton()
        }

        findViewById<RatingBar>(R.id.ratingBar_teacher).setOnRatingBarChangeListener { ratingBar, rating, fromUser ->
            teacherRating = rating.toInt()
            updateCommitButton()
        }

        findViewById<RatingBar>(R.id.ratingBar_room_env).setOnRatingBarChangeListener { ratingBar, rating, fromUser ->
            roomEnvRating = rating.toInt()
            updateCommitButton()
        }
        findViewById<EditText>(R.id.et_comment).filters = arrayOf(object : InputFilter {
            override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence
            {
                if (source == null || dest == null) return ""

                // This is the room left once the replaced span is removed: with 190 characters in
                // dest and nothing selected, keep is 10, and replacing 5 characters of a full
                // 200-character text gives keep 5.
                var keep = (maxLength - (dest.length - (dend - dstart)))
                var len = end - start
                if (keep < len )
                {
                    ToastUtil.showLong(context, "输入失败字数超过200字限制")
                }
               return when {
                    keep <= 0 -> ""
                    // Keeps only the first keep characters of the inserted range, so 12 pasted
                    // characters with keep at 10 yield the first 10.
                    keep < len -> source.subSequence(start, keep+start)
                    else -> source
                }
            }
        })

        val watcher = object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {

                // The counter is highlighted only at exactly the limit, because the filter stops
                // the text from growing past it.
                if (s != null && s.length == maxLength)
                {
                    val view = findViewById<TextView>(R.id.tv_word_conut)
                    view.text = Html.fromHtml("<font color='#FBC025'>200</font>/200")
                }else
                {
                    val view = findViewById<TextView>(R.id.tv_word_conut)
                    view.text = "${s?.length ?: 0}/200"
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        }

        findViewById<EditText>(R.id.et_comment).addTextChangedListener(watcher)

        // The comment is read at tap time, and the ratings are passed as teacher, content and
        // environment to match the callback's teaching, courseware and environment parameters.
        findViewById<TextView>(R.id.bt_commit).setOnSingleClickListener {
            if (commitCallback != null) {
                var comment = findViewById<EditText>(R.id.et_comment).text.toString()
                commitCallback!!.invoke(teacherRating, contentRating, roomEnvRating, comment)
            }

        }
    }

    private val maxLength = 200;

    private var commitCallback : ((teaching: Int,
                                  courseware: Int,
                                  environment: Int,
                                  comment:String) -> Unit)? = null

    fun setCommitClickCallback( callback: (teaching: Int,
                                           courseware: Int,
                                           environment: Int,
                                           comment: String) -> Unit)
    {
        commitCallback = callback
    }

   /**
    * Normal shows the form and the top image and hides the success panel, while Success does the
    * reverse.
    */
   fun setStatus(status : Status)
   {
       when(status)
       {
           Status.Normal ->{
               findViewById<LinearLayout>(R.id.ll_feedback_success).visibility = View.GONE
               findViewById<LinearLayout>(R.id.ll_feedback_conent).visibility = View.VISIBLE
               findViewById<AspectRatioFrameLayout>(R.id.fl_top_img).visibility = View.VISIBLE
           }
           Status.Failed -> {
           }
           Status.Success->{
               findViewById<LinearLayout>(R.id.ll_feedback_success).visibility = View.VISIBLE
               findViewById<LinearLayout>(R.id.ll_feedback_conent).visibility = View.GONE
               findViewById<AspectRatioFrameLayout>(R.id.fl_top_img).visibility = View.GONE
           }
       }
   }

    enum class Status {
        Normal,
        Failed,
        Success
    }
}
