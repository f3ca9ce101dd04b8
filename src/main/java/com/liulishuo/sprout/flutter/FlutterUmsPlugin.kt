/*
 * Receives page and action tracking calls from Flutter over a method channel and forwards them to
 * UmsEvent. A "route" call replaces the stored page context, and each later "action" call copies
 * that context and adds its own parameters. As a result, actions carry the context of whichever
 * page was routed last. Unknown methods are answered as not implemented.
 */
package com.liulishuo.sprout.flutter

import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.ums.UmsEvent
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterUmsPlugin() : Bootstrapping() {
    override val channelName: String
        get() = "flutter.ums"

    /**
     * Context of the most recent route call: category, page_name and that call's extra entries.
     * Values may be null.
     */
    private var umsContextMap: HashMap<String, String?> = hashMapOf()

    /**
     * 浅拷贝
     */
    fun copyUmsContextMap(): HashMap<String, String?> {
        // Changing the returned copy leaves the stored context untouched, so action calls can add
        // per-event parameters.
        return HashMap<String, String?>(umsContextMap)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "route" -> {
                val pageName: String? by call
                val category: String? by call
                val map: Map<String, String>? by call
                // The context is replaced, not merged, and it is replaced even when the page name
                // below turns out blank.
                umsContextMap.clear()
                umsContextMap["category"] = category
                umsContextMap["page_name"] = pageName
                // Extra entries are written last, so an extra key named category or page_name
                // overrides the field set just above.
                map?.forEach {
                    umsContextMap[it.key] = it.value
                }
                SproutLog.d(
                    "flutter_ums_page",
                    umsContextMap.toString()
                )
                // let returns Unit, not null, after success, so the error reply is sent only when
                // pageName is null or blank.
                pageName?.takeIf { it.isNotBlank() }?.let {
                    UmsEvent.trackPage(it, category, map)
                    result.success(null)
                } ?: result.error("empty page name", null, null)

            }
            "action" -> {
                val action: String? by call
                val map: Map<String, String>? by call
                val targetMap = copyUmsContextMap()
                // Action parameters override context entries with the same key. For example,
                // context page_name=A plus map page_name=B sends B, while the stored context keeps
                // A.
                map?.forEach {
                    targetMap[it.key] = it.value
                }
                SproutLog.d(
                    "flutter_ums_action",
                    "action = ${action}, param=$targetMap"
                )
                action?.takeIf { it.isNotBlank() }?.also {
                    UmsEvent.trackAction(it, targetMap)
                    result.success(null)
                } ?: result.error("empty action", null, null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }
}
