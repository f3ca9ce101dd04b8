// Stand-in for the app's HTTP backend and for the sign-in server behind russell: neither server can
// be had. It answers on loopback for every host the app's config names (api, bff, schrodinger,
// commercial, trade, submarine, account, platform, stash, static and the russell host), and for the
// direct OkHttp calls of the DMP, UMS, Thanos and Qiniu parts, all at one base URL; it routes by
// path. What the app sends is kept in memory; what it only reads comes from backend/data/.
package backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.GZIPInputStream

/**
 * A small working replacement for the backend, so that the app's flows (sign-in, child profile,
 * home, discover, cloud settings, uploads) run against something real in tests and in the start
 * command. [start] binds 127.0.0.1 on a free port and returns the base URL to point every host at.
 *
 * Sign-in issues a verification code per phone number ([lastCodeFor] stands in for the SMS); only
 * that code signs in. A signed-in request carries its token in the "token" header or as
 * "Authorization: Bearer"; an unknown or expired token gets 401. WeChat, one-tap and the other
 * vendor sign-ins answer that the vendor is not available; payments never complete.
 *
 * Error bodies: app endpoints answer `{"error": text, "error_code": n}` (what the app's
 * RetrofitErrorHelper reads); sign-in endpoints answer `{"code": "n", "msg": text}` (the code and
 * message of russell's RussellException, e.g. 1010 wrong code, 1011 expired session).
 */
class BackendServer {

    private val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val lock = Any()

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** "http://127.0.0.1:<port>" while running, else empty. */
    @Volatile
    var baseUrl: String = ""
        private set

    // Read-only content, loaded once.
    private val catalog: JsonObject by lazy { resourceJson("catalog.json").asJsonObject }
    private val dmp: JsonObject by lazy { resourceJson("dmp.json").asJsonObject }

    // What the app sends, in memory (guarded by lock).
    private val accounts = HashMap<String, Account>()
    private val accountsByMobile = HashMap<String, Account>()
    private val accessTokens = HashMap<String, Token>()
    private val refreshTokens = HashMap<String, Token>()
    private val codeSessions = HashMap<String, CodeSession>()
    private val lastCodes = HashMap<String, String>()
    private val sharedFiles = HashMap<String, StoredFile>()
    private val uploadTokens = HashMap<String, String>()
    private val orders = HashMap<Int, JsonObject>()
    private val records = HashMap<String, MutableList<Any>>()
    private var nextId = 1000
    private var publishedApk: JsonObject? = null
    private var grantedPackage: JsonElement? = null

    /** Starts listening on 127.0.0.1 at a free port; returns the base URL. */
    fun start(): String = synchronized(lock) {
        server?.let { return baseUrl }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { exchange -> serve(exchange) }
        http.start()
        server = http
        executor = pool
        baseUrl = "http://127.0.0.1:${http.address.port}"
        baseUrl
    }

    fun stop() = synchronized(lock) {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
        baseUrl = ""
    }

    /** The last verification code issued for [phone] (instead of an SMS), or null. */
    fun lastCodeFor(phone: String): String? = synchronized(lock) { lastCodes[normalizeMobile(phone)] }

    /** Offers a build as the latest of every channel from now on, in place of the catalog's apks. */
    fun publishApk(versionCode: Int, versionName: String, updateMessage: String, downloadUrl: String) = synchronized(lock) {
        publishedApk = JsonObject().apply {
            addProperty("channel", "default")
            addProperty("versionCode", versionCode)
            addProperty("versionName", versionName)
            addProperty("updateMessage", updateMessage)
            addProperty("downloadUrl", downloadUrl)
        }
    }

    /**
     * Gives every child [userPackage] (the JSON of `/users/child/package`) from now on, in place of
     * the catalog's package of nothing bought: payments never complete here, so only test code
     * sets what a child has.
     */
    fun grantPackage(userPackage: String) = synchronized(lock) { grantedPackage = JsonParser.parseString(userPackage) }

    /**
     * What the app sent of one [kind], oldest first: "learningProgress", "finishedClasses",
     * "dubShows", "ratings", "children" (userId to JSON body), "audioMeta" (userId to bytes),
     * "qiniuUploads" ("bucket/key" to bytes), "dmpReports" (JSON), "umsEvents", "umsErrors" (text),
     * "thanos", "thanosCrashes" (the multipart parts), "pushBindings" (userId or "" to the form
     * fields), "payRequests" (userId to the number of the order asked to be paid).
     */
    fun received(kind: String): List<Any> = synchronized(lock) { records[kind]?.toList() ?: emptyList() }

    // ---------------------------------------------------------------------------------------------
    // Model

    private class Account(val id: String, var mobile: String?) {
        val login = id  // the app reads the login as a number
        var nick: String? = null
        var avatar: String? = null
        var children: MutableList<JsonElement> = ArrayList()
        var notification: JsonObject? = null
        var coin = 0
        val files = HashMap<String, StoredFile>()
    }

    private class Token(val value: String, val accountId: String, val expiresAtSec: Long)

    private class CodeSession(val mobile: String, val code: String, val bindTo: String?, val expiresAtSec: Long)

    private class StoredFile(val content: String, val version: Long)

    private enum class Auth {
        /** The caller's token is ignored (sign-in, uploads to the storage service, telemetry). */
        OPEN,
        /** No token needed, but an unknown token is refused. */
        PUBLIC,
        /** A valid token is needed. */
        USER
    }

    private class Route(val method: String, path: String, val auth: Auth, val handle: (Call) -> Reply) {
        val segments = split(path)
    }

