/*
 * Builds one performance record per WebView page load and sends it when the page finishes. Callers
 * work in order: initialize and markInitFinished stamp the setup times, and onPageStart opens a
 * page. onContentArriving, onPageError, setWebViewKernelDescription and the resource-type setters
 * then fill the record in. onPageFinish merges the parsed result of PERFORMANCE_JS into it, builds
 * and sends it, then swaps in a fresh builder. All state is held in this singleton's mutable
 * fields, shared by every caller, and collection is gated by a feature flag that is read again on
 * each page start.
 */
package com.liulishuo.thanos.webview

import android.webkit.URLUtil

import com.liulishuo.lingoweb.cache.PreFetchManager
import com.liulishuo.thanossdk.api.getApi
import com.liulishuo.thanossdk.interfaces.ApplicationStateListener
import com.liulishuo.thanossdk.utils.ControlFeatureStateUtils
import com.liulishuo.thanossdk.utils.ThanosNetworkUtils
import com.liulishuo.thanossdk.utils.ThanosSelfLog
import com.liulishuo.thanossdk.utils.TimeUtils

import okio.ByteString

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import thanos.Thanos
import thanos.WebViewPagePerformance
import thanos.WebViewPerformancePaintMetrics
import thanos.WebViewPerformanceResourceMetrics
import thanos.WebViewPerformanceTimingMetrics

object WebViewPerformanceHandler : ApplicationStateListener {

    const val TAG = "WebViewPerformanceHandler"

    /**
     * Evaluates to a JSON string of a three-element array: resource entries, paint entries, then
     * the timing object. It yields nothing when the performance API is missing. onPageFinish reads
     * indices 0, 1 and 2 in exactly this order, so the two must change together.
     */
    const val PERFORMANCE_JS =
        "if(window.performance && window.performance.timing && window.performance.getEntriesByType){JSON.stringify([window.performance.getEntriesByType('resource')," +
            "window.performance.getEntriesByType('paint')" +
            ", window.performance.timing])}"

    /**
     * Makes onContentArriving record only the first arrival for each page; onPageStart clears it.
     */
    private var isContentArrived = false
    /**
     * Keeps the application-state listener from being registered more than once when initialize is
     * called repeatedly.
     */
    private var isListenerRegistered = false
    /**
     * True from initialize until the next onPageFinish, so only the first page after an initialize
     * reports has_init as true.
     */
    private var isInit = false
    /**
     * The record for the current page. It is replaced only after a successful send, so fields set
     * on a page that was never sent carry over into the next page's record.
     */
    private var pagePerformanceBuilder: WebViewPagePerformance.Builder = createWebViewPagePerformanceBuilder()
    /**
     * Lets only the first onPageStart after a finish set originalUrl; later starts before the
     * finish, such as redirects, leave it untouched.
     */
    private var isFirstOnPageStart = true
    /**
     * Resource URL to origin type, used when the kernel description does not contain "X5". It is
     * filled by setDefaultResourceType, read by createResourceMetrics and cleared after each send.
     */
    private val defaultResourceTypes = HashMap<String, WebViewPerformanceResourceMetrics.ResourceFromType>()
    /**
     * Same as defaultResourceTypes but chosen when the kernel description contains "X5"; it is
     * cleared at the same point.
     */
    private val x5ResourceTypes = HashMap<String, WebViewPerformanceResourceMetrics.ResourceFromType>()
    /**
     * Becomes false after a send and true on the next page start, so repeated onPageFinish calls
     * for one page send at most once.
     */
    private var canSendMessage = true
    /**
     * The initial value is read when the object is created; onPageStart refreshes it, and every
     * public setter returns early while it is false.
     */
    private var isCollectEnabled = ControlFeatureStateUtils.isWebViewPagePerformanceEnabled()

    /**
     * Writes into whichever builder is current, so a change during a page load is recorded on that
     * page. It is only called once initialize has registered the listener.
     */
    override fun onForegroundChanged(isForeground: Boolean) {
        pagePerformanceBuilder.app_on_background = !isForeground
    }

