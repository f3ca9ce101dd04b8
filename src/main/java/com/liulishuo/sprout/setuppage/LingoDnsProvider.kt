/*
 * Resolves domains through LingoDns in the main process and, in any other process, by asking
 * LingoDnsDispatchService. init must run first to store the context and the process flag.
 */
package com.liulishuo.sprout.setuppage

import android.annotation.SuppressLint
import android.content.Context
import com.liulishuo.lingodns.LingoDns
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.utils.AppUtil
import okhttp3.Dns

@SuppressLint("StaticFieldLeak")
object LingoDnsProvider {

    private val lingoDns: LingoDns = Api.lingoDns()
    private var context: Context? = null
    /**
     * Defaults to true, so before init lookups go straight to lingoDns.
     */
    private var mainProcess = true

    fun init(context: Context) {
        this.context = context
        mainProcess = AppUtil.isMainProcess(context)
    }

    fun getDnsList(domain: String): List<String>? {
        return if (mainProcess) {
            lingoDns.resolve(domain)
        } else {
            context?.let { LingoDnsDispatchService.getDnsFromCache(it, domain) }
        }
    }

    fun dns(): Dns = Dns.SYSTEM
}
