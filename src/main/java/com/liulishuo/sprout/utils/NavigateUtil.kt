package com.liulishuo.sprout.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.liulishuo.sprout.R
import com.liulishuo.sprout.web.WebActivityHelper

object NavigateUtil {

    fun navigate(activity: Activity, url: String){
        var uri = Uri.parse(url)
        when{
            // These are exact matches, so any extra text such as a query string makes the URL fall
            // through to the later checks.
            url == "sprout://productList" -> {
                WebActivityHelper.launch(SproutAppConfig.Route.getVipPresaleUrl(), activity)
            }
            url == "sprout://expCamp" -> {
                WebActivityHelper.launch(SproutAppConfig.Route.getExpCampUrl(), activity)
            }
            url == "sprout://store" -> {
                goToMarket(activity)
            }
            url.startsWith("sprout://webview?url=") -> {
                // If the url parameter is missing, nothing is launched.
                uri.getQueryParameter("url")?.let {
                    WebActivityHelper.launch(it, activity)
                }
            }
            url.startsWith("http") -> {
                WebActivityHelper.launch(url, activity)
            }
        }
    }

    /**
     * Opens this app's own store listing; if starting the activity throws, the error is logged and
     * a toast is shown instead.
     */
    fun goToMarket(activity: Activity) {
        try {
            val uri = Uri.parse("market://details?id=" + activity.packageName)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            SproutLog.e("NavigateUtil", "go to market error", e)
            ToastUtil.showShort(activity, activity.getString(R.string.not_install_app_store))
        }

    }

}
