/*
 * Carries analytics events from a non-main process to UMS. Each event is packed into an intent for
 * an IntentService, which replays it through UmsEvent on its worker thread. The static senders
 * build the intent and start the service, and they log when startService throws. sendPage also
 * remembers the latest page's name, category and params in a cache. sendAction merges that cache
 * under its own params, so each action carries the context of the last page sent from this
 * process.
 */
package com.liulishuo.sprout.analytics

import android.app.IntentService
import android.content.Context
import android.content.Intent
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.ums.UmsEvent

class UmsService : IntentService("umsService") {

    companion object {

        private const val ACTION_DO_PAGE = "do_page"
        private const val ACTION_DO_ACTION = "do_action"
        private const val ACTION_ON_RESUME = "on_resume"
        private const val ACTION_ON_PAUSE = "on_pause"

        /**
         * Held in the companion, so it lasts for the process. It is cleared on each sendPage and
         * holds only the most recent page's values.
         */
        private var paramsCache = HashMap<String,String>()

        private fun copyParamsCache(): HashMap<String,String> = HashMap(paramsCache)

        fun sendPage(
            context: Context,
            pageName: String,
            category: String,
            params: HashMap<String,String>
        ) {
            val intent = Intent()
            intent.setClass(context, UmsService::class.java)
            intent.action = ACTION_DO_PAGE
            intent.putExtra("pageName", pageName)
            intent.putExtra("category", category)
            intent.putExtra("params", params)

            //cache params
            paramsCache.clear()
            // Page keys are written first, so page params with the same name overwrite them, for
            // example a param named category.
            paramsCache["category"] = category
            paramsCache["page_name"] = pageName
            params.forEach { (key, value) ->
                paramsCache[key] = value
            }

            try {
                context.startService(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                SproutLog.e("ums", "can't start service", e)
            }
        }

        fun sendAction(context: Context, action: String, params: HashMap<String,String>) {
            val intent = Intent()
            intent.setClass(context, UmsService::class.java)
            intent.action = ACTION_DO_ACTION
            intent.putExtra("action", action)

            //copy global params
            val map = copyParamsCache()
            // Action params win over cached page values: with a cache of {page_name=Home} and
            // params of {page_name=X}, the intent carries page_name=X.
            params.forEach { (key, value) ->
                map[key] = value
            }

            // Unlike sendPage, the extras hold no pageName or category; the merged map carries
            // page_name and category instead.
            intent.putExtra("params", map)

            try {
                context.startService(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                SproutLog.e("ums", "can't start service", e)
            }
        }

        fun sendResume(context: Context) {
            try {
                val intent = Intent()
                intent.setClass(context, UmsService::class.java)
                intent.action = ACTION_ON_RESUME
                context.startService(intent)
            } catch (e: Exception) {
                SproutLog.e("ums", "ums onResume error", e)
            }
        }

        fun sendPause(context: Context) {
            try {
                val intent = Intent()
                intent.setClass(context, UmsService::class.java)
                intent.action = ACTION_ON_PAUSE
                context.startService(intent)
            } catch (e: Exception) {
                SproutLog.e("ums", "ums onPause error", e)
            }

        }
    }

    /**
     * Runs on the IntentService worker thread. Every extra is read whatever the action is, and
     * missing ones come back null. Intents with an unknown action do nothing.
     */
    override fun onHandleIntent(intent: Intent?) {
        intent?.apply {
            val action = getStringExtra("action")
            val pageName = getStringExtra("pageName")
            val category = getStringExtra("category")
            val params = this.getSerializableExtra("params") as HashMap<String, String>?
            when (this.action) {
                ACTION_DO_PAGE -> UmsEvent.doPage(pageName, category, params)
                ACTION_DO_ACTION -> UmsEvent.doAction(action, params)
                // Pause and resume need SproutApplication.context to be non-null in the process
                // the service runs in.
                ACTION_ON_PAUSE -> UmsEvent.onPause(SproutApplication.context!!)
                ACTION_ON_RESUME -> UmsEvent.onResume(SproutApplication.context!!)
                else -> {
                }
            }
        }
    }
}
