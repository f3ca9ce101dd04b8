/*
 * Supplies the number answers of a parental-gate question to an AdapterView, one text row per
 * answer. It keeps the caller's list itself, so later edits to that list show up after the data
 * set changes.
 */
package com.liulishuo.sprout.view

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.liulishuo.sprout.R

class ParentalGateAnswerAdapter : BaseAdapter {
    private val mContext: Context
    private val answers: ArrayList<Int>

    constructor(mContext: Context, mList: ArrayList<Int>) : super() {
        this.mContext = mContext
        this.answers = mList
    }

    override fun getCount(): Int {
        return answers.size
    }

    override fun getItem(position: Int): Any {
        return answers[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * The layout is inflated only when no recycled view is given. Its TextView is stored in a
     * ViewHolder in the view's tag, so reused rows skip findViewById.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val viewHolder: ViewHolder

        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_parental_gate, null)
            viewHolder = ViewHolder()
            viewHolder.answerView = convertView!!.findViewById(R.id.tv_item_answer) as TextView?
            convertView.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
        }


        // The Int is turned into a String first because setText(Int) would read the number as a
        // string resource id.
        viewHolder.answerView!!.setText(answers[position].toString())
        return convertView
    }

    inner class ViewHolder {
        var answerView: TextView? = null
    }
}