    fun initialize() {
        // Overwritten on every call, so the record keeps the time of the latest initialize.
        pagePerformanceBuilder.init_timestamp_usec = TimeUtils.currentTimeMicros()
        if (!isListenerRegistered) {
            isListenerRegistered = true
            getApi().registerApplicationStateListener(this)
        }
        isInit = true
    }

    fun markInitFinished() {
        pagePerformanceBuilder.init_finished_timestamp_usec = TimeUtils.currentTimeMicros()
    }

    fun onPageStart(originUrl: String?) {
        getApi().logDebug(TAG, "onPageStart->url:$originUrl")
        // When this is false, the method returns before resetting any per-page state, and all
        // later setters become no-ops until a page start finds it enabled.
        isCollectEnabled = ControlFeatureStateUtils.isWebViewPagePerformanceEnabled()
        getApi().logDebug(TAG, "isCollectWebViewPagePerformance:$isCollectEnabled")
        if (!isCollectEnabled) return
        ThanosSelfLog.d(TAG) {
            "new page start, url: $originUrl"
        }
        pagePerformanceBuilder.has_init = isInit
        pagePerformanceBuilder.navigation_request_timestamp_usec =
            TimeUtils.currentTimeMicros()
        getApi().logDebug(TAG, "isFirstOnPageStart:$isFirstOnPageStart")
        if (isFirstOnPageStart) {
            getApi().logDebug(TAG, "execute handleUrl.")
            pagePerformanceBuilder.originalUrl = handleUrl(originUrl)
        }
        // Sets the flag to true first; onPageError sets it back to false if the load fails after
        // this point.
        setFinishedLoad(true)
        isContentArrived = false
        isFirstOnPageStart = false
        canSendMessage = true
    }

    fun onContentArriving() {
        if (!isCollectEnabled) return
        if (isContentArrived) return
        pagePerformanceBuilder.content_arriving_main_frame_timestamp_usec =
            TimeUtils.currentTimeMicros()
        isContentArrived = true
    }

    fun onPageError(errCode: Int?, description: String?) {
        if (!isCollectEnabled) return
        // A null code becomes the string "null" through Kotlin's nullable toString.
        pagePerformanceBuilder.error_code = errCode.toString()
        pagePerformanceBuilder.error_description = description.orUnknown
        setFinishedLoad(false)
    }

    private fun setFinishedLoad(isFinishedLoad: Boolean) {
        if (!isCollectEnabled) return
        pagePerformanceBuilder.is_finished_load = isFinishedLoad
    }

    /**
     * The caller supplies the completion timestamp. Reset of isFirstOnPageStart and isInit happens
     * whether or not the record is sent.
     */
    fun onPageFinish(timestampUsec: Long, url: String?, performanceJsCallBackValue: String?) {
        if (!isCollectEnabled) return
        ThanosSelfLog.d(TAG) { "page finished, url: $url" }
        val lastUrl = handleUrl(url)
        // Skips the send if this page was already sent, or if either URL fails URLUtil.isValidUrl.
        // A null URL becomes "unknown" in handleUrl and fails that check.
        if (!canSendMessage || !lastUrl.isValidUrl()
            || !pagePerformanceBuilder.originalUrl.isValidUrl()
        ) {
            ThanosSelfLog.d(TAG) {
                "failed send webview performance and isCanSendMessage = $canSendMessage lastUrl = $lastUrl originUrl${pagePerformanceBuilder.originalUrl}"
            }
        } else {
            pagePerformanceBuilder.navigation_complete_timestamp_usec = timestampUsec
            // redirectUrl is set only when the finishing URL differs from the one captured at page
            // start.
            if (lastUrl != pagePerformanceBuilder.originalUrl) {
                pagePerformanceBuilder.redirectUrl = lastUrl
            }
            updateNetworkState()
            // Null when the script result cannot be parsed, in which case all three metric
            // sections below are skipped.
            val performanceJsArray =
                parseJsArray(performanceJsCallBackValue)
            performanceJsArray?.getJSONArray(0)?.let {
                setWebViewPerformanceResourceMetrics(it)
            }
            performanceJsArray?.getJSONArray(1)?.let {
                setPaintMetrics(it)
            }
            performanceJsArray?.getJSONObject(2)?.let {
                setTimingMetrics(it)
            }
            // Cleared only after the resource metrics are built, because createResourceMetrics
            // reads these maps.
            defaultResourceTypes.clear()
            x5ResourceTypes.clear()

            val performance = pagePerformanceBuilder.build()
            printPerformance(performance)
            // encode returns a byte array, which is spread into ByteString.of.
            sendWebViewPerformance(ByteString.of(*performance.encode()))

            // A new builder is created with its background flag taken from the reporting state, so
            // no field from the sent page leaks into the next one.
            pagePerformanceBuilder =
                createWebViewPagePerformanceBuilder()
            canSendMessage = false
        }
        // Runs on both branches, so the next onPageStart captures a new originalUrl.
        isFirstOnPageStart = true
        isInit = false
    }

