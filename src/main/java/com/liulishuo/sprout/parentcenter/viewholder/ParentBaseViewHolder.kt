package com.liulishuo.sprout.parentcenter.viewholder

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.liulishuo.sprout.parentcenter.ParentCenterFragment
import com.liulishuo.sprout.parentcenter.PatriarchCenterModel

/**
 * Description: 家长中心基类
 */
abstract class ParentBaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * 绑定 Model
     * @param fragment [ParentCenterFragment]
     * @param context [Context]
     * @param model [PatriarchCenterModel]
     */
    abstract fun bindModel(fragment: ParentCenterFragment, context: Context, model: PatriarchCenterModel?)
}
