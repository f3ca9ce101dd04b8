/*
 * Bridges FlutterBoost page navigation to native screens and wires native code into the Flutter
 * engine. initFlutterBoost builds a router. Its openContainer sends page URLs to PageRouter, or to
 * PagerRouteExtraClassInterceptor for the discover detail page. Its closeContainer calls p on one,
 * several or all open containers, depending on flags in the response. The lifecycle listener runs
 * configureFlutterEngine from aaV and dispose from aaX. configureFlutterEngine fills the shared
 * font loader, disposables and bridges list, and dispose empties them, so a later configuration
 * starts from nothing.
 */
package com.liulishuo.sprout.flutter

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.idlefish.flutterboost.FlutterBoost
import com.idlefish.flutterboost.interfaces.IContainerRecord
import com.idlefish.flutterboost.interfaces.INativeRouter
import com.liulishuo.russell.internal.Either
import com.liulishuo.sprout.R
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.flutter.channels.BaseFlutterBridge
import com.liulishuo.sprout.flutter.channels.FlutterAppConfigBridge
import com.liulishuo.sprout.flutter.channels.FlutterAudioBridge
import com.liulishuo.sprout.flutter.channels.FlutterChoosePhotoUploadBridge
import com.liulishuo.sprout.flutter.channels.FlutterCommonBridge
import com.liulishuo.sprout.flutter.channels.FlutterComposeImageBridge
import com.liulishuo.sprout.flutter.channels.FlutterConfigSettingBridge
import com.liulishuo.sprout.flutter.channels.FlutterDMPBridge
import com.liulishuo.sprout.flutter.channels.FlutterDownloadBridge
import com.liulishuo.sprout.flutter.channels.FlutterFMMusicPlayerBridge
import com.liulishuo.sprout.flutter.channels.FlutterFetchHostBridge
import com.liulishuo.sprout.flutter.channels.FlutterFileUploadBridge
import com.liulishuo.sprout.flutter.channels.FlutterGenerateQrcodeBridge
import com.liulishuo.sprout.flutter.channels.FlutterLaunchBridge
import com.liulishuo.sprout.flutter.channels.FlutterMethodBridge
import com.liulishuo.sprout.flutter.channels.FlutterMiniPlayerBridge
import com.liulishuo.sprout.flutter.channels.FlutterPayBridge
import com.liulishuo.sprout.flutter.channels.FlutterPermissionBridge
import com.liulishuo.sprout.flutter.channels.FlutterPlaybackBridge
import com.liulishuo.sprout.flutter.channels.FlutterPurchaseListenBridge
import com.liulishuo.sprout.flutter.channels.FlutterRecordBridge
import com.liulishuo.sprout.flutter.channels.FlutterSavePhotoToAlbumBridge
import com.liulishuo.sprout.flutter.channels.FlutterShareBridge
import com.liulishuo.sprout.flutter.channels.FlutterStorageBridge
import com.liulishuo.sprout.flutter.channels.FlutterWebStatusBridge
import com.liulishuo.sprout.flutter.channels.StateBarPlugin
import com.liulishuo.sprout.jsbridge.Downloader
import com.liulishuo.sprout.utils.SproutAppConfig
import com.liulishuo.sprout.utils.SproutLog
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.videoplayer.VideoPlayerPlugin
import io.reactivex.disposables.CompositeDisposable

/**
 * Sets up FlutterBoost with the app's native router and, once its engine runs, registers the
 * app's channels, plugins and bridges on it.
 */
object FlutterRouterManager {
    /**
     * Modulus that buckets an account number into 0..9999 for the Lingo Player rollout check in
     * shouldUseLingoPlayer.
     */
    private const val baseTestAccount = 10_000
    const val TAG = "FlutterRouterManager"

    /**
     * Unset until configureFlutterEngine runs, so reading it earlier throws
     * UninitializedPropertyAccessException. dispose replaces it with a no-op, so a caller after
     * disposal gets no callback instead of an exception.
     */
    lateinit var font: (Either<Throwable, ByteArray>.() -> Unit) -> Unit