    // Extracts the target url from a "window.location.replace('...')" script
    private fun handleUrl(originUrl: String?): String {
        getApi().logDebug(TAG, "handleUrl->originUrl:$originUrl")

        if (!originUrl.isNullOrEmpty() && originUrl.contains("window.location.replace") &&
            originUrl.contains("('") && originUrl.contains("')")
        ) {
            getApi().logDebug(
                TAG,
                "originUrl isn't empty and contain 'window.location.replace'、'(''、'')'"
            )
            val startIndex = originUrl.indexOf("('") + 2
            getApi().logDebug(TAG, "startIndex is $startIndex")
            if (startIndex > -1) {
                val lastIndex = originUrl.indexOf("')")
                return originUrl.substring(startIndex, lastIndex)
            }
            return originUrl.orUnknown
        }
        // A null or empty input comes back as "unknown" or "" unchanged.
        return originUrl.orUnknown
    }

    private fun createWebViewPagePerformanceBuilder(): WebViewPagePerformance.Builder {
        // A new record starts with app_on_background set to true when reporting is disabled;
        // onForegroundChanged can overwrite it later.
        return WebViewPagePerformance.Builder()
            .app_on_background(!getApi().isReportingEnabled())
    }

    private fun sendWebViewPerformance(messageBytes: ByteString) {
        // Passes a lambda that, given the common property, wraps the encoded page record in a
        // Thanos envelope named "WebViewPagePerformance" and returns its encoded bytes.
        getApi().addCommonPropertyProvider {
            Thanos.Builder()
                .common_property(it)
                .message_name("WebViewPagePerformance")
                .message_bytes(messageBytes)
                .build()
                .encode()
        }
    }

    fun setWebViewKernelDescription(webviewKernelDescription: String?) {
        if (!isCollectEnabled) return
        // Besides being reported, this value decides which resource-type map createResourceMetrics
        // reads, depending on whether it contains "X5".
        pagePerformanceBuilder.webview_kernel_description =
            webviewKernelDescription.orUnknown
    }

    private fun updateNetworkState() {
        // Network details are sampled at finish time, not at page start.
        pagePerformanceBuilder.network_state = ThanosNetworkUtils.getNetworkState()
        pagePerformanceBuilder.network_operator = ThanosNetworkUtils.getNetworkOperator()
        pagePerformanceBuilder.radio_access_technology = ThanosNetworkUtils.getRadioAccessTechnology()
    }


    private fun setWebViewPerformanceResourceMetrics(resourceMetricsJsonArray: JSONArray) {
        try {
            // A JSONException stops the loop, but entries added before it stay in the record.
            for (i in 0 until resourceMetricsJsonArray.length()) {
                val resourceMetricsJsonObject = resourceMetricsJsonArray.getJSONObject(i)
                pagePerformanceBuilder.resources.add(createResourceMetrics(resourceMetricsJsonObject))
            }
        } catch (e: JSONException) {
            ThanosSelfLog.e(TAG) { "set ResourceMetrics error, message: ${e.message}, cause: ${e.cause}" }
        }
    }