    private inner class Call(
        val method: String,
        val params: Map<String, String>,
        val query: Map<String, String>,
        val exchange: HttpExchange,
        val body: ByteArray,
        val account: Account?
    ) {
        fun q(name: String): String? = query[name]

        fun json(): JsonElement = try {
            if (body.isEmpty()) JsonNull.INSTANCE else JsonParser.parseString(String(body, Charsets.UTF_8))
        } catch (e: Exception) {
            throw BadRequest("body is not JSON")
        }

        fun obj(): JsonObject = json().let { if (it.isJsonObject) it.asJsonObject else throw BadRequest("body is not a JSON object") }

        fun user(): Account = account ?: throw BadRequest("no user")
    }

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private class BadRequest(message: String) : Exception(message)

    // ---------------------------------------------------------------------------------------------
    // Routes: method, path template, who may call, handler.

    private val routes: List<Route> = listOf(
        // Sign-in server (russell): the paths of Russell.Api.
        Route("POST", "/api/v2/initiate_auth", Auth.OPEN, ::initiateAuth),
        Route("POST", "/api/v2/respond_to_auth_challenge", Auth.OPEN, ::respondToChallenge),
        Route("POST", "/api/v2/bind_mobile", Auth.OPEN, ::bindMobile),
        Route("POST", "/api/v2/sign_out", Auth.OPEN, ::signOut),
        Route("GET", "/api/v2/user", Auth.USER) { ok(accountInfo(it.user())) },
        Route("POST", "/api/v2/bind_account", Auth.OPEN) { vendorUnavailable("Binding a social account") },
        Route("POST", "/api/v2/bind_oauth_code", Auth.OPEN) { vendorUnavailable("Binding WeChat") },

        // User, child and session.
        Route("GET", "/users", Auth.USER) { ok(userJson(it)) },
        Route("POST", "/users/child", Auth.USER, ::createChild),
        Route("GET", "/users/child/coin", Auth.USER) { c ->
            val amount = content("/users/child/coin", c).asJsonObject.deepCopy()
            amount.addProperty("coin", synchronized(lock) { c.user().coin })
            ok(amount)
        },
        Route("DELETE", "/sessions", Auth.USER) { c ->
            synchronized(lock) { tokensOf(c).forEach { accessTokens.remove(it) } }
            ok(JsonObject())
        },
        Route("GET", "/configs/notification", Auth.USER) { c ->
            ok(synchronized(lock) { c.user().notification } ?: content("/configs/notification", c))
        },
        Route("POST", "/configs/notification", Auth.USER) { c ->
            val body = c.obj()
            if (body.get("notifications")?.isJsonObject != true) throw BadRequest("notifications missing")
            synchronized(lock) { c.user().notification = body }
            ok(success())
        },

        // Cloud storage: one namespace per user ("file", "user_private") and one shared by all.
        Route("GET", "/storage/file", Auth.USER) { fetchFile(it, it.user().files, "file:") },
        Route("POST", "/storage/file", Auth.USER) { uploadFile(it, it.user().files, "file:") },
        Route("GET", "/storage/user_private/file", Auth.USER) { fetchFile(it, it.user().files, "private:") },
        Route("POST", "/storage/user_private/file", Auth.USER) { uploadFile(it, it.user().files, "private:") },
        Route("GET", "/storage/shared/file", Auth.PUBLIC) { fetchFile(it, sharedFiles, "") },
        Route("POST", "/storage/shared/file", Auth.USER) { uploadFile(it, sharedFiles, "") },
        Route("GET", "/storage/shared/json", Auth.PUBLIC) { c ->
            ok(sharedJson(c.q("path") ?: throw BadRequest("path missing")) ?: return@Route notFound("no shared file ${c.q("path")}"))
        },

        // Learning records and entitlement checks.
        Route("POST", "/aix/learningprogress", Auth.USER) { c -> record("learningProgress", c.user().id, c.obj()); ok(JsonObject()) },
        Route("POST", "/aix/roadmap/aiclass/finish", Auth.USER) { c ->
            val body = c.obj()
            record("finishedClasses", c.user().id, body)
            synchronized(lock) { c.user().coin += body.int("coin") ?: 0 }
            ok(JsonObject())
        },
        Route("GET", "/phonics/class/can_learn", Auth.USER) { c -> canLearn("phonics", c.q("classId")) },
        Route("GET", "/aix/lesson/can_learn", Auth.USER) { c -> canLearn("aix", c.q("lessonId")) },
        Route("GET", "/apps/appregate/home_today_course", Auth.USER, ::todayUnion),

        // Uploads: Qiniu token and multipart upload (IO.uploadUrl = base + /qiniu/upload), dubbing,
        // audio metadata, live-class ratings.
        Route("GET", "/qiniu/{bucket}/{key}/upload_token", Auth.USER) { c ->
            val token = "qiniu-" + randomHex(16)
            synchronized(lock) { uploadTokens[token] = c.params.getValue("bucket") + "/" + c.params.getValue("key") }
            ok(JsonObject().apply { addProperty("uploadToken", token) })
        },
        Route("POST", "/qiniu/upload", Auth.OPEN, ::qiniuUpload),
        // Speak pen (commercial host): the device SDK's login signs, and one bound pen per user.
        Route("GET", "/api/talking_pen/login_info", Auth.USER) {
            ok(JsonObject().apply { addProperty("phoneSign", randomHex(16)); addProperty("loginSign", randomHex(16)) })
        },
        Route("GET", "/api/talking_pen/state", Auth.USER) { c ->
            val sn = synchronized(lock) { talkingPens[c.user().id] }
            ok(JsonObject().apply { addProperty("hasTalkingPen", sn != null); addProperty("sn", sn) })
        },
        Route("POST", "/api/talking_pen/bind", Auth.USER) { c ->
            val sn = c.obj().str("sn")?.takeIf { it.isNotBlank() } ?: throw BadRequest("sn missing")
            synchronized(lock) {
                if (talkingPens.any { (user, pen) -> pen == sn && user != c.user().id }) return@Route appError(409, 409, "pen $sn is bound to another user")
                talkingPens[c.user().id] = sn
            }
            ok(JsonObject().apply { addProperty("success", true); addProperty("sn", sn) })
        },
        Route("POST", "/api/talking_pen/unbind", Auth.USER) { c ->
            synchronized(lock) { talkingPens.remove(c.user().id) } ?: return@Route notFound("no pen bound")
            ok(JsonObject().apply { addProperty("success", true) })
        },
        Route("POST", "/phonics/dub_show/{activityId}", Auth.USER) { c ->
            val body = c.obj()
            if (body.str("dubbingUrl").isNullOrEmpty()) throw BadRequest("dubbingUrl missing")
            body.addProperty("activityId", c.params.getValue("activityId"))
            record("dubShows", c.user().id, body)
            ok(success())
        },
        Route("POST", "/data/user_audio_meta", Auth.USER) { c ->
            if (c.body.isEmpty()) throw BadRequest("empty body")
            record("audioMeta", c.user().id, c.body)
            ok(success())
        },
        Route("POST", "/api/livex/appointment/course/rating", Auth.USER) { c ->
            val body = c.obj()
            if (body.str("sessionId").isNullOrEmpty()) throw BadRequest("sessionId missing")
            record("ratings", c.user().id, body)
            ok(success())
        },
        // Live classes: the signed-in user's sessions (the app asks with no parameters), and the
        // room of the session and room type the request names. Times are laid out from the first
        // time a schedule is asked for (see [liveSchedule]), so that the list stays current.
        Route("GET", "/api/livex/appointment/course/sessions", Auth.USER) {
            ok(JsonObject().apply { add("rows", liveSchedule(catalog.getAsJsonArray("liveSessions"))) })
        },
        Route("GET", "/api/livex/appointment/course/room", Auth.USER) { c ->
            val sessionId = c.q("sessionId") ?: throw BadRequest("sessionId missing")
            catalog.getAsJsonObject("liveRooms").obj(sessionId)?.takeIf { it.matches("roomType", c.q("roomType")) }
                ?.let { ok(liveSchedule(it)) } ?: notFound("no room for session $sessionId")
        },

        // Payment: orders are created, never paid.
        Route("POST", "/api/payment/orders", Auth.USER, ::createOrder),
        Route("GET", "/laixpay/v1/bundles/{bundle_upc}", Auth.PUBLIC) { c ->
            catalog.getAsJsonObject("bundles").get(c.params.getValue("bundle_upc"))?.let { ok(it) }
                ?: notFound("no bundle ${c.params["bundle_upc"]}")
        },
        Route("POST", "/api/payway/alipay/{order_id}/params_with_sign/v2", Auth.USER, ::payUnavailable),
        Route("POST", "/api/payway/wechat/{order_id}/params_with_sign", Auth.USER, ::payUnavailable),
        Route("POST", "/api/payway/national_regulatory/{order_id}/params_with_sign", Auth.USER, ::payUnavailable),

        // Read-only content filtered by the request's parameters.
        Route("GET", "/advertisement", Auth.USER) { c ->
            val rows = catalog.getAsJsonArray("advertisement").filter {
                it.asJsonObject.matches("position", c.q("position") ?: "1") &&
                    it.asJsonObject.matches("roleDimension", c.q("roleDimension"))
            }
            ok(JsonObject().apply { add("rows", rows.toJsonArray()) })
        },
        Route("GET", "/api/v1/online_group/join_codes", Auth.USER) { c ->
            val limit = c.q("limit")?.toIntOrNull() ?: Int.MAX_VALUE
            val codes = catalog.getAsJsonArray("joinCodes").filter {
                it.asJsonObject.matches("courseTypes", c.q("courseTypes")) && it.asJsonObject.matches("isExpired", c.q("isExpired"))
            }.take(limit)
            ok(JsonObject().apply { add("joinCodes", codes.toJsonArray()) })
        },
        Route("GET", "/phonics/configs/android_apks/latest", Auth.PUBLIC) { c ->
            synchronized(lock) { publishedApk }?.let { return@Route ok(it) }
            val apks = catalog.getAsJsonArray("apks").map { it.asJsonObject }
            (apks.firstOrNull { it.str("channel") == c.q("channel") } ?: apks.firstOrNull { it.str("channel") == "default" })
                ?.let { ok(it) } ?: notFound("no apk for channel ${c.q("channel")}")
        },
        Route("GET", "/lingokids/extension/category/lessons", Auth.USER) { c ->
            val model = content("/lingokids/extension/category/lessons", c).asJsonObject.deepCopy()
            val size = c.q("size")?.toIntOrNull() ?: Int.MAX_VALUE
            model.add("results", model.getAsJsonArray("results").take(size).toJsonArray())
            ok(model)
        },
        Route("POST", "/api/extension/lessons/batch_get", Auth.USER) { c ->
            val lessons = catalog.getAsJsonObject("extensionLessons")
            val out = JsonObject()
            c.obj().getAsJsonArray("lessonIds")?.forEach { id -> lessons.get(id.asString)?.let { out.add(id.asString, it) } }
            ok(out)
        },
        Route("GET", "/choice", Auth.PUBLIC) { c -> choice(c, modulus = false) },
        Route("GET", "/choice/modulus", Auth.PUBLIC) { c -> choice(c, modulus = true) },
        Route("GET", "/chooseAll", Auth.PUBLIC) { c ->
            val uid = c.q("userUid") ?: throw BadRequest("userUid missing")
            val out = JsonObject()
            catalog.getAsJsonObject("abTests").entrySet().forEach { (_, tests) ->
                tests.asJsonObject.entrySet().forEach { (name, variations) -> out.addProperty(name, pick(variations, uid, false)) }
            }
            ok(out)
        },

        // DMP slots (the DMP part's PROD/DEBUG host must be this base URL).
        Route("POST", "/auth/api/remoteResource/{appId}", Auth.PUBLIC) { c ->
            val boxIds = boxIdsOf(c)
            dmpAnswer(dmp.getAsJsonArray("remote").filter { boxIds.contains(it.asJsonObject.int("boxId") ?: -1) }.map { remoteBox(it.asJsonObject) })
        },
        Route("POST", "/sign/api/localResource", Auth.OPEN) { c ->
            val boxIds = boxIdsOf(c)
            dmpAnswer(dmp.getAsJsonArray("local").filter { boxIds.contains(it.asJsonObject.int("boxId") ?: -1) })
        },
        Route("POST", "/auth/api/uploadData", Auth.PUBLIC) { c -> record("dmpReports", "", c.obj()); dmpAnswer(emptyList()) },

        // UMS (config URL base + /ums/config, error URL base + /ums/error; events go to the config
        // URL's server + /data_collect) and Thanos (host key base + /thanos).
        Route("GET", "/ums/config", Auth.OPEN) { ok(catalog.get("umsConfig")) },
        Route("POST", "/data_collect", Auth.OPEN) { c -> record("umsEvents", "", String(c.body, Charsets.UTF_8)); ok(success()) },
        Route("POST", "/ums/error", Auth.OPEN) { c -> record("umsErrors", "", String(c.body, Charsets.UTF_8)); ok(success()) },
        Route("GET", "/thanos/config/v2", Auth.OPEN) { ok(catalog.get("thanosConfig")) },
        Route("POST", "/thanos/upload", Auth.OPEN) { c -> record("thanos", "", multipart(c).values.toList()); ok(success()) },
        Route("POST", "/thanos/upload/crash", Auth.OPEN) { c -> record("thanosCrashes", "", multipart(c).values.toList()); ok(success()) },

        // Push binding (HavokLLSNetwork): the device's push token, with its alias and tags when
        // the vendor set them, kept for the signed-in user ("" when nobody is signed in).
        Route("PUT", "/users/push", Auth.PUBLIC) { c ->
            val form = parseQuery(String(c.body, Charsets.UTF_8))
            if (form["conduitToken"].isNullOrEmpty()) throw BadRequest("conduitToken missing")
            record("pushBindings", "", (c.account?.id ?: "") to form)
            ok(success())
        },

        // Remote app configuration (Config.appConfigHost + app/environment).
        Route("GET", "/app-config/{app}/{environment}", Auth.OPEN) { ok(catalog.get("appConfig")) },

        // Pictures the content points at ({{base}}/static/...).
        Route("GET", "/static/{name}", Auth.OPEN) { c ->
            val name = c.params.getValue("name")
            val bytes = resourceBytes("static/$name") ?: return@Route notFound("no file $name")
            Reply(200, bytes, if (name.endsWith(".png")) "image/png" else "application/octet-stream")
        }
    )