    /**
     * The router and listener are local objects, reachable only through the config passed to
     * FlutterBoost.instance().a at the end.
     */
    fun initFlutterBoost(application: SproutApplication) {
        val router = object : INativeRouter {
            override fun openContainer(
                context: Context,
                url: String?,
                urlParams: Map<String?, Any?>?,
                requestCode: Int,
                exts: Map<String?, Any?>?
            ) {
                SproutLog.d(TAG, "url = $url urlParams = $urlParams requestCode=$requestCode exts = $exts")
                // A null url opens nothing.
                url?.let { assembleUrl ->
                    when (assembleUrl) {
                        "sprout://flutter/DiscoverPage/Detail", "/DiscoverPage/Detail" -> {
                            // Both the scheme form and the bare path of the detail page land here.
                            // Only an AppCompatActivity has the lifecycleScope used to defer the
                            // check, so any other context goes straight to a native page.
                            if (context is AppCompatActivity) {
                                // launchWhenCreated waits until the activity is at least CREATED
                                // and is cancelled with its lifecycle. Example: params {"id":
                                // "42", "title": "Intro"} open the extra class, while {"id": 42}
                                // with an Int id fails the String check and opens the native page.
                                context.lifecycleScope.launchWhenCreated {
                                    val exId: Any? = urlParams?.get("id")
                                    val exTitle: Any? = urlParams?.get("title")
                                    if (exId is String && exTitle is String) {
                                        SproutLog.d(TAG, "openExtraClass id = $exId")
                                        PagerRouteExtraClassInterceptor.openExtraClass(context, exId, exTitle)
                                    } else {
                                        PageRouter.openNativePage(context, assembleUrl, nativeParams(urlParams), requestCode)
                                    }
                                }
                            } else {
                                PageRouter.openNativePage(context, assembleUrl, nativeParams(urlParams), requestCode)
                            }
                        }
                        else -> {
                            // Every other url is passed to PageRouter as is, with the same request
                            // code.
                            PageRouter.openNativePage(context, assembleUrl, nativeParams(urlParams), requestCode)
                        }
                    }
                }
            }

            override fun closeContainer(
                container: IContainerRecord?,
                hasPrevious: Map<String?, Any?>?,
                response: Map<String?, Any?>?
            ) {
                // Without a response, only the container being closed gets p(hasPrevious).
                if (response != null) {
                    val manager = FlutterBoost.instance().containerManager()
                    // Snapshot of the manager's records as a list; the loops below walk it in the
                    // map's iteration order.
                    val containers = manager.abe()?.values?.toList()

                    // isToPage calls p on each container from the start of that order until it
                    // reaches one whose abm() equals pageName; that one is left alone and ends the
                    // loop. A missing pageName becomes the string "null". A flag set to false
                    // falls through to isToRoot. The value must be a Boolean, because the cast
                    // throws otherwise.
                    if (response.containsKey("isToPage")) {
                        if (response["isToPage"] as Boolean) {
                            if (containers != null) {
                                for (item in containers) {
                                    SproutLog.d(TAG, "closeContainer pageName = ${response["pageName"]}, containerUrl = ${item.container.abm()}")
                                    if (item.container.abm() != response["pageName"].toString()) {
                                        item.container.p(hasPrevious)
                                    } else {
                                        break
                                    }
                                }
                            }
                            // Returns even when containers is null, so the passed container is
                            // then left untouched.
                            return
                        }
                    }
                    // isToRoot calls p on every record, with no page kept.
                    if (response.containsKey("isToRoot")) {
                        if (response["isToRoot"] as Boolean) {
                            if (containers != null) {
                                for (item in containers) {
                                    item.container.p(hasPrevious)
                                }
                            }
                            return
                        }
                    }
                    // When neither flag is true, only the passed container gets p.
                    container?.container?.p(hasPrevious)
                } else {
                    container?.container?.p(hasPrevious)
                }
            }
        }

        val boostLifecycleListener = object : FlutterBoost.BoostLifecycleListener {
            override fun aaU() {
            }

            // Only this callback and aaX act; the engine comes from FlutterBoost itself rather
            // than from a parameter.
            override fun aaV() {
                val engine: FlutterEngine = FlutterBoost.instance().engineProvider()
                configureFlutterEngine(engine)
            }

            override fun aaW() {
            }

            override fun aaX() {
                // Releases the bridges and the font load set up by configureFlutterEngine.
                dispose()
            }
        }

        // aaY builds the config once the router, texture render mode and listener are set on the
        // builder.
        val config = FlutterBoost.ConfigBuilder(application, router)
            .cs(false)
            .oS(FlutterBoost.ConfigBuilder.cNx)
            .a(FlutterView.RenderMode.texture)
            .a(boostLifecycleListener)
            .aaY()
        SproutLog.d(TAG, "ensureSynPrepare FlutterBoost init")
        FlutterBoost.instance().a(config)
    }

    /**
     * Cleared rather than disposed in dispose, so a font load added by a later configuration is
     * kept and runs.
     */
    private val disposables = CompositeDisposable()
    private val bridges = mutableListOf<BaseFlutterBridge>()

    /**
     * Disposes every attached bridge before forgetting it, so the same single-object bridges can
     * be attached again on the next configureFlutterEngine.
     */
    fun dispose() {
        bridges.forEach { it.dispose() }
        bridges.clear()
        disposables.clear()
        font = { }
    }

    fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // The current activity supplies the resources for the font and is passed on to the Lingo
        // Player check; this method needs one to exist.
        val activity = FlutterBoost.instance().currentActivity()

        // readRawCached yields a disposable for the load and a loader. The disposable is kept so
        // dispose can stop the load, and the loader becomes the shared font passed to
        // Bootstrapping.registerPlugins.
        val (loadFontDisposable, fontLoader) = activity.resources.readRawCached(R.font.square_and_round)
        disposables.add(loadFontDisposable)
        font = fontLoader