    private fun createResourceMetrics(jsonObject: JSONObject): WebViewPerformanceResourceMetrics {
        val builder = WebViewPerformanceResourceMetrics.Builder()
        // SYSTEM is the default for any resource whose name has no entry in the selected map.
        builder.from_type = WebViewPerformanceResourceMetrics.ResourceFromType.SYSTEM
        val resourceName = jsonObject.optString("name")
        if (pagePerformanceBuilder.webview_kernel_description?.contains("X5") == true) {
            x5ResourceTypes[resourceName]?.let {
                builder.from_type = it
            }
        } else {
            defaultResourceTypes[resourceName]?.let {
                builder.from_type = it
            }
        }
        builder.name = resourceName
        builder.entry_type = jsonObject.optString("entryType")
        // Each time value is multiplied by 1000 and truncated, so 12.3456 becomes 12345. A missing
        // key gives NaN from optDouble, and NaN.toInt() is 0.
        builder.start_time = secondsToMillis(jsonObject.optDouble("startTime"))
        builder.duration = secondsToMillis(jsonObject.optDouble("duration"))
        builder.initiator_type = jsonObject.optString("initiatorType").orUnknown
        builder.next_hop_protocol = jsonObject.optString("nextHopProtocol").orUnknown
        builder.worker_start = secondsToMillis(jsonObject.optDouble("workerStart"))
        builder.redirect_start = secondsToMillis(jsonObject.optDouble("redirectStart"))
        builder.redirect_end = secondsToMillis(jsonObject.optDouble("redirectEnd"))
        builder.fetch_start = secondsToMillis(jsonObject.optDouble("fetchStart"))
        builder.domain_loolup_start = secondsToMillis(jsonObject.optDouble("domainLookupStart"))
        builder.domain_lookup_end = secondsToMillis(jsonObject.optDouble("domainLookupEnd"))
        builder.connect_start = secondsToMillis(jsonObject.optDouble("connectStart"))
        builder.conenct_end = secondsToMillis(jsonObject.optDouble("connectEnd"))
        builder.secure_connection_start = secondsToMillis(jsonObject.optDouble("secureConnectionStart"))
        builder.request_start = secondsToMillis(jsonObject.optDouble("requestStart"))
        builder.response_start = secondsToMillis(jsonObject.optDouble("responseStart"))
        builder.response_end = secondsToMillis(jsonObject.optDouble("responseEnd"))
        // optInt yields 0 for a missing or non-numeric size.
        builder.transfer_size = jsonObject.optInt("transferSize")
        builder.encoded_body_size = jsonObject.optInt("encodedBodySize")
        builder.decoded_body_size = jsonObject.optInt("decodedBodySize")
        return builder.build()
    }