    // ---------------------------------------------------------------------------------------------
    // Dispatch

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            dispatch(exchange)
        } catch (e: BadRequest) {
            appError(400, 400, e.message ?: "bad request")
        } catch (e: NotFound) {
            notFound(e.message ?: "not found")
        } catch (e: Exception) {
            appError(500, 500, e.toString())
        }
        try {
            exchange.responseHeaders.set("Content-Type", reply.type)
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        } finally {
            exchange.close()
        }
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod.uppercase()
        val segments = split(exchange.requestURI.rawPath ?: "/")
        val query = parseQuery(exchange.requestURI.rawQuery)
        val body = readBody(exchange)

        var pathKnown = false
        for (route in routes) {
            val params = match(route.segments, segments) ?: continue
            pathKnown = true
            if (route.method != method) continue
            val account = when (val auth = authorize(exchange, route.auth)) {
                is Reply -> return auth
                else -> auth as Account?
            }
            return route.handle(Call(method, params, query, exchange, body, account))
        }
        // Plain read-only content: GET of a path listed in catalog.json, for signed-in users.
        val path = "/" + segments.joinToString("/")
        if (method == "GET" && catalog.has(path)) {
            val account = when (val auth = authorize(exchange, Auth.USER)) {
                is Reply -> return auth
                else -> auth as Account?
            }
            val call = Call(method, emptyMap(), query, exchange, body, account)
            return ok(content(path, call))
        }
        return if (pathKnown) appError(405, 405, "$method not allowed on $path") else notFound("no endpoint $method $path")
    }

    /** The signed-in account (or null where none is needed), or the 401 reply. */
    private fun authorize(exchange: HttpExchange, auth: Auth): Any? {
        if (auth == Auth.OPEN) return null
        val tokens = tokensOf(exchange)
        val account = synchronized(lock) {
            tokens.firstNotNullOfOrNull { t -> validToken(t)?.let { accounts[it.accountId] } }
        }
        if (account == null && (tokens.isNotEmpty() || auth == Auth.USER)) {
            return appError(401, 401, if (tokens.isEmpty()) "sign-in required" else "unknown or expired token")
        }
        return account
    }

    private fun tokensOf(c: Call): List<String> = tokensOf(c.exchange)

    /** The "token" header first, then every non-empty "Authorization: Bearer" value. */
    private fun tokensOf(exchange: HttpExchange): List<String> {
        val headers = exchange.requestHeaders
        val out = ArrayList<String>()
        headers["token"]?.filter { it.isNotBlank() }?.forEach { out.add(it.trim()) }
        headers["Authorization"]?.forEach { value ->
            value.split(",").map { it.trim() }.filter { it.startsWith("Bearer ") }
                .map { it.removePrefix("Bearer ").trim() }.filter { it.isNotEmpty() }.forEach { out.add(it) }
        }
        return out.distinct()
    }

    private fun validToken(value: String): Token? {
        val token = accessTokens[value] ?: return null
        if (token.expiresAtSec <= nowSec()) {
            accessTokens.remove(value)
            return null
        }
        return token
    }

    // ---------------------------------------------------------------------------------------------
    // Sign-in (russell)

    private fun initiateAuth(c: Call): Reply {
        val body = c.obj()
        return when (val flow = body.str("authFlow")) {
            "SMS_CODE" -> {
                val mobile = body.obj("smsCodeParams")?.str("mobile") ?: return russellError(400, "400", "mobile missing")
                smsChallenge(mobile, null)
            }
            "BIND_MOBILE" -> {
                val account = synchronized(lock) { validToken(body.str("token") ?: "")?.let { accounts[it.accountId] } }
                    ?: return russellError(401, "401", "unknown or expired token")
                val mobile = body.obj("smsCodeParams")?.str("mobile") ?: return russellError(400, "400", "mobile missing")
                val owner = synchronized(lock) { accountsByMobile[normalizeMobile(mobile)] }
                if (owner != null && owner !== account) return russellError(409, "409", "this mobile is bound to another account")
                smsChallenge(mobile, account.id)
            }
            "REFRESH_TOKEN" -> {
                val params = body.obj("refreshTokenParams") ?: return russellError(400, "400", "refreshTokenParams missing")
                synchronized(lock) {
                    // A known refresh token renews; so does a still valid access token with none.
                    val old = refreshTokens[params.str("refreshToken") ?: ""] ?: validToken(params.str("token") ?: "")
                    val account = old?.let { accounts[it.accountId] } ?: return russellError(401, "401", "unknown refresh token")
                    params.str("refreshToken")?.let { refreshTokens.remove(it) }
                    params.str("token")?.let { accessTokens.remove(it) }
                    ok(JsonObject().apply { add("authenticationResult", signIn(account, body, isNew = false)) })
                }
            }
            "OAUTH_AUTH_CODE", "OAUTH_IMPLICIT" -> vendorUnavailable("WeChat/QQ/Weibo sign-in")
            else -> russellError(400, "400", "sign-in flow $flow is not offered")
        }
    }

    private fun smsChallenge(mobile: String, bindTo: String?): Reply {
        val key = normalizeMobile(mobile)
        if (key.count { it.isDigit() } < 5) return russellError(400, "400", "not a phone number")
        val code = (100000 + random.nextInt(900000)).toString()
        val session = "s-" + randomHex(16)
        synchronized(lock) {
            codeSessions[session] = CodeSession(key, code, bindTo, nowSec() + CODE_TTL_SEC)
            lastCodes[key] = code
        }
        return ok(JsonObject().apply {
            addProperty("challengeType", "SMS_CODE")
            addProperty("session", session)
            add("challengeInfo", JsonObject().apply { addProperty("mobile", mobile) })
        })
    }

    /** Checks [code] against the session's; the session is used up on success. */
    private fun takeSession(session: String?, code: String?, bind: Boolean): Any = synchronized(lock) {
        val s = codeSessions[session ?: ""]
        if (s == null || s.expiresAtSec <= nowSec() || (s.bindTo != null) != bind) {
            return russellError(400, "1011", "the verification code has expired")
        }
        if (code == null || code != s.code) return russellError(400, "1010", "wrong verification code")
        codeSessions.remove(session)
        s
    }

    private fun respondToChallenge(c: Call): Reply {
        val body = c.obj()
        return when (val type = body.str("challengeType")) {
            "SMS_CODE" -> {
                val resp = body.obj("smsResp")
                val s = takeSession(body.str("session"), resp?.str("code"), bind = false)
                if (s is Reply) return s
                s as CodeSession
                synchronized(lock) {
                    var account = accountsByMobile[s.mobile]
                    val isNew = account == null
                    if (account == null) {
                        account = Account((nextId++).toString(), s.mobile)
                        accounts[account.id] = account
                        accountsByMobile[s.mobile] = account
                    }
                    ok(JsonObject().apply { add("authenticationResult", signIn(account, body, isNew)) })
                }
            }
            "ONETAP_VERIFY_MOBILE" -> vendorUnavailable("One-tap sign-in")
            "GEETEST", "ALI_VERIFY" -> vendorUnavailable("The $type check")
            else -> russellError(400, "1011", "no $type challenge is pending for this session")
        }
    }

    private fun bindMobile(c: Call): Reply {
        val body = c.obj()
        val s = takeSession(body.str("session"), body.str("code"), bind = true)
        if (s is Reply) return s
        s as CodeSession
        synchronized(lock) {
            val account = validToken(body.str("token") ?: "")?.let { accounts[it.accountId] }
            if (account == null || account.id != s.bindTo) return russellError(401, "401", "unknown or expired token")
            val owner = accountsByMobile[s.mobile]
            if (owner != null && owner !== account) return russellError(409, "409", "this mobile is bound to another account")
            account.mobile?.let { accountsByMobile.remove(it) }
            account.mobile = s.mobile
            accountsByMobile[s.mobile] = account
        }
        return ok(JsonObject())
    }

    private fun signOut(c: Call): Reply {
        val params = c.obj().obj("signOutParams") ?: return russellError(400, "400", "signOutParams missing")
        synchronized(lock) {
            params.str("token")?.let { accessTokens.remove(it) }
            params.str("refreshToken")?.let { refreshTokens.remove(it) }
        }
        return ok(JsonObject())
    }

    /** Issues a fresh token pair for [account]: the fields of russell's AuthenticationResult. */
    private fun signIn(account: Account, request: JsonObject, isNew: Boolean): JsonObject {
        val expiresAt = nowSec() + TOKEN_TTL_SEC
        val access = Token("a-" + randomHex(24), account.id, expiresAt)
        val refresh = Token("r-" + randomHex(24), account.id, Long.MAX_VALUE)
        accessTokens[access.value] = access
        refreshTokens[refresh.value] = refresh
        return accountInfo(account).apply {
            addProperty("accessToken", access.value)
            addProperty("refreshToken", refresh.value)
            addProperty("expiresAtSec", expiresAt.toString())
            addProperty("expiresInSec", TOKEN_TTL_SEC)
            request.get("appId")?.takeIf { it.isJsonPrimitive }?.let { add("appId", it) }
            addProperty("pwdExist", false)
            addProperty("isNewRegister", isNew)
        }
    }

    private fun accountInfo(account: Account) = JsonObject().apply {
        addProperty("id", account.id)
        addProperty("login", account.login)
        addProperty("nick", account.nick)
        addProperty("avatar", account.avatar)
        addProperty("mobile", account.mobile)
    }

    private fun vendorUnavailable(what: String) =
        russellError(501, "501", "$what is not available: the vendor's service cannot be reached")

    // ---------------------------------------------------------------------------------------------
    // App endpoints

    private fun userJson(c: Call): JsonObject = synchronized(lock) {
        val account = c.user()
        JsonObject().apply {
            addProperty("id", account.id)
            addProperty("login", account.login)
            addProperty("token", tokensOf(c).firstOrNull { validToken(it) != null })
            add("bind", JsonObject().apply {
                addProperty("mobile", account.mobile)
                add("wechat", JsonNull.INSTANCE)
            })
            add("children", account.children.toJsonArray())
        }
    }

    private fun createChild(c: Call): Reply {
        val child = c.obj()
        for (field in listOf("nick", "gender", "birthday")) {
            if (child.str(field).isNullOrBlank()) return appError(422, 422, "$field missing")
        }
        if (child.get("basis")?.isJsonPrimitive != true) child.addProperty("basis", 0)
        if (child.get("nickReviewState")?.isJsonPrimitive != true) child.addProperty("nickReviewState", 0)
        synchronized(lock) { c.user().children = mutableListOf(child) }
        record("children", c.user().id, child)
        return ok(child)
    }

    private fun fetchFile(c: Call, files: MutableMap<String, StoredFile>, prefix: String): Reply {
        val path = c.q("path") ?: throw BadRequest("path missing")
        val stored = synchronized(lock) { files[prefix + path] }
            ?: if (prefix.isEmpty()) sharedJsonFromData(path)?.let { StoredFile(encodeContent(it), 0) } else null
        return ok(JsonObject().apply {
            addProperty("content", stored?.content ?: "")
            addProperty("version", stored?.version ?: 0L)
        })
    }

    private fun uploadFile(c: Call, files: MutableMap<String, StoredFile>, prefix: String): Reply {
        val body = c.obj()
        val path = body.str("path") ?: throw BadRequest("path missing")
        val content = body.str("content") ?: throw BadRequest("content missing")
        val version = synchronized(lock) {
            val current = files[prefix + path]?.version ?: 0L
            val force = body.get("force")?.asBoolean ?: false
            val from = body.get("fromVersion")?.asLong ?: 0L
            if (!force && from != current) return appError(409, 409, "version $from is not the current version $current")
            files[prefix + path] = StoredFile(content, current + 1)
            current + 1
        }
        return ok(JsonObject().apply { addProperty("version", version) })
    }

    /** A shared JSON document: the one uploaded to shared storage, else the one shipped in data/. */
    private fun sharedJson(path: String): JsonElement? {
        synchronized(lock) { sharedFiles[path] }?.let { decodeContent(it.content)?.let { json -> return json } }
        return sharedJsonFromData(path)
    }

    private fun sharedJsonFromData(path: String): JsonElement? {
        if (path.split('/').any { it == ".." }) return null
        val bytes = resourceBytes("shared/" + path.trimStart('/')) ?: return null
        return JsonParser.parseString(String(bytes, Charsets.UTF_8))
    }

    private fun canLearn(course: String, id: String?): Reply {
        val free = catalog.getAsJsonObject("freeClasses").getAsJsonArray(course).map { it.asString }
        // Nothing is ever paid for, so only the classes free to everyone can be learned.
        return if (id != null && id in free) ok(JsonObject()) else appError(403, 98001, "$id is not unlocked: no course was bought")
    }

    /** The home page's one-call view: the parts its own endpoints answer, put together. */
    private fun todayUnion(c: Call): Reply {
        val account = c.user()
        fun userFile(path: String?, default: JsonElement): JsonElement =
            path?.let { p -> synchronized(lock) { account.files["file:$p"] }?.let { decodeContent(it.content) } } ?: default
        return ok(JsonObject().apply {
            add("courseTextData", c.q("courseTextData_path")?.let { sharedJson(it) } ?: JsonObject())
            add("punchInCloudData", userFile(c.q("punchInCloudData_path"),
                JsonObject().apply { addProperty("punchInStartTime", 0); addProperty("punchInExpireTime", 0) }))
            add("cloudHallState", userFile(c.q("cloudHallState_path"), JsonObject().apply { addProperty("show", false) }))
            add("punchInData", content("/phonics/punch_in", c))
            add("todayCourseData", content("/classes/today", c))
            add("userPackage", content("/users/child/package", c))
            add("gameActivityEvents", content("/events", c))
        })
    }

    /** The speak pen bound to each user: user id to the pen's serial number (guarded by lock). */
    private val talkingPens = HashMap<String, String>()

    private fun qiniuUpload(c: Call): Reply {
        val parts = multipart(c)
        val token = parts["token"]?.let { String(it, Charsets.UTF_8) }
        val key = parts["key"]?.let { String(it, Charsets.UTF_8) } ?: throw BadRequest("key missing")
        val file = parts["file"] ?: throw BadRequest("file missing")
        val target = synchronized(lock) { uploadTokens[token ?: ""] }
        if (target == null || !target.endsWith("/$key")) return appError(401, 401, "bad upload token")
        parts["crc32"]?.let { String(it, Charsets.UTF_8).toLongOrNull() }?.let { expected ->
            val crc = CRC32().apply { update(file) }.value
            if (crc != expected) return appError(406, 406, "crc32 mismatch")
        }
        record("qiniuUploads", "", target to file)
        val hash = MessageDigest.getInstance("SHA-1").digest(file).joinToString("") { "%02x".format(it) }
        return ok(JsonObject().apply { addProperty("key", key); addProperty("hash", hash) })
    }

    private fun createOrder(c: Call): Reply {
        val body = c.obj()
        val upc = body.str("upc") ?: throw BadRequest("upc missing")
        if (!catalog.getAsJsonObject("bundles").has(upc)) return notFound("no bundle $upc")
        val order = synchronized(lock) {
            val id = nextId++
            JsonObject().apply {
                addProperty("orderId", id)
                addProperty("orderNumber", "SO$id")
                addProperty("upc", upc)
                addProperty("userId", c.user().id)
                addProperty("status", "unpaid")
            }.also { orders[id] = it }
        }
        return ok(JsonObject().apply { add("orderId", order.get("orderId")); add("orderNumber", order.get("orderNumber")) })
    }

    /** Billing stand-in: an order can be looked at but never paid. */
    private fun payUnavailable(c: Call): Reply {
        val id = c.params["order_id"]?.toIntOrNull()
        val order = synchronized(lock) { id?.let { orders[it] } }
        if (order == null || order.str("userId") != c.user().id) return notFound("no order ${c.params["order_id"]}")
        record("payRequests", c.user().id, order.str("orderNumber")!!)
        return appError(402, 402, "payment is not available; order ${order.str("orderNumber")} stays unpaid")
    }

    private fun choice(c: Call, modulus: Boolean): Reply {
        val uid = c.q("userUid") ?: throw BadRequest("userUid missing")
        val name = c.q("abTestName") ?: throw BadRequest("abTestName missing")
        val variations = catalog.getAsJsonObject("abTests").getAsJsonObject(c.q("dept") ?: "")?.get(name)
            ?: return notFound("no A/B test $name")
        return ok(JsonObject().apply { addProperty("abTestVariationName", pick(variations, uid, modulus)) })
    }

    /** One variation per user: by the numeric uid modulo the count, or by the uid's hash. */
    private fun pick(variations: JsonElement, uid: String, modulus: Boolean): String {
        if (!variations.isJsonArray) return variations.asString
        val list = variations.asJsonArray.map { it.asString }
        val n = if (modulus) uid.toLongOrNull()?.let { Math.floorMod(it, list.size.toLong()).toInt() } else null
        return list[n ?: Math.floorMod(uid.hashCode(), list.size)]
    }

    /** A remote DMP box as the app reads it: each content's resourceContent as a JSON string. */
    private fun remoteBox(box: JsonObject): JsonObject {
        val copy = box.deepCopy()
        copy.getAsJsonArray("contents")?.forEach { content ->
            val o = content.asJsonObject
            val rc = o.get("resourceContent")
            if (rc != null && !rc.isJsonPrimitive) o.addProperty("resourceContent", withBase(gson.toJson(rc)))
        }
        return copy
    }

    private fun boxIdsOf(c: Call): Set<Int> = c.obj().getAsJsonArray("boxIds")?.map { it.asInt }?.toSet() ?: emptySet()

    private fun dmpAnswer(data: List<JsonElement>) = ok(JsonObject().apply {
        addProperty("code", 0)
        addProperty("msg", "ok")
        add("data", data.toJsonArray())
    })

    // ---------------------------------------------------------------------------------------------
    // Content and helpers

    /** When the live-class schedule starts: the server's start, unless a test moves it. */
    var liveEpochSec: Long = nowSec()

    /**
     * The live-class data with each "{{t+n}}" / "{{t-n}}" (seconds after or before [liveEpochSec])
     * replaced by its epoch seconds, the way the app reads session times.
     */
    private fun liveSchedule(data: JsonElement): JsonElement {
        val text = Regex("""\{\{t([+-]\d+)}}""").replace(gson.toJson(data)) { (liveEpochSec + it.groupValues[1].toLong()).toString() }
        return JsonParser.parseString(text)
    }

    /**
     * A catalog entry; one of the form {"byQuery": name, "values": {...}, "default": ...} is
     * looked up by that query parameter.
     */
    private fun content(path: String, c: Call): JsonElement {
        if (path == "/users/child/package") synchronized(lock) { grantedPackage }?.let { return it }
        val entry = catalog.get(path) ?: throw IllegalStateException("catalog has no $path")
        if (!entry.isJsonObject || !entry.asJsonObject.has("byQuery")) return entry
        val o = entry.asJsonObject
        val key = c.q(o.str("byQuery") ?: "")
        return key?.let { o.getAsJsonObject("values").get(it) } ?: o.get("default")
            ?: throw NotFound("nothing for ${o.str("byQuery")}=$key")
    }

    private class NotFound(message: String) : Exception(message)

    private fun record(kind: String, userId: String, value: Any) = synchronized(lock) {
        records.getOrPut(kind) { ArrayList() }.add(if (userId.isEmpty()) value else userId to value)
    }

    private fun success() = JsonObject().apply { addProperty("success", "ok") }

    private fun ok(body: JsonElement): Reply = Reply(200, withBase(gson.toJson(body)).toByteArray(Charsets.UTF_8))

    private fun notFound(message: String) = appError(404, 404, message)

    private fun appError(status: Int, code: Int, message: String) = Reply(status,
        gson.toJson(JsonObject().apply { addProperty("error", message); addProperty("error_code", code) }).toByteArray(Charsets.UTF_8))

    private fun russellError(status: Int, code: String, message: String) = Reply(status,
        gson.toJson(JsonObject().apply { addProperty("code", code); addProperty("msg", message) }).toByteArray(Charsets.UTF_8))

    /** Content names its pictures as {{base}}/static/...; they are served from here. */
    private fun withBase(json: String) = json.replace("{{base}}", baseUrl)

    private fun resourceBytes(name: String): ByteArray? =
        BackendServer::class.java.getResourceAsStream("/backend/data/$name")?.use { it.readBytes() }

    private fun resourceJson(name: String): JsonElement =
        JsonParser.parseString(String(resourceBytes(name) ?: throw IllegalStateException("missing backend/data/$name"), Charsets.UTF_8))

    /** Cloud storage content: Base64 of the JSON text, as the app's CloudSetting writes it. */
    private fun encodeContent(json: JsonElement) = Base64.getEncoder().encodeToString(withBase(gson.toJson(json)).toByteArray(Charsets.UTF_8))

    /** Decodes stored content: Base64 of JSON text, or of URL-encoded JSON text (both are read). */
    private fun decodeContent(content: String): JsonElement? {
        val text = try {
            String(Base64.getMimeDecoder().decode(content), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            return null
        }
        return parseOrNull(text) ?: try {
            parseOrNull(URLDecoder.decode(text, "UTF-8"))
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    private fun parseOrNull(text: String): JsonElement? = try {
        JsonParser.parseString(text).takeIf { it.isJsonObject || it.isJsonArray }
    } catch (e: Exception) {
        null
    }

    private fun readBody(exchange: HttpExchange): ByteArray {
        val raw = exchange.requestBody.use { it.readBytes() }
        val gzip = exchange.requestHeaders["Content-Encoding"]?.any { it.equals("gzip", ignoreCase = true) } == true
        return if (gzip && raw.isNotEmpty()) GZIPInputStream(raw.inputStream()).use { it.readBytes() } else raw
    }

    /** The parts of a multipart/form-data body by field name. */
    private fun multipart(c: Call): Map<String, ByteArray> {
        val type = c.exchange.requestHeaders.getFirst("Content-Type") ?: throw BadRequest("no content type")
        val boundary = type.split(";").map { it.trim() }.firstOrNull { it.startsWith("boundary=") }
            ?.removePrefix("boundary=")?.trim('"') ?: throw BadRequest("not multipart")
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val body = c.body
        val parts = HashMap<String, ByteArray>()
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            var partStart = start + delimiter.size
            if (partStart + 1 < body.size && body[partStart] == '-'.code.toByte() && body[partStart + 1] == '-'.code.toByte()) break
            partStart += 2 // CRLF after the delimiter
            val next = indexOf(body, delimiter, partStart)
            if (next < 0) break
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), partStart)
            if (headerEnd in 0 until next) {
                val headers = String(body, partStart, headerEnd - partStart, Charsets.UTF_8)
                val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
                val dataEnd = next - 2 // CRLF before the next delimiter
                if (name != null && dataEnd >= headerEnd + 4) parts[name] = body.copyOfRange(headerEnd + 4, dataEnd)
            }
            start = next
        }
        return parts
    }

    private fun randomHex(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun <T> List<T>.toJsonArray(): JsonArray = JsonArray().also { array -> forEach { array.add(it as JsonElement) } }

    private fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

    private fun JsonObject.int(name: String): Int? = get(name)?.takeIf { it.isJsonPrimitive }?.asString?.toIntOrNull()

    private fun JsonObject.obj(name: String): JsonObject? = get(name)?.takeIf { it.isJsonObject }?.asJsonObject

    /** True when [value] is null (no filter) or equals the field's text. */
    private fun JsonObject.matches(name: String, value: String?): Boolean = value == null || str(name) == value

    companion object {
        private const val CODE_TTL_SEC = 10 * 60L
        private const val TOKEN_TTL_SEC = 30 * 24 * 3600L

        private fun nowSec() = System.currentTimeMillis() / 1000

        private fun split(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

        /** Path parameters of [pattern] in [path] (decoded), or null when they do not match. */
        private fun match(pattern: List<String>, path: List<String>): Map<String, String>? {
            if (pattern.size != path.size) return null
            val params = HashMap<String, String>()
            for (i in pattern.indices) {
                val p = pattern[i]
                val s = decode(path[i])
                if (p.startsWith("{") && p.endsWith("}")) params[p.substring(1, p.length - 1)] = s
                else if (p != s) return null
            }
            return params
        }

        private fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

        private fun parseQuery(raw: String?): Map<String, String> {
            if (raw.isNullOrEmpty()) return emptyMap()
            return raw.split('&').filter { it.isNotEmpty() }.associate { pair ->
                val i = pair.indexOf('=')
                if (i < 0) URLDecoder.decode(pair, "UTF-8") to ""
                else URLDecoder.decode(pair.substring(0, i), "UTF-8") to URLDecoder.decode(pair.substring(i + 1), "UTF-8")
            }
        }

        private fun normalizeMobile(mobile: String) = mobile.filterIndexed { i, ch -> ch.isDigit() || (i == 0 && ch == '+') }

        private fun indexOf(data: ByteArray, needle: ByteArray, from: Int): Int {
            outer@ for (i in from..data.size - needle.size) {
                for (j in needle.indices) if (data[i + j] != needle[j]) continue@outer
                return i
            }
            return -1
        }
    }
}
