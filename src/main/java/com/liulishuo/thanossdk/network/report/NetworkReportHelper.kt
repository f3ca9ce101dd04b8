/*
 * Runs a network diagnosis on a background thread and hands the encoded result to the SDK's common
 * property mechanism. makeReport gates each run on a feature switch, a busy flag and an optional
 * 30-minute cooldown, chooses the host list, then on one worker thread fills a single report
 * builder with device network info, ICMP ping, a ping-based trace route, TCP connects, and local
 * and HTTP DNS lookups for every host. Ping and trace route shell out through runCommand, and
 * their text output is parsed into records. Progress and completion callbacks are posted to the
 * main thread. The busy flag, last report time and executor live in the companion, so every
 * instance shares them.
 */
package com.liulishuo.thanossdk.network.report

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager

import com.liulishuo.thanossdk.ContextUtils
import com.liulishuo.thanossdk.api.InitedApi
import com.liulishuo.thanossdk.api.api
import com.liulishuo.thanossdk.getValue
import com.liulishuo.thanossdk.networkReportHostsKey
import com.liulishuo.thanossdk.network.dns.DnsQueryResult
import com.liulishuo.thanossdk.network.dns.IDnsProvider
import com.liulishuo.thanossdk.network.dns.provider.AliYunDnsProvider
import com.liulishuo.thanossdk.network.dns.provider.BaiShanYunDnsProvider
import com.liulishuo.thanossdk.network.dns.provider.DnspodEnterpriseProvider
import com.liulishuo.thanossdk.utils.ControlFeatureStateUtils
import com.liulishuo.thanossdk.utils.ThanosNetworkUtils

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern

import okhttp3.OkHttpClient

import okio.ByteString.Companion.toByteString

import thanos.DeviceNetworkInfo
import thanos.NetworkDNSReport
import thanos.NetworkDiagnosisReport
import thanos.NetworkPingReport
import thanos.NetworkTraceRouteReport
import thanos.Thanos

/**
 * Holds only a main-thread Handler per instance; the scheduling state it consults is
 * companion-wide, so two instances still block each other through busyFlag and the cooldown.
 */
class NetworkReportHelper {

    companion object {

        // 用于全局判断连续上报的间隔时间
        private var lastReportTime = 0L
        /**
         * 30 × 60 × 1000 = 1,800,000 ms. It is compared against lastReportTime, which makeReport
         * sets when a run starts, not when it ends.
         */
        const val COOLDOWN_MS = 30 * 60 * 1000L                     // 30 分钟

        // 根据各检测项的耗时进行调整
        private const val PROGRESS_TOTAL = 30

        /**
         * Ping 配置 参数
         */
        private const val PING_COUNT = 5                            // ping 次数
        /**
         * Passed to ping as -s, so it is the payload size; the kernel adds headers on top of it.
         */
        private const val PING_PACKET_SIZE = 56                     // ping 发包大小
        /**
         * Converted to whole seconds for ping's -W flag, so 5000 becomes 5; any value under 1000
         * would become 0.
         */
        private const val PING_TIMEOUT_MS = 5000                    // ping 超时时间

        /**
         * TCP Ping 配置参数
         */
        private const val TCP_PORT = 80                             // TCP 对应端口
        /**
         * Used directly as the Socket.connect timeout, in milliseconds.
         */
        private const val TCP_TIMEOUT_MS = 5000                     // TCP连接超时时间

        /**
         * Trace Route 配置参数
         */
        private const val TRACE_PACKET_SIZE = 56                    // traceroute 发包大小
        /**
         * Also reduced to whole seconds for the per-hop ping command.
         */
        private const val TRACE_TIMEOUT_MS = 5000                   // traceroute 超时时间
        /**
         * Each hop runs this many separate single-packet pings, each one producing one
         * TraceRouteRecord.
         */
        private const val TRACE_ROUTE_PROBES = 3                    // traceroute 每跳探测次数

        /**
         *  若未获取到框架域名，则使用默认的域名检测项
         *
         *  contains 两个简版域名（国内、海外）
         *
         *  contains 互联网通用域名（用于区分网络问题与服务内部问题）
         *      baidu.com：百度域名
         *      google.com：谷歌域名
         */

        val defaultHosts = listOf(
            "mirror.cdn-one.example",
            "gateway.app-two.example",
            "static.cdn-one.example",
            "baidu.com",
            "google.com",
        )

        /**
         * A single thread runs submitted reports one after another, so steps never overlap, even
         * if the busy check lets a second submission through.
         */
        private val executorService = Executors.newSingleThreadExecutor()

        // 用于控制当前报告的可执行性
        // True: 当前存在报告生成任务，则不再执行下一次生成任务
        private var busyFlag: AtomicBoolean = AtomicBoolean(false)
    }

