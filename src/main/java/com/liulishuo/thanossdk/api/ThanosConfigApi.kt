/*
 * Holds seven on/off switches for the SDK's reporting and performance collection. Each switch
 * defaults to true and is fixed once the object is built. Callers either pass flags to the public
 * constructor, or chain with* calls on Builder and call build. build hands the builder to a
 * private constructor that reads its getters and forwards them to the primary one. The primary
 * constructor's init block copies them into private read-only fields, exposed through is* getters.
 */
package com.liulishuo.thanossdk.api

class ThanosConfigApi(
    isWriteClientLog: Boolean = true,
    isWriteCustomLog: Boolean = true,
    isNetworkMetrics: Boolean = true,
    isWriteClientError: Boolean = true,
    isWebViewPerformance: Boolean = true,
    isCollectAppLaunchTime: Boolean = true,
    isPagePerformance: Boolean = true
) {

    /**
     * Read-only once assigned in init; an instance cannot be changed after construction.
     */
    private val writeClientLog: Boolean
    private val writeCustomLog: Boolean
    private val networkMetrics: Boolean
    private val writeClientError: Boolean
    private val webViewPerformance: Boolean
    private val collectAppLaunchTime: Boolean
    private val pagePerformance: Boolean

    /**
     * Reads each builder getter at build time, so later changes to the builder do not affect this
     * instance.
     */
    private constructor(builder: Builder) : this(
        builder.isWriteClientLog(),
        builder.isWriteCustomLog(),
        builder.isNetworkMetrics(),
        builder.isWriteClientError(),
        builder.isWebViewPerformance(),
        builder.isCollectAppLaunchTime(),
        builder.isPagePerformance()
    )

    /**
     * 是否将client log实时回传
     */
    fun isWriteClientLog(): Boolean = this.writeClientLog

    /**
     * 是否将自定义日志实时回传
     */
    fun isWriteCustomLog(): Boolean = this.writeCustomLog

    /**
     * 是否将network指标实时回传过server
     */
    fun isNetworkMetrics(): Boolean = this.networkMetrics

    /**
     * 是否将client error实时回传
     */
    fun isWriteClientError(): Boolean = this.writeClientError

    /**
     * 是否打开webview性能收集日志
     */
    fun isWebViewPerformance(): Boolean = this.webViewPerformance

    /**
     * 收集App启动耗时
     */
    fun isCollectAppLaunchTime(): Boolean = this.collectAppLaunchTime

    /**
     * 收集页面相关的一些性能数据
     */
    fun isPagePerformance(): Boolean = this.pagePerformance

    /**
     * Runs as part of the primary constructor, so both construction paths end here.
     */
    init {
        writeClientLog = isWriteClientLog
        writeCustomLog = isWriteCustomLog
        networkMetrics = isNetworkMetrics
        writeClientError = isWriteClientError
        webViewPerformance = isWebViewPerformance
        collectAppLaunchTime = isCollectAppLaunchTime
        pagePerformance = isPagePerformance
    }

    /**
     * Mutable staging object; every build call produces a separate, independent config from its
     * current values.
     */
    class Builder {

        /**
         * Initial values of true mean an untouched builder builds the same config as
         * ThanosConfigApi().
         */
        private var writeClientLog: Boolean = true

        private var writeCustomLog: Boolean = true

        private var networkMetrics: Boolean = true

        private var writeClientError: Boolean = true

        private var webViewPerformance: Boolean = true

        private var collectAppLaunchTime: Boolean = true

        private var pagePerformance: Boolean = true

        private fun setWriteClientLog(value: Boolean) {
            writeClientLog = value
        }

        fun isWriteClientLog(): Boolean {
            return writeClientLog
        }

        private fun setWriteCustomLog(value: Boolean) {
            writeCustomLog = value
        }

        fun isWriteCustomLog(): Boolean {
            return writeCustomLog
        }

        private fun setNetworkMetrics(value: Boolean) {
            networkMetrics = value
        }

        fun isNetworkMetrics(): Boolean {
            return networkMetrics
        }

        private fun setWriteClientError(value: Boolean) {
            writeClientError = value
        }

        fun isWriteClientError(): Boolean {
            return writeClientError
        }

        private fun setWebViewPerformance(value: Boolean) {
            webViewPerformance = value
        }

        fun isWebViewPerformance(): Boolean {
            return webViewPerformance
        }

        fun isCollectAppLaunchTime(): Boolean = this.collectAppLaunchTime

        /**
         * Public and returns Unit, so it cannot be chained; withCollectAppLaunchTime does the same
         * assignment and returns the builder.
         */
        fun setCollectAppLaunchTime(value: Boolean) {
            this.collectAppLaunchTime = value
        }


        fun isPagePerformance(): Boolean = this.pagePerformance

        /**
         * Public and returns Unit; call it as a separate statement before build.
         */
        fun setPagePerformance(value: Boolean) {
            this.pagePerformance = value
        }

        /**
         * Chainable: it sets the flag and returns this same builder. For example,
         * Builder().withWriteClientLog(false).withNetworkMetrics(false).build() yields a config
         * with those two switches off and the other five on.
         */
        fun withWriteClientLog(value: Boolean): Builder {
            writeClientLog = value
            return this
        }

        fun withWriteCustomLog(value: Boolean): Builder {
            writeCustomLog = value
            return this
        }

        fun withNetworkMetrics(value: Boolean): Builder {
            networkMetrics = value
            return this
        }

        fun withWriteClientError(value: Boolean): Builder {
            writeClientError = value
            return this
        }

        fun withWebViewPerformance(value: Boolean): Builder {
            webViewPerformance = value
            return this
        }

        fun withCollectAppLaunchTime(value: Boolean): Builder {
            this.collectAppLaunchTime = value
            return this
        }

        /**
         * Each call creates a new ThanosConfigApi from the builder's current values.
         */
        fun build(): ThanosConfigApi {
            return ThanosConfigApi(this)
        }
    }
}