    private fun setTimingMetrics(timingMetricsJsonObject: JSONObject) {
        val builder = WebViewPerformanceTimingMetrics.Builder()
        // Every timing field goes through optLong, which gives 0 when the key is missing, then
        // through toMicros. For example, 1500 becomes 1500000, and a missing field stays 0.
        builder.navigation_start_timestamp_usec =
            toMicros(timingMetricsJsonObject.optLong("navigationStart"))
        builder.unload_event_start = toMicros(timingMetricsJsonObject.optLong("unloadEventStart"))
        builder.unload_event_end = toMicros(timingMetricsJsonObject.optLong("unloadEventEnd"))
        builder.redirect_start_timestamp_usec =
            toMicros(timingMetricsJsonObject.optLong("redirectStart"))
        builder.redirect_end_timestamp_usec =
            toMicros(timingMetricsJsonObject.optLong("redirectEnd"))
        builder.fetch_start_timestamp_usec = toMicros(timingMetricsJsonObject.optLong("fetchStart"))
        builder.domain_lookup_start_timestamp_usec =
            toMicros(timingMetricsJsonObject.optLong("domainLookupStart"))
        builder.domain_lookup_end_timestamp_usec =
            toMicros(timingMetricsJsonObject.optLong("domainLookupEnd"))
        builder.connect_start_timestamp_usec =
            toMicros(timingMetricsJsonObject.optLong("connectStart"))
        builder.connect_end_timestamp_usec =
            toMicros(timingMetricsJsonObject.optLong("connectEnd"))
        builder.secure_connection_start_timestamp_usec =
            toMicros(timingMetricsJsonObject.optLong("secureConnectionStart"))
        builder.request_start_timestamp_usec =
            toMicros(timingMetricsJsonObject.optLong("requestStart"))
        builder.response_start_timestamp_usec =
            toMicros(timingMetricsJsonObject.optLong("responseStart"))
        builder.response_end_timestamp_usec =
            toMicros(timingMetricsJsonObject.optLong("responseEnd"))
        builder.dom_loading_timestamp_usec = toMicros(timingMetricsJsonObject.optLong("domLoading"))
        builder.dom_interactive_timestamp_usec =
            toMicros(timingMetricsJsonObject.optLong("domInteractive"))
        builder.dom_content_loaded_event_start_timestamp_usec =
            toMicros(timingMetricsJsonObject.optLong("domContentLoadedEventStart"))
        builder.dom_content_loaded_event_end_timestamp_usec =
            toMicros(timingMetricsJsonObject.optLong("domContentLoadedEventEnd"))
        builder.dom_complete_timestamp_usec =
            toMicros(timingMetricsJsonObject.optLong("domComplete"))
        builder.load_event_start_timestamp_usec =
            toMicros(timingMetricsJsonObject.optLong("loadEventStart"))
        builder.load_event_end_timestamp_usec =
            toMicros(timingMetricsJsonObject.optLong("loadEventEnd"))
        // Replaces any timing already on the builder rather than adding to it.
        pagePerformanceBuilder.timing(builder.build())
    }

    private fun setPaintMetrics(paintMetricsJsonArray: JSONArray) {
        // Appends one paint metric per array entry, in array order.
        for (i in 0 until paintMetricsJsonArray.length()) {
            pagePerformanceBuilder.paints.add(
                createPaintMetrics(
                    paintMetricsJsonArray.getJSONObject(
                        i
                    )
                )
            )
        }
    }

    private fun createPaintMetrics(jsonObject: JSONObject): WebViewPerformancePaintMetrics {
        val builder = WebViewPerformancePaintMetrics.Builder()
        // A missing name or entryType gives an empty string from optString, not "unknown", since
        // orUnknown only replaces null.
        builder.name = jsonObject.optString("name").orUnknown
        builder.entry_type = jsonObject.optString("entryType").orUnknown
        builder.start_time = secondsToMillis(jsonObject.optDouble("startTime"))
        builder.duration = secondsToMillis(jsonObject.optDouble("duration"))
        return builder.build()
    }

    private fun unboxLong(value: Long?): Long {
        // A null value becomes 0, so toMicros(null) is 0.
        return value ?: 0
    }

    private fun toMicros(millis: Long?): Long {
        return unboxLong(millis) * 1000
    }

    private fun secondsToMillis(seconds: Double?): Int {
        // A null value becomes 0, and a fractional part below one thousandth is dropped by toInt.
        return if (seconds != null) (seconds * 1000).toInt() else 0
    }

    // Drops the surrounding quotes and escape backslashes of the script result
    private fun unescapeJsString(originString: String?) =
        originString?.substring(1, originString.length - 1)?.replace("\\", "")