    // 回调使用主线程进行通知
    private val mainHandler = Handler(Looper.getMainLooper())


    /**
     * 生成上报的网络诊断数据
     *
     * @param onProgress: 进度条回调 提供对应当前检测项完成情况
     * @param onError: 错误回调 [NetworkReportError]
     * @param onFinished: 完成回调 可以进行弹窗提示
     * @param checkCoolDown: 判断间隔周期是否小于 30分钟
     *                          True:  控制调用频率 at least 30 分钟 才能调用一次
     *                          False: 不对频率进行控制
     */
    fun makeReport(
        onProgress: ((progress: Int) -> Unit)? = null,
        onError: ((error: NetworkReportError) -> Unit)? = null,
        onFinished: (() -> Unit)? = null,
        checkCoolDown: Boolean
    ): Boolean {

        // 判断本次feature是否已开启
        if (!ControlFeatureStateUtils.isNetworkDiagnosisReportEnabled()) {
            // Returns false without calling onError, so callers cannot tell a disabled feature
            // apart from a rejected run by the callbacks alone.
            return false
        }

        // Checked before the cooldown, so a running report always reports BUSY rather than
        // TOO_FREQUENTLY.
        if (isBusy()) {
            onError?.invoke(NetworkReportError.BUSY)
            return false
        }

        // With checkCoolDown false, the cooldown is skipped, but the run still moves
        // lastReportTime forward and so delays later checked calls.
        if (checkCoolDown && isCooldownActive()) {
            onError?.invoke(NetworkReportError.TOO_FREQUENTLY)
            return false
        }

        // Uses the configured host list only when the SDK is initialised and the list is
        // non-empty; otherwise it uses defaultHosts. This also guarantees hosts.size is at least 1
        // for the step divisions below.
        val hosts = (api as? InitedApi)?.thanosConfig?.getValue(networkReportHostsKey)
            ?.takeIf { it.isNotEmpty() }?.toList() ?: defaultHosts

        // Set on the caller's thread before submission, so a second makeReport made right after
        // this one sees BUSY at once.
        busyFlag.set(true)
        lastReportTime = System.currentTimeMillis()

        // Created here and filled only by the single worker thread; the common property provider
        // below reads it later.
        val reportBuilder = NetworkDiagnosisReport.Builder()
        // Every exception thrown inside this block is captured by the returned Future and never
        // surfaces. On a throw, the finally clears busyFlag, but control leaves the task before
        // onFinished is posted.
        executorService.submit {
            try {
                // 1. 网络制式 & 状态
                val manager =
                    ContextUtils.applicationContext?.getSystemService(Context.TELEPHONY_SERVICE) as
                    TelephonyManager
                // If applicationContext is null, the cast throws before any progress beyond this
                // point.
                onProgress?.invokeOnMainThread(5)
                reportBuilder.network_info(buildNetworkInfo(manager))
                // Progress schedule: 10 after network info, +30 spread over ping, +30 over trace
                // route, +15 over TCP, then 90 and 100. With 7 hosts, the steps are 30/7 = 4, then
                // 4, then 30/14 = 2, reaching 38, 66 and 80 before jumping to 90. Integer division
                // explains the gap.
                onProgress?.invokeOnMainThread(10)
                // 2. ICMP Ping
                val pingStep = PROGRESS_TOTAL / hosts.size
                var progress = 10
                // A host whose ping command yields no output is left out, so this list can be
                // shorter than hosts.
                reportBuilder.ping_reports(mutableListOf<NetworkPingReport>().apply {

                    hosts.forEach {
                        val report = ping(
                            address = it,
                            packetBytesLength = PING_PACKET_SIZE,
                            timeoutMS = PING_TIMEOUT_MS
                        )
                        progress += pingStep
                        onProgress?.invokeOnMainThread(progress)

                        report?.let { ping ->
                            add(ping)
                        }
                    }
                })


                // 3. Trace Route
                val traceRouteStep = PROGRESS_TOTAL / hosts.size
                // Always gets exactly one trace route report per host, even if every hop failed.
                reportBuilder.trace_route_reports(mutableListOf<NetworkTraceRouteReport>().apply {

                    hosts.forEach {
                        add(
                            traceRoute(
                                address = it,
                                packetBytesLength = TRACE_PACKET_SIZE,
                                packetCount = TRACE_ROUTE_PROBES,
                                timeoutMs = TRACE_TIMEOUT_MS
                            )
                        )
                        progress += traceRouteStep
                        onProgress?.invokeOnMainThread(progress)
                    }
                })

                // 4. TCP Ping
                val tcpPingStep = PROGRESS_TOTAL / (hosts.size * 2)
                // Each host contributes one report holding five connect attempts.
                reportBuilder.tcp_ping_reports(mutableListOf<NetworkPingReport>().apply {

                    hosts.forEach {
                        add(tcpPing(it, TCP_PORT, TCP_TIMEOUT_MS))
                        progress += tcpPingStep
                        onProgress?.invokeOnMainThread(progress)
                    }
                })

                // 5. 传统 DNS
                reportBuilder.local_dns_reports(mutableListOf<NetworkDNSReport>().apply {
                    // Runs after the earlier network steps and posts no progress updates of its
                    // own.
                    hosts.forEach { host ->
                        add(localDns(host))
                    }
                })


                // 6. HttpDNS
                onProgress?.invokeOnMainThread(90)
                // Each host yields one report per HTTP DNS provider, so three reports per host are
                // appended.
                hosts.forEach { host ->
                    reportBuilder.http_dns_reports.addAll(httpDns(host))
                }
                onProgress?.invokeOnMainThread(100)

                // 7. add common property for report
                api.addCommonPropertyProvider {
                    reportBuilder.build().encode().let { ba ->
                        Thanos.Builder().common_property(it)
                            .message_name("NetworkDiagnosisReport")
                            .message_bytes(ba.toByteString(0, ba.size)).build().encode()
                    }
                }
            } finally {
                // Cleared before onFinished is posted, so a new makeReport call from that callback
                // is not rejected as BUSY, and also when a step throws.
                busyFlag.set(false)
            }
            // 如果所有检测项均插入放置报告队列则进行结束回调通知
            // 回调使用主线程进行通知
            mainHandler.post {
                onFinished?.invoke()
            }
        }
        return true
    }

