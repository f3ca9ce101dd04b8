/*
 * Shows live sessions in a RecyclerView, one row per item of the base adapter's data. Creating a
 * row inflates the today-session layout into a SessionViewHolder. Binding fills the row's text,
 * then shows exactly one of three status views: enter when ready, end when ended, or otherwise a
 * countdown that refreshes itself. sortSessions reorders the backing data in place, and nothing
 * here tells the list that its data changed.
 */
package com.liulishuo.sprout.homepage.home.live_entry

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.liulishuo.sprout.R
import com.liulishuo.sprout.homepage.home.live_entry.LiveEntryApi.Session
import com.liulishuo.sprout.setuppage.BaseRecyclerAdapter
import java.util.Comparator

class SessionAdapter(context: Context) : BaseRecyclerAdapter<Session, SessionAdapter.SessionViewHolder>(context) {

    override fun onBindViewHolder(holder: SessionViewHolder, position: Int) {
        bindSession(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SessionViewHolder {
        return createSessionViewHolder(parent, viewType)
    }

    fun createSessionViewHolder(parent: ViewGroup, viewType: Int): SessionViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return SessionViewHolder(
            inflater.inflate(
                R.layout.item_live_entry_today_session,
                parent,
                false
            )
        )
    }

    fun bindSession(holder: SessionViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val session = getItem(position)
        holder.timeView.text = session.formatStartDate()
        holder.descView.text = session.unitName
        // A unitIndex of 0 hides the level line. For example, levelName "L1" with unitIndex 3
        // shows "L1 Unit3".
        if (session.unitIndex != 0) {
            holder.subDescView.text = "${session.levelName} Unit${session.unitIndex}"
            holder.subDescView.visibility = View.VISIBLE
        } else {
            holder.subDescView.visibility = View.GONE
        }
        // Holders are recycled, so all three status views are hidden and the countdown's pending
        // refreshes are cleared before one is chosen. Without this, a reused row could keep an old
        // state or keep ticking with another session's time.
        holder.openingView.visibility = View.GONE
        holder.openingView.reset()
        holder.enterView.visibility = View.GONE
        holder.endView.visibility = View.GONE
        when {
            // Ready is checked before ended, so a session that reports both shows the enter view.
            session.isReady() -> holder.enterView.visibility = View.VISIBLE
            session.isEnded() -> holder.endView.visibility = View.VISIBLE
            else -> {
                holder.openingView.visibility = View.VISIBLE
                // The countdown text is recomputed every 10000 ms (10 seconds) from the session
                // captured in this lambda.
                holder.openingView.setAutoRefreshText(
                    TimeTextView.RefreshTask(10000L) {
                        session.formatLeftTime()
                    }
                )
            }
        }
    }

    fun sortSessions() {
        // Two not-ended sessions compare as 0, so a stable sort keeps them in their current
        // relative order.
        data.sortWith(Comparator { o1, o2 -> o1.compareSessions(o2) })
    }

    // Not-ended sessions come first; ended sessions are ordered by start time.
    private fun Session.compareSessions(other: Session): Int {
        return when {
            // For example, ended sessions starting at 100 and 200 sort as 100, then 200, and equal
            // start times give 0.
            this.isEnded() && other.isEnded() -> when {
                this.startAtSec < other.startAtSec-> -1
                this.startAtSec > other.startAtSec -> 1
                else -> 0
            }
            this.isEnded() && !other.isEnded() -> 1
            !this.isEnded() && other.isEnded() -> -1
            else -> 0
        }
    }

    /**
     * Looks up each child view once, when the holder is created, so binding never searches the row
     * again.
     */
    class SessionViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val timeView: TextView = view.findViewById(R.id.today_time_view)
        val descView: TextView = view.findViewById(R.id.session_desc_view)
        val subDescView: TextView = view.findViewById(R.id.session_sub_desc_view)
        val openingView: TimeTextView = view.findViewById(R.id.opening_view)
        val enterView: View = view.findViewById(R.id.enter_view)
        val endView: View = view.findViewById(R.id.end_view)

    }

}
