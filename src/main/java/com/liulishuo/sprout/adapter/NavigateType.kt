/*
 * Chooses how a page is opened from an Activity. Game passes page and params to GameActivity,
 * while Web hands only page to WebActivityHelper.
 */
package com.liulishuo.sprout.adapter

import android.app.Activity
import com.liulishuo.sprout.game.GameActivity
import com.liulishuo.sprout.web.WebActivityHelper

enum class NavigateType {
    Game {
        override fun launch(context: Activity, page: String, params: String) {
            GameActivity.launch(context, page, params)
        }
    },
    Web {
        override fun launch(context: Activity, page: String, params: String) {
            WebActivityHelper.launch(page, context)
        }
    },
    Native {
        override fun launch(context: Activity, page: String, params: String) {

        }
    };

    /**
     * Each entry decides which of page and params it uses.
     */
    abstract fun launch(context: Activity, page: String, params: String);
}