    /**
     * Lets the worker thread raise progress callbacks that are always run on the main looper, in
     * posting order.
     */
    fun ((progress: Int) -> Unit).invokeOnMainThread(value: Int) {
        mainHandler.post {
            this(value)
        }
    }

    /**
     * 判断是否存在正生成报告
     *
     * Returns `true` 存在报告生成任务
     */
    fun isBusy() = busyFlag.get()

    /**
     * With lastReportTime still 0, the difference is the full epoch time, so the first call is
     * never in cooldown.
     */
    fun isCooldownActive() = System.currentTimeMillis() - lastReportTime <= COOLDOWN_MS

    /**
     * 生成网络信息
     */
    private fun buildNetworkInfo(manager: TelephonyManager): DeviceNetworkInfo {
        // Field assignments inside apply target the generated builder directly.
        return DeviceNetworkInfo.Builder().apply {
            state = DeviceNetworkInfo.NetworkState.fromValue(
                ThanosNetworkUtils.getNetworkState().value
            )

            carrier_name = ThanosNetworkUtils.getNetworkOperator()

            // A SIM operator string is MCC followed by MNC; for example, "31026" splits into "310"
            // and "26". Strings of three characters or fewer leave both fields unset.
            manager.simOperator.let {
                if (it.length > 3) {
                    mobile_country_code = it.substring(0, 3)
                    mobile_network_code = it.substring(3)
                }
            }
            iso_country_code = manager.simCountryIso
            // TODO 蜂窝网络的接入技术
            radio_access_technology = ThanosNetworkUtils.getRadioAccessTechnology()
            //TODO 使用 VPN
            val interfaces = NetworkInterface.getNetworkInterfaces()
            // getNetworkInterfaces can return null when no interface exists, hence the null check
            // on each pass.
            while (interfaces != null && interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                // Once any interface named tun0 or ppp0 has been seen, use_vpn stays true for the
                // rest of the loop.
                use_vpn = use_vpn == true || "tun0" == networkInterface.name
                        || "ppp0" == networkInterface.name

                val addresses = networkInterface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val inetAddress = addresses.nextElement()
                    if (inetAddress.isLoopbackAddress) {
                        //如果是回环地址
                        continue
                    }
                    // Addresses without a textual form are skipped rather than stored as null.
                    val hostAddress = inetAddress.hostAddress ?: continue
                    if (inetAddress is Inet4Address) {
                        // Keyed by interface and family, so an interface with several IPv4 or IPv6
                        // addresses keeps only the last one enumerated; for example, two IPv6
                        // addresses on wlan0 leave one wlan0/V6 entry.
                        ip_config[networkInterface.name + "/" + "V4"] = hostAddress
                    } else {
                        //inetAddress instanceof Inet6Address
                        ip_config[networkInterface.name + "/" + "V6"] = hostAddress
                    }
                }
            }
        }.build()
    }

    /**
     * 生成 Ping 报告
     */
    private fun ping(
        address: String,
        packetBytesLength: Int,
        timeoutMS: Int
    ): NetworkPingReport? {

        // With the constants, this becomes "ping -c 5 -s 56 -W 5 <host>".
        val cmd =
            "ping -c $PING_COUNT -s $packetBytesLength -W ${timeoutMS / 1000} $address"

        // Returns null when runCommand produced no output or failed, and makeReport drops that
        // host from the ping list.
        return runCommand(cmd)?.let {
            parsePingReport(it, address, packetBytesLength)
        }
    }

    /**
     * 生成 TCP Ping 报告
     */
    private fun tcpPing(address: String, port: Int, timeoutMs: Int): NetworkPingReport {

        val httpBuilder = NetworkPingReport.Builder()
            .original_address(address)
            .port(port)

        // Resolution only fills ip_address; the connect below resolves the name again on its own.
        try {
            val inetAddress = InetAddress.getByName(address)
            httpBuilder.ip_address(inetAddress.hostAddress)
        } catch (e: Exception) {
            httpBuilder.ip_address("")
        }

        // 总共 Ping 5次
        for (count in 0 until 5) {

            // Each attempt opens a fresh Socket, so every record measures a full TCP handshake.
            val recordBuilder = NetworkPingReport.PingRecord.Builder()
            try {
                val startTime = System.nanoTime()
                val socket = Socket()
                socket.connect(InetSocketAddress(address, port), timeoutMs)

                recordBuilder.is_finished(true)
                // nanoTime difference divided by 1000 gives microseconds; for example, 12,345,678
                // ns becomes 12,345 µs.
                recordBuilder.time_usec((System.nanoTime() - startTime) / 1000)
                socket.close()
            } catch (e: Exception) {
                // Falls back to the exception class name when the message is null, so error_code
                // is never left empty.
                recordBuilder.is_finished(false).error_code(
                    e.message
                        ?: ("exception type = ${e.javaClass.name}, error msg null")
                )
            }

            httpBuilder.records.add(recordBuilder.build())
        }

        return httpBuilder.build()
    }

    /**
     * 生成 Trace Route 报告
     */
    private fun traceRoute(
        address: String,
        packetBytesLength: Int,
        packetCount: Int,
        timeoutMs: Int
    ): NetworkTraceRouteReport {
        val builder = NetworkTraceRouteReport.Builder()
        var finished = false
        builder.original_address(address)
            .packet_bytes_length(packetBytesLength)
            .packet_count(packetCount)

        try {
            val inetAddress = InetAddress.getByName(address)
            builder.ip_address(inetAddress.hostAddress)
        } catch (e: Exception) {
            builder.ip_address("")
        }

        // Probes up to 30 hops; hop N uses ping -t N+1 with one packet, making intermediate
        // routers answer with a time-exceeded reply.
        for (count in 0..29) {
            val hopRecordBuilder = NetworkTraceRouteReport.TraceRouteHopRecord.Builder()

            for (probe in 0 until packetCount) {

                val durationUsec: Long
                val traceRouteRecordBuilder = NetworkTraceRouteReport.TraceRouteRecord.Builder()
                val startTime = System.nanoTime()
                val ret = runCommand(
                    "ping -n -s $packetBytesLength -W ${timeoutMs / 1000} -t ${count + 1} -c 1 $address"
                )
                // Includes process start-up and parsing of the command, not just network time.
                durationUsec = (System.nanoTime() - startTime) / 1000


                // Overwritten by every probe, so whether the loop stops after this hop depends
                // only on the last probe's result.
                finished = ret?.let {
                    parseTraceRouteLine(
                        put = it,
                        builder = traceRouteRecordBuilder
                    )
                } ?: false

                // Duration is kept only for probes that got a reply, either time-exceeded or from
                // the target.
                if (traceRouteRecordBuilder.is_finished == true) {
                    traceRouteRecordBuilder.duration_usec(durationUsec)
                }

                hopRecordBuilder.records.add(traceRouteRecordBuilder.build())
            }

            builder.records.add(hopRecordBuilder.build())

            // Stops once the target itself answered; otherwise all 30 hops are recorded.
            if (finished) {
                break
            }
        }

        // Equals the number of hop records actually collected, from 1 up to 30.
        builder.max_hop_count(builder.records.size)

        return builder.build()
    }

    /**
     * 使用本地 DNS 进行请求
     */
    private fun localDns(
        domain: String
    ): NetworkDNSReport {
        val builder = NetworkDNSReport.Builder()
        builder.domain = domain
        try {
            // Lookup failures are swallowed, leaving a LOCAL report with an empty ip list rather
            // than no report.
            InetAddress.getAllByName(domain).forEach {
                val ip = it.hostAddress
                builder.ips.add(ip)
            }
        } catch (e: Exception) {
        }
        builder.dns_type(NetworkDNSReport.DNSType.LOCAL)
        return builder.build()
    }

    /**
     * 当前使用 3 家 HttpDNS 服务商
     *
     *  腾讯云（Dnspod Enterprise）
     *  白山云（BaiShanCloud）
     *  阿里云
     */

    fun httpDns(domain: String): List<NetworkDNSReport> {
        // 使用统一的 Client 进行服务调用
        val httpClient = OkHttpClient.Builder()
        // 腾讯云 dnspod
        val dnsPod = DnspodEnterpriseProvider(
            httpClient,
            "YOUR_DNSPOD_ID",
            "YOUR_DNSPOD_TOKEN"
        )

        // 白山云 dns
        val baiShanCloudDns = BaiShanYunDnsProvider(httpClient)

        // 阿里云
        val aliYunDns = AliYunDnsProvider(
            httpClient,
            "YOUR_ALIYUN_ACCOUNT_ID"
        )

        // 各服务商的解析报告
        val reports = mutableListOf<NetworkDNSReport>()

        // 根据各个服务提供商进行 builds
        listOf<IDnsProvider>(
            dnsPod,
            baiShanCloudDns,
            aliYunDns
        ).forEach { provider ->
            val result: DnsQueryResult = provider.query(domain)
            // One report is built per provider even on failure, so the service address is recorded
            // with empty ips when the query fails or returns none.
            val reportBuilder = NetworkDNSReport.Builder().dns_type(NetworkDNSReport.DNSType.HTTP)
                .domain(domain)
                .http_dns_service_address(provider.getApiUrl())

            if (result.isSuccess && !result.ips.isNullOrEmpty()) {
                reportBuilder.ips = result.ips
            }

            reports.add(reportBuilder.build())
        }

        return reports
    }

    /**
     * Both output streams are read on the calling worker thread, which blocks until the process
     * closes stdout.
     */
    private fun runCommand(cmd: String): CommandOutPut? {
        var process: Process? = null
        try {
            process = Runtime.getRuntime().exec(cmd)
            val input = process.inputStream
            val br = BufferedReader(InputStreamReader(input))
            val successPrintln: MutableList<String> = mutableListOf()

            br.forEachLine { line ->
                successPrintln.add(line)
            }

            // stderr is read only when stdout was empty, so an output holds either success lines
            // or error lines, never both.
            if (successPrintln.isNotEmpty()) {
                return CommandOutPut(
                    successPrintln = successPrintln,
                )
            }

            val errorStream = process.errorStream
            val error = BufferedReader(InputStreamReader(errorStream))
            val errorPrintln: MutableList<String> = mutableListOf()

            error.forEachLine { line ->
                errorPrintln.add(line)
            }

            if (errorPrintln.isNotEmpty()) {
                return CommandOutPut(
                    errorPrintln = errorPrintln,
                )
            }
        } catch (e: java.lang.Exception) {
            // ignore
        } finally {
            // Destroys the process on every path, including the early returns above.
            process?.destroy()
        }
        // Reached when both streams were empty or an exception occurred; callers treat null as "no
        // output".
        return null
    }

    /**
     * 解析 Ping 字符
     *
     */
    private fun parsePingReport(put: CommandOutPut, address: String, packetBytesLength: Int): NetworkPingReport {

        val builder = NetworkPingReport.Builder()
            .original_address(address)
            .send_bytes_length(packetBytesLength)

        try {
            // Resolved separately from the ping command, so it may differ from the address ping
            // used.
            builder.ip_address = InetAddress.getByName(address).hostAddress
        } catch (exception: Exception) {
            builder.ip_address = ""
        }

        put.successPrintln?.forEach {
            // Reply lines carry both icmp_seq and ttl; lines starting with "ping:" are error
            // messages from the tool.
            if (it.contains("icmp_seq") && it.contains("ttl")) {
                parsePingSuccess(it, builder)
            } else if (it.startsWith("ping:")) {
                addErrorRecord(it, builder)
            }
        }

        put.errorPrintln?.forEach {
            if (it.startsWith("ping:")) {
                addErrorRecord(it, builder)
            }
        }

        // Guarantees at least one record, so a host whose output had no recognisable line still
        // reports a timeout with sequence 0.
        if (builder.records.isEmpty()) {
            val record = NetworkPingReport.PingRecord.Builder()
                .is_finished(false)
                .error_code("Request timed out")
                .icmp_seq(0)
                .build()

            builder.records.add(record)
        }

        return builder.build()
    }

    private fun parseTraceRouteLine(
        put: CommandOutPut,
        builder: NetworkTraceRouteReport.TraceRouteRecord.Builder
    ): Boolean {

        // Stays true only if no line matched any of the three patterns, which then yields the
        // timeout record.
        var error = true

        var finished = false

        put.successPrintln?.forEach {
            // A time-exceeded line means an intermediate router replied: the hop succeeded, but
            // the target was not reached.
            if (it.contains("Time to live exceeded")) { //ttl = 0
                builder.is_finished(true)
                    .rout_ip_address(extractIp(it))
                error = false
            } else if (it.contains("icmp_seq") && it.contains("ttl")) {
                builder.is_finished(true)
                    .rout_ip_address(extractIp(it))
                error = false
                finished = true
            } else if (it.startsWith("ping:")) {
                // The "ping:" prefix is stripped, so only the tool's message text is stored as the
                // error code.
                builder.is_finished(false)
                    .error_code(it.replace("ping:", ""))
                error = false
            }
        }

        put.errorPrintln?.forEach {
            if (it.startsWith("ping:")) {
                builder.is_finished(false)
                    .error_code(it.replace("ping:", ""))
                error = false
            }
        }

        if (error) {
            builder.is_finished(false)
                .error_code("Request timed out")
        }

        return finished
    }

    private fun addErrorRecord(line: String, builder: NetworkPingReport.Builder): Boolean {
        // Numbers an error after the previous record; for example, after a reply with icmp_seq 3,
        // the error gets 4, and with no records it gets 0.
        val sequence = builder.records.lastOrNull()?.icmp_seq?.let {
            it + 1
        } ?: 0

        val record = NetworkPingReport.PingRecord.Builder()
            .is_finished(false)
            .error_code(line)
            .icmp_seq(sequence)
            .build()

        builder.records.add(record)
        return true
    }

    /**
     * 解析 Ping 的数据值
     */

    private fun parsePingSuccess(line: String, builder: NetworkPingReport.Builder) {
        //icmp_seq=1 ttl=49 time=125.644 ms
        val mat = Pattern.compile("(\\d+)[\\w.:\\s]*=(\\d+)[\\w.:\\s]*=(\\d+)[\\w.:\\s]*=(\\d+.?\\d*)")
            .matcher(line)
        if (mat.find()) {
            builder.records.add(
                NetworkPingReport.PingRecord(
                    true,
                    "",
                    mat.group(1).parseIntOrZero(),
                    mat.group(2).parseIntOrZero(),
                    mat.group(3).parseIntOrZero(),
                    (mat.group(4).parseDoubleOrZero() * 1000).toLong()
                )
            )
        }
    }


    /**
     * 从 ping 首行解析 IP 与发包大小
     *
     * eg: PING <host> (<ip>): 56 data bytes
     */
    @Deprecated(message = "not need use")
    fun parseIpAndSize(input: String, builder: NetworkPingReport.Builder) {
        // Takes the first run of four digit groups found anywhere in the line as the IP.
        val ip = Pattern.compile("(\\d+.\\d+.\\d+.\\d+)").matcher(input)
            .takeIf { mat -> mat.find() }
            ?.group(1)

        ip?.let {
            val dataSizeMatcher = Pattern.compile("(\\d+)").matcher(input)

            // Searches for the data size only after the matched IP, so digits inside the IP are
            // not mistaken for the size.
            if (dataSizeMatcher.find(input.indexOf(ip) + ip.length)) {
                builder.ip_address = ip
                builder.send_bytes_length = dataSizeMatcher.group(1).toIntOrNull() ?: 0
            }
        }
    }

    fun extractIp(input: String): String {

        // Used on trace route lines to pick the replying router's address; the same pattern is
        // used by parseIpAndSize.
        val mat = Pattern.compile("(\\d+.\\d+.\\d+.\\d+)").matcher(input)

        // Returns an empty string, not null, when the line has no address.
        return if (mat.find()) {
            mat.group(1)
        } else {
            ""
        }
    }

    /**
     * Turns malformed or empty regex groups into 0 instead of throwing.
     */
    fun String.parseIntOrZero() = try {
        toInt()
    } catch (e: Exception) {
        0
    }

    /**
     * Same fallback for timings; an unparsable time becomes 0.0, and so 0 µs.
     */
    fun String.parseDoubleOrZero() = try {
        toDouble()
    } catch (e: Exception) {
        0.0
    }

    /**
     * Both lists are null unless runCommand collected lines for them, which is why the parsers use
     * safe calls.
     */
    data class CommandOutPut(
        val successPrintln: MutableList<String>? = null,
        val errorPrintln: MutableList<String>? = null
    )
}
