package com.liulishuo.thanos.user.behavior

import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import com.liulishuo.sprout.R

/**
 * Names a clicked view for ClientActionEvent: the view's own id, and the page id of the fragment
 * whose view holds it (CollectUserBehavior tags fragment views with it).
 */
internal object ViewUtils {

    private val classNames = ClassNameCache(64)

    /**
     * First: the view's resource entry name, or its class and position among its siblings when it
     * has no id. Second: the enclosing fragment's page id, or null outside a fragment.
     */
    fun getViewIdPair(view: View): Pair<String, String?> = viewId(view) to enclosingPageId(view)

    private fun viewId(view: View): String {
        if (view.id != View.NO_ID) {
            try {
                return view.resources.getResourceEntryName(view.id)
            } catch (e: Resources.NotFoundException) {
                // a generated id has no name: fall back to the position
            }
        }
        val index = (view.parent as? ViewGroup)?.indexOfChild(view) ?: 0
        val name = classNames.get(view.javaClass) ?: view.javaClass.name
        return "$name[$index]"
    }

    private fun enclosingPageId(view: View): String? {
        var current: Any? = view
        while (current is View) {
            (current.getTag(R.id.thanos_tag_key_page_id) as? String)?.let { return it }
            current = current.parent
        }
        return null
    }
}