    private fun parseJsArray(jsCallBackValue: String?): JSONArray? {
        // The raw script result is stripped of its first and last characters and of all
        // backslashes before parsing. For example, "[1]" wrapped in quotes becomes [1].
        val jsCallValue = unescapeJsString(jsCallBackValue)
        return try {
            JSONArray(jsCallValue)
        } catch (e: JSONException) {
            ThanosSelfLog.e(TAG) { "handle Js CallBack Value error, message: ${e.message}, cause: ${e.cause}" }
            // A parse failure is logged and returns null instead of throwing, so onPageFinish
            // still sends the record without script metrics.
            null
        }
    }

    /**
     * Records the origin of a resource URL for the non-X5 kernel; isSystem true always marks it
     * SYSTEM.
     */
    fun setDefaultResourceType(resourceUrl: String?, isSystem: Boolean) {
        if (!isCollectEnabled) return
        setResourceType(resourceUrl, isSystem, defaultResourceTypes)
    }

    /**
     * Same as setDefaultResourceType but records into the map used when the kernel description
     * contains "X5".
     */
    fun setX5ResourceType(resourceUrl: String?, isSystem: Boolean) {
        if (!isCollectEnabled) return
        setResourceType(resourceUrl, isSystem, x5ResourceTypes)
    }

    private fun setResourceType(
        resourceUrl: String?,
        isSystem: Boolean,
        map: HashMap<String, WebViewPerformanceResourceMetrics.ResourceFromType>
    ) {
        if (isSystem) {
            // SYSTEM overwrites any earlier value for the URL, including CACHE.
            resourceUrl?.let { map[it] = WebViewPerformanceResourceMetrics.ResourceFromType.SYSTEM }
        } else {
            // The entry is CACHE if any configured package supports the URL, else NETWORK.
            // With no PreFetchManager, config or packages, nothing is recorded.
            // A null URL is ignored.
            PreFetchManager.getInstance()?.config?.packages?.forEach {
                resourceUrl?.let { url ->
                    if (it.isSupport(url)) {
                        map[url] = WebViewPerformanceResourceMetrics.ResourceFromType.CACHE
                    } else if (map[url] != WebViewPerformanceResourceMetrics.ResourceFromType.CACHE) {
                        // Reached only when this package does not support the URL. The map check
                        // keeps a CACHE value set by an earlier package or an earlier call, so the
                        // order of packages does not change the outcome.
                        map[url] =
                            WebViewPerformanceResourceMetrics.ResourceFromType.NETWORK
                    }
                }
            }
        }
    }

    private fun printPerformance(performance: WebViewPagePerformance) {
        // The message lambda goes to ThanosSelfLog.d and lists only the top-level fields, not the
        // resource, paint or timing metrics.
        ThanosSelfLog.d(TAG) {
            """
                    |======= Page Performance =======
                    |no_cache: ${performance.no_cache}
                    |is_init: ${performance.has_init}
                    |init_timestamp: ${performance.init_timestamp_usec}
                    |init_finished_timestamp: ${performance.init_finished_timestamp_usec}
                    |navigation_request_timestamp: ${performance.navigation_request_timestamp_usec}
                    |navigation_complete_timestamp: ${performance.navigation_complete_timestamp_usec}
                    |content_arriving_main_frame_timestamp: ${performance.content_arriving_main_frame_timestamp_usec}
                    |error_code: ${performance.error_code}
                    |error_description: ${performance.error_description}
                    |is_finished_load:${performance.is_finished_load}
                    |webview_kernel_description: ${performance.webview_kernel_description}
                    |network_state: ${performance.network_state}
                    |network_operator: ${performance.network_operator}
                    |radio_access_technology: ${performance.radio_access_technology}
                    |redirect_url: ${performance.redirectUrl}
                    |origin_url: ${performance.originalUrl}
                """.trimMargin()
        }
    }

    private fun String?.isValidUrl(): Boolean {
        // Returns false for null and for the "unknown" placeholder, which is how onPageFinish
        // rejects pages with no usable URL.
        return URLUtil.isValidUrl(this)
    }

    private val String?.orUnknown: String
        get() {
            // Replaces only null; empty strings pass through unchanged.
            return this ?: "unknown"
        }
}
