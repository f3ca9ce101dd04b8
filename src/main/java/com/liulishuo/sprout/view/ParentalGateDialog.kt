/*
 * Shows a full-screen multiplication quiz: two numbers from 1 to 10 appear as labels taken from a
 * comma-separated string resource, and a grid offers up to six candidate products. Each tap
 * reports the result, the running wrong count and the time since show to the ParentalGateInterface
 * listener. A correct tap closes the dialog. A wrong one tints the cell red and draws a new
 * question 200 ms later. In compact mode, repeated wrong answers disable the grid for a growing
 * countdown run by TimeCount.
 */
package com.liulishuo.sprout.view

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.liulishuo.sprout.R
import java.util.Random

class ParentalGateDialog    //是否简化版,多次答错后有锁定 有提示
(context: Context) :
    Dialog(context, R.style.FullScreenDialogStyle) {

    // Only incremented in this code and never reset, so lock lengths keep growing across new
    // questions.
    private var wrongCount = 0//回答错误次数
    private var listener: ParentalGateInterface? = null
    // Must be set before the dialog is first created, since onCreate reads it once to scale the
    // content and show the description.
    private var compact = false
    private var result = 0
    private var answerTime:Long = 0//答题用时
    private var startTime:Long = 0//弹窗开始时间
    private var timer: TimeCount? = null
    fun setListener(parentalGateInterface: ParentalGateInterface) {
        listener = parentalGateInterface
    }

    fun setCompact(compact: Boolean) {
        this.compact = compact
    }

    private var invalidDescription: String = ""
    fun setInvalidDescription(invalidDes: String) {
        invalidDescription = invalidDes
    }

    override fun show() {
        // Applied before super.show, so the window never takes key input focus.
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        super.show()
        listener!!.onDialogShow()
        // Not reset in generateQuestion, so answerTime also counts time spent on earlier wrong
        // questions.
        startTime = System.currentTimeMillis();
    }

    override fun dismiss() {
        // Cancels the current lock countdown so its callbacks stop updating the views of the
        // closed dialog.
        timer?.cancel()
        super.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_parental_gate)
        //设置dialog
        val params = window!!.attributes
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.MATCH_PARENT
        params.gravity = Gravity.CENTER
        window!!.attributes = params
        val backgroundColor = ContextCompat.getColor(context,  R.color.transparent_78)
        window!!.setBackgroundDrawable(ColorDrawable(backgroundColor))
        setCanceledOnTouchOutside(false)
        if (compact) {
            findViewById<RelativeLayout>(R.id.rl_content).scaleX = 0.9f
            findViewById<RelativeLayout>(R.id.rl_content).scaleY = 0.9f
            if (invalidDescription.isNotEmpty()) {
                findViewById<TextView>(R.id.iv_invalid_description).visibility = View.VISIBLE
                findViewById<TextView>(R.id.iv_invalid_description).text = invalidDescription
            }
        }
        // Close dismisses first and then reports onClose; this path sends no onAnswer.
        findViewById<ImageView>(R.id.iv_close_dialog).setOnClickListener {
            dismiss()
            listener!!.onClose()
        }
        generateQuestion()
    }

    fun generateQuestion() {
        val num = context.getString(R.string.ten_chinese_num)
        // Index k of this list labels the number k+1, so the resource needs at least ten
        // comma-separated entries; trailing empty pieces are dropped.
        val ss = num.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
        val random = Random()
        val num1 = random.nextInt(10)
        findViewById<TextView>(R.id.tv_num1).text = ss[num1]
        val num2 = random.nextInt(10)
        findViewById<TextView>(R.id.tv_num2).text = ss[num2]
        // Example: indices 2 and 6 show the labels for 3 and 7, so the answer is 21; answers range
        // from 1 to 100.
        val answer = (num1 + 1) * (num2 + 1)
        //生成答案
        val set: MutableSet<Int> = HashSet()
        set.add(answer)
        // Up to 20 draws from 0 to 99 fill the distractors, and duplicates of earlier draws or of
        // the answer are skipped, so the grid can hold fewer than six choices when draws collide.
        for (i in 0..19) {
            val randomAnswer = random.nextInt(100)
            if (!set.contains(randomAnswer)) {
                set.add(randomAnswer)
            }
            if (set.size == 6) {
                break
            }
        }
        // HashSet order follows the values, so the shuffle is what moves the correct answer to a
        // random cell.
        val answers = ArrayList(set)
        //乱序
        answers.shuffle()
        findViewById<GridView>(R.id.gv_answer).adapter =
            ParentalGateAnswerAdapter(context, answers)
        //答案点击事件
        findViewById<GridView>(R.id.gv_answer).onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                answerTime = System.currentTimeMillis() - startTime;
                // Compares by tapped position in this question's list; each regeneration installs
                // a new listener bound to the new list.
                if (answers[position] == answer) {
                    result = 1
                    listener!!.onAnswer(result, wrongCount, answerTime)
                    dismiss()
                } else {
                    //回答错误
                    result = 0
                    wrongCount++
                    val answer = view.findViewById<TextView>(R.id.tv_item_answer)
                    answer.background =
                        context.resources.getDrawable(R.drawable.bg_red_14corner)

                    listener!!.onAnswer(result, wrongCount, answerTime)

                    //生成下一题
                    Handler().postDelayed({ generateQuestion() }, 200)

                    //锁定答案
                    if (compact) {
                        // Locking starts at the second wrong answer: 2 gives 10 s, 3 gives 15 s, 4
                        // gives 30 s, and 5 or more gives 60 s.
                        startLockTimer(wrongCount)
                    }
                }
            }
    }

    private fun startLockTimer(i: Int) {
        if (i == 2) {
            //10s
            timer = TimeCount(11000L, 1000)
            lockAnswers()
        } else if (i == 3) {
            //15s
            timer = TimeCount(16000L, 1000)
            lockAnswers()
        } else if (i == 4) {
            //30s
            timer = TimeCount(31000L, 1000)
            lockAnswers()
        } else if (i >= 5) {
            //60s
            timer = TimeCount(61000L, 1000)
            lockAnswers()
        }
    }

    private fun lockAnswers() {
        // The grid stays disabled until TimeCount.onFinish enables it again and hides the
        // countdown row.
        timer?.start()
        // 跳择答题
        findViewById<GridView>(R.id.gv_answer).isEnabled = false
        //倒计时
        findViewById<LinearLayout>(R.id.ll_time_count).visibility = View.VISIBLE
        //提示隐藏
        findViewById<TextView>(R.id.iv_invalid_description).visibility = View.GONE
    }


    // Every call site uses listener!!, so setListener must run before show, before a close tap and
    // before any answer tap.
    interface ParentalGateInterface {
        fun onDialogShow()
        fun onClose()
        //d答案正确 1 错误 0
        //回答错误次数
        //答题用时
        fun onAnswer(result: Int, wrongCount: Int, answerTime: Long)
    }

    // Inner so its callbacks can reach the dialog's views through findViewById.
    inner class TimeCount(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        //参数依次为总时长,和计时的时间间隔
        override fun onFinish() { //计时完毕时触发
            findViewById<GridView>(R.id.gv_answer).isEnabled = true
            //倒计时
            findViewById<LinearLayout>(R.id.ll_time_count).visibility = View.GONE
        }

        override fun onTick(millisUntilFinished: Long) { //计时过程显示
            // Shows the whole seconds left, truncated by integer division and formatted through
            // the per_second string.
            findViewById<TextView>(R.id.tv_time_count).text =
                context.getString(R.string.per_second, "${millisUntilFinished / 1000}s")
        }
    }
}
