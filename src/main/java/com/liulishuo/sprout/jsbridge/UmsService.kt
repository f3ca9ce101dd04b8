/*
 * Sends analytics events through an IntentService, so tracking runs on its worker thread. The
 * companion helpers pack either an action or a page view, plus its params, into an Intent and
 * start the service. onHandleIntent reads those extras and calls Analytics.
 */
package com.liulishuo.sprout.jsbridge

import android.app.IntentService
import android.content.Context
import android.content.Intent
import com.liulishuo.analytics.Analytics

class UmsService: IntentService("umsService") {
    companion object {
        fun doAction(context: Context, action: String, params: HashMap<String, String>) {
            val service = Intent()
            service.setClass(context, UmsService::class.java)
            service.putExtra("action", action)
            // HashMap is Serializable, so the map travels as a serializable extra and is read back
            // with getSerializableExtra.
            service.putExtra("params", params)
            context.startService(service)
        }

        fun doPage(context: Context, pageName: String, category: String, params: HashMap<String, String>) {
            val service = Intent()
            service.setClass(context, UmsService::class.java)
            service.putExtra("pageName", pageName)
            service.putExtra("category", category)
            service.putExtra("params", params)
            context.startService(service)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }
        val action = intent.getStringExtra("action")
        val pageName = intent.getStringExtra("pageName")
        // Unchecked cast back to the map type, which yields null when no params extra was put.
        @Suppress("UNCHECKED_CAST")
        val params = intent.getSerializableExtra("params") as HashMap<String, String>?

        // An action takes precedence over a page view
        when {
            action.isNullOrEmpty().not() -> {
                Analytics.trackAction(action, params)
            }
            // Reached only when action is null or empty; category stays null if the intent had
            // none.
            pageName.isNullOrEmpty().not() -> {
                val category = intent.getStringExtra("category")
                Analytics.trackPage(pageName, category, params)
            }
        }
    }


}