        Bootstrapping.registerPlugins(flutterEngine, font)
        // These plugins go straight into the engine's registry and are not in bridges, so dispose
        // does not call dispose on them.
        flutterEngine.plugins.add(StateBarPlugin())
        flutterEngine.plugins.add(FlutterPlaybackBridge())
        flutterEngine.plugins.add(FlutterRecordBridge())
        flutterEngine.plugins.add(FlutterPurchaseListenBridge())
        // Throws if SproutApplication.context is null at this point.
        flutterEngine.plugins.add(FlutterDownloadBridge(Downloader(SproutApplication.context!!)))
        // Each bridge is attached and recorded. FlutterWebStatusBridge and FlutterLaunchBridge are
        // single objects, so the same instance is reattached on each configuration.
        attachBridge(flutterEngine, FlutterCommonBridge())
        attachBridge(flutterEngine, FlutterMethodBridge())
        attachBridge(flutterEngine, FlutterComposeImageBridge())
        attachBridge(flutterEngine, FlutterPermissionBridge())
        attachBridge(flutterEngine, FlutterShareBridge())
        attachBridge(flutterEngine, FlutterAppConfigBridge())
        attachBridge(flutterEngine, FlutterWebStatusBridge)
        attachBridge(flutterEngine, FlutterDMPBridge())
        attachBridge(flutterEngine, FlutterMiniPlayerBridge())
        attachBridge(flutterEngine, FlutterConfigSettingBridge())
        attachBridge(flutterEngine, FlutterAudioBridge())
        attachBridge(flutterEngine, FlutterFileUploadBridge())
        attachBridge(flutterEngine, FlutterStorageBridge())
        attachBridge(flutterEngine, FlutterLaunchBridge)
        attachBridge(flutterEngine, FlutterChoosePhotoUploadBridge())
        attachBridge(flutterEngine, FlutterGenerateQrcodeBridge())
        attachBridge(flutterEngine, FlutterSavePhotoToAlbumBridge())
        attachBridge(flutterEngine, FlutterPayBridge())
        attachBridge(flutterEngine, FlutterFetchHostBridge())
        attachBridge(flutterEngine, FlutterFMMusicPlayerBridge())
        // Runs last, after all plugin registrations, because it only acts on a VideoPlayerPlugin
        // already in the engine's registry.
        configureLingoPlayer(flutterEngine, activity)
    }

    /**
     * 配置 flutter 端视频播放器使用 Lingo Player
     */
    private fun configureLingoPlayer(flutterEngine: FlutterEngine, activity: Activity) {
        // Any exception from the check, such as from a non-numeric login, is logged and leaves the
        // player setting unchanged.
        try {
            if (shouldUseLingoPlayer(activity)) {
                if (flutterEngine.plugins.has(VideoPlayerPlugin::class.java)) {
                    SproutLog.d(TAG, "VideoPlayer use LingoVideoPlayer")
                    val plugin =
                        flutterEngine.plugins.get(VideoPlayerPlugin::class.java) as VideoPlayerPlugin
                    plugin.setUseLingoPlayer(true)
                }
            }
        } catch (e: Exception) {
            SproutLog.e(TAG, "configUseLingoPlayer error !", e)
        }
    }

    /**
     * Rollout by account: the account modulo 10,000 is compared with the rate scaled to 10,000.
     * Example: login 1234567 gives 4567, and a rate of 0.5 gives 5000; since 4567 < 5000, the
     * Lingo Player is used. A negative account gives a negative remainder.
     */
    private fun shouldUseLingoPlayer(activity: Activity): Boolean {
        var shouldUse = false
        val flutterPlayerRate = SproutAppConfig.getFlutterPlayerRate()
        SproutLog.d(TAG, "VideoPlayer flutterPlayerRate = $flutterPlayerRate")
        // blockingGet blocks the calling thread until the user lookup ends. With no user it yields
        // null, and the result stays false.
        val user = UserManager.getUserMaybe().blockingGet()
        if (user != null) {
            // toLong throws on a login that isn't a number; configureLingoPlayer catches it.
            val accountLong = user.login.toLong()
            SproutLog.d(TAG, "VideoPlayer llsAccount % baseTestAccount = ${accountLong % baseTestAccount}" +
                    " ,,  flutterPlayerRate * baseTestAccount = ${flutterPlayerRate * baseTestAccount}")
            if (accountLong % baseTestAccount < (flutterPlayerRate * baseTestAccount)) {
                shouldUse = true
            }
        }
        return shouldUse
    }

    /** FlutterBoost hands params with nullable keys; the native router takes them as they are. */
    @Suppress("UNCHECKED_CAST")
    private fun nativeParams(urlParams: Map<String?, Any?>?): Map<String, Any>? = urlParams as Map<String, Any>?

    //add new bridge
    private fun attachBridge(flutterEngine: FlutterEngine, newBridge: BaseFlutterBridge) {
        // Attached first, then recorded, so dispose only sees bridges whose attach returned.
        newBridge.attach(flutterEngine)
        bridges.add(newBridge)
    }
}
