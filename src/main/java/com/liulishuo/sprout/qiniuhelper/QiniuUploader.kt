/*
 * Uploads local files to Qiniu storage and, for recorded dub shows and user audio, reports the
 * resulting CDN URL to the backend, keeping a persisted list of uploads the server has not yet
 * confirmed. Each upload first asks the backend for an upload token for a generated key. It then
 * hands the file to the Qiniu IO client, pointed at the backend's upload URL, and emits a CDN URL
 * built from that key. Dub shows and user audios join their pending list and are saved to shared
 * preferences before the upload starts, are removed only after the submit call returns, and are
 * resubmitted by the init methods. appContext must be set by an init or submit call before any
 * list is saved or loaded.
 */
package com.liulishuo.sprout.qiniuhelper

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.liulishuo.lingoplayer.utils.UriUtil
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.base.AppSchedulerProvider
import com.liulishuo.sprout.jsonparse.GsonCommonUtils
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.sharedPreferences
import com.liulishuo.sprout.utils.Config
import com.qiniu.auth.Authorizer
import com.qiniu.io.IO
import com.qiniu.rs.CallBack
import com.qiniu.rs.PutExtra
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@Suppress("UNCHECKED_CAST")
@SuppressLint("StaticFieldLeak")
object QiniuUploader {
    private const val httpCdnHost = "http://files.cdn.example"
    private const val httpsCdnHost = "https://files.cdn.example"
    /**
     * Audio uploads use audioBucket and are reported under audioHttpCdnHost, while image and
     * common uploads use bucket and are reported under httpsCdnHost.
     */
    private const val audioHttpCdnHost = "http://audio.cdn.example"
    private const val bucket = "sprout"
    private const val audioBucket = "sprout-audio"
    private const val TAG = "Audio_uploader"
    /**
     * Shared-preference keys under which the two pending lists are stored as JSON.
     */
    private const val unfinishedVideoCacheKey = "unfinished_upload_record_video_cache"
    private const val unfinishedAudioCacheKey = "unfinished_user_audio_cache"
    /**
     * Set by every init and submit call; saving or loading a list before the first of them throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context
    /**
     * Copy-on-write lists let the init loops iterate a snapshot while upload observers remove
     * entries from the same list.
     */
    private var unfinishedDubShows = CopyOnWriteArrayList<UpLoaderCache>()
    private var unfinishedUserAudios = CopyOnWriteArrayList<UserAudioCache>()

    class UploadQiniuFileException(val code: Int) : Exception()

    /** The dub shows not yet confirmed by the server; the upload observers prune it. */
    internal fun getUnfinishedDubShows(): CopyOnWriteArrayList<UpLoaderCache> = unfinishedDubShows

    /** The user audios not yet confirmed by the server; the upload observers prune it. */
    internal fun getUnfinishedUserAudios(): CopyOnWriteArrayList<UserAudioCache> = unfinishedUserAudios

    /**
     * Qiniu uploads go to the app's backend (its `/qiniu/upload` endpoint), so the upload URL
     * follows the configured API host.
     */
    private fun pointUploadsAtBackend() {
        IO.uploadUrl = Config.apiHost + "qiniu/upload"
    }

    fun initDubShowCache(context: Context) {
        appContext = context.applicationContext
        // An empty stored value loads as an empty list, so this also clears whatever was in
        // memory.
        loadUnfinishedDubShows()?.let {
            unfinishedDubShows.clear()
            unfinishedDubShows.addAll(it)
        }
        // Each pending entry is resubmitted with isCache true, so it is not added to the list or
        // saved a second time.
        unfinishedDubShows
            .also {
                // This return leaves initDubShowCache itself, so the loop is skipped when nothing
                // is pending.
                if (it.isEmpty()) return
            }
            .forEach { dubShowCache ->
                submitDubShow(appContext, UriUtil.buildRawUri(dubShowCache.filePath), dubShowCache.activityId, true)
            }
    }

    fun initUserAudioCache(context: Context) {
        appContext = context.applicationContext
        // Unlike dub shows, an empty or unparsable stored value yields null, and the in-memory
        // list is then left unchanged.
        loadUnfinishedUserAudios()?.let { loaded ->
            unfinishedUserAudios.clear()
            unfinishedUserAudios.addAll(loaded)
        }
        unfinishedUserAudios.also {
            if (it.isEmpty()) return
        }.forEach { audioCache ->
            submitUserAudio(appContext, UriUtil.buildRawUri(audioCache.filePath), audioCache.videoParam, true)
        }
    }

    private fun createDubShowUpload(context: Context,
                                    fileUri: Uri,
                                    activityId: String,
                                    isDubShow: Boolean,
                                    currentTime: Int): Observable<String> {
        // blockingGet waits on the calling thread and returns null when the Maybe completes empty,
        // which becomes an Observable that errors at once.
        val user = UserManager.getUserMaybe().blockingGet() ?: return Observable
            .create { it.onError(Exception("user is null")) }

        return user.run {
            // Dub show keys carry the seconds timestamp that is later sent as finishedAt; login
            // u1, activity a7, time 1234 and path /x/rec.mp4 give
            // production-dubShow-u1-a7-1234.mp4. Other keys take a fresh millisecond timestamp, so
            // currentTime is not used for them.
            val key =
                if (isDubShow) "production-dubShow-${login}-${activityId}-$currentTime.${getFileExtension(fileUri.path ?: "")}"
                else "${login}-${activityId}-${System.currentTimeMillis()}.${getFileExtension(fileUri.path ?: "")}"

            SproutLog.i("uploadFile", "key is $key")
            // The upload starts only once the token arrives; the inner Observable emits one CDN
            // URL and completes, or errors with the upload failure. Progress reports are dropped
            // here.
            return requestAudioUploadToken(key).flatMap { qiniuToken ->
                Observable.create { emitter: ObservableEmitter<String> ->
                    putFileWithProgress(
                            context,
                            fileUri,
                            qiniuToken.uploadToken,
                            key,
                            isDubShow,
                            { _: Long, _: Long -> },
                            {
                                // The URL comes from the key alone; the upload response body is
                                // not read.
                                emitter.onNext("$audioHttpCdnHost/${key}")
                                emitter.onComplete()
                            },
                            {
                                SproutLog.e("uploadFile", "upload error", it)
                                emitter.onError(it)
                            })
                }
            }
        }

    }

    fun uploadDubShow(context: Context, fileUri: Uri, activityId: String) {
        submitDubShow(context, fileUri, activityId, false)
    }

    private fun submitDubShow(context: Context, fileUri: Uri, activityId: String, isCache: Boolean) {
        appContext = context
        if (!isCache) {
            // Only new uploads are recorded here. Cached resubmissions are already in the list.
            // The entry is persisted before the upload starts, so it is retried even if the
            // process dies mid-upload.
            fileUri.path?.let { unfinishedDubShows.add(UpLoaderCache(it, activityId)) }
            persistCaches(true)
        }
        // Seconds since the epoch, used both in the object key and as finishedAt in the submit
        // request, so the two carry the same value.
        val currentTime = (System.currentTimeMillis() / 1000).toInt()
        createDubShowUpload(context, fileUri, activityId, true, currentTime)
            .flatMap { dubbingUrl: String -> requestSubmitDubShow(dubbingUrl, activityId, currentTime) }
            .subscribeOn(AppSchedulerProvider().io())
            .observeOn(AppSchedulerProvider().ui())
            .subscribe(object : Observer<SubmitDubShowOutput> {
                override fun onSubscribe(d: Disposable) {}

                override fun onNext(submitDubShowOutput: SubmitDubShowOutput) {
                    // Every entry with this path is removed, duplicates included, and the
                    // shortened list is saved.
                    unfinishedDubShows.removeAll { it.filePath == fileUri.path }
                    persistCaches(true)
                    SproutLog.i("uploadFile", "submitDubShowOutput ${submitDubShowOutput.success}")
                }

                // Failures are only logged; the entry stays in the saved list and is resubmitted
                // by initDubShowCache.
                override fun onError(throwable: Throwable) {
                    SproutLog.i("uploadFile", "submitDubShowOutput $throwable")
                }

                override fun onComplete() {}
            })
    }

    fun uploadUserAudio(context: Context, fileUri: Uri, audioCollectionMeta: JsonObject) {
        submitUserAudio(context.applicationContext, fileUri, audioCollectionMeta, false)
    }

    private fun submitUserAudio(
        context: Context,
        fileUri: Uri,
        audioCollectionMeta: JsonObject,
        isCache: Boolean
    ) {
        appContext = context
        // As for dub shows, a new upload is recorded and saved before it starts, and resubmissions
        // skip this step.
        if(!isCache) {
            fileUri.path?.let { unfinishedUserAudios.add(UserAudioCache(it, audioCollectionMeta)) }
            persistCaches(false)
        }
        // The key passed as activityId is resourceId, falling back to audioId, then "0" when both
        // are empty; for example, an empty resourceId and audioId a1 give a1.
        val key = let {
            var activityId = BuildUserAudio.getString(audioCollectionMeta, "resourceId")
            if (activityId.isEmpty()) {
                activityId = BuildUserAudio.getString(audioCollectionMeta, "audioId")
            }
            activityId
        }.run { if (isEmpty()) "0" else this }
        SproutLog.i(
            TAG,
            "uploadFile $key fileUri ${fileUri.toString()} filesize ${File(fileUri.path).length()}\uff0caudioCollectionMeta $audioCollectionMeta"
        )
        // With isDubShow false, the object key is login-a1-<millis>.<ext>, and the timestamp
        // passed here is not used.
        createDubShowUpload(context, fileUri, key, false, System.currentTimeMillis().toInt())
            .flatMap { dubbingUrl: String -> submitUserAudioApi(context, dubbingUrl, audioCollectionMeta) }
            .subscribeOn(AppSchedulerProvider().io())
            .observeOn(AppSchedulerProvider().ui())
            .subscribe(object : Observer<SubmitDubShowOutput> {
                override fun onSubscribe(d: Disposable) {}

                override fun onNext(submitDubShowOutput: SubmitDubShowOutput) {
                    // Entries are matched by file path, as for dub shows, and the list is saved
                    // afterwards.
                    unfinishedUserAudios.removeAll { it.filePath == fileUri.path }
                    persistCaches(false)
                    SproutLog.i(TAG, "submitUserAudioOutput ${submitDubShowOutput.success}")
                }

                // Only logged; the entry remains saved and is retried by initUserAudioCache.
                override fun onError(throwable: Throwable) {
                    SproutLog.e(TAG, "submitDubShowOutput $throwable", throwable)
                }

                override fun onComplete() {}
            })
    }

    /**
     * Unlike the audio flow, this reads getLastUser without blocking and uses the public bucket,
     * emitting the https CDN URL for the key.
     */
    fun uploadImageFile(context: Context, fileUri: Uri, activityId: String? = null): Observable<String> {
        val user = UserManager.getLastUser() ?: return Observable
            .create { it.onError(Exception("user is null")) }
        return user.run {
            // For example, login u1 and path /p/img.png give u1-<millis>.png.
            val key = "$login-${System.currentTimeMillis()}.${getFileExtension(fileUri.path ?: "")}"
            SproutLog.i("uploadFile", "key is $key")
            return requestPublicUploadToken(key).flatMap { qiniuToken ->
                Observable.create { emitter: ObservableEmitter<String> ->
                    putCommonFile(context,
                        fileUri,
                        qiniuToken.uploadToken,
                        key,
                        { it ->
                            if (emitter.isDisposed) return@putCommonFile
                            emitter.onNext("$httpsCdnHost/${key}")
                            emitter.onComplete()
                        },
                        {
                            if (emitter.isDisposed) return@putCommonFile
                            SproutLog.e("uploadFile", "upload error", it)
                            emitter.onError(it)
                        })
                }
            }
        }
    }

    /**
     * Same token, key and emission flow as uploadImageFile, also against the public bucket.
     */
    fun uploadCommonFile(context: Context, fileUri: Uri, activityId: String? = null): Observable<String> {
        val user = UserManager.getLastUser() ?: return Observable
            .create { it.onError(Exception("user is null")) }
        return user.run {
            val key = "$login-${System.currentTimeMillis()}.${getFileExtension(fileUri.path ?: "")}"
            SproutLog.i("uploadFile", "key is $key")
            return requestPublicUploadToken(key).flatMap { qiniuToken ->
                Observable.create { emitter: ObservableEmitter<String> ->
                    putCommonFile(context,
                        fileUri,
                        qiniuToken.uploadToken,
                        key,
                        { it ->
                            if (emitter.isDisposed) return@putCommonFile
                            emitter.onNext("$httpsCdnHost/${key}")
                            emitter.onComplete()
                        },
                        {
                            if (emitter.isDisposed) return@putCommonFile
                            SproutLog.e("uploadFile", "upload error", it)
                            emitter.onError(it)
                        })
                }
            }
        }
    }

    /**
     * Builds an Authorizer from the token and a PutExtra with CRC checking and one custom x:
     * parameter, then starts the upload. onComplete receives the key, not the response, and a
     * cancelled upload calls neither callback.
     */
    internal fun putCommonFile(context: Context,
                              uri: Uri,
                              token: String,
                              key: String,
                              onComplete: (String) -> Unit,
                              onError: (Throwable) -> Unit) {
        val up = Authorizer().apply {
            setUploadToken(token)
        }
        val extra = PutExtra().apply {
            checkCrc = 1
            params.put("x:arg", "value")
        }
        // IO.uploadUrl is set on the IO class itself, so it must be assigned before putFile reads
        // it.
        pointUploadsAtBackend()
        IO.putFile(context, up, key, uri, extra, object : CallBack() {

            override fun complete(response: String) {
                onComplete.invoke(key)
            }

            override fun error(throwable: Throwable) {
                onError(throwable)
            }

            override fun cancelled() {}
        })
    }

    /**
     * Retrofit endpoints for an upload token per bucket and key, the dub show submit per activity,
     * and the user audio metadata submit with a prebuilt body.
     */
    interface QiniuService {
        @GET("/qiniu/{bucket}/{key}/upload_token")
        fun getUploadToken(@Path("bucket") bucket: String,
                           @Path("key") key: String): Observable<QiniuToken>

        @POST("/phonics/dub_show/{activityId}")
        fun submitDubShow(@Path("activityId") activityId: String,
                          @Body input: SubmitDubShowInput): Observable<SubmitDubShowOutput>

        @POST("/data/user_audio_meta")
        fun submitUserAudioMeta(@Body input: RequestBody): Observable<SubmitDubShowOutput>
    }

    data class QiniuToken(
        val uploadToken: String
    ) : SPKeepable


    data class SubmitDubShowInput(
        val finishedAt: Int,
        val dubbingUrl: String
    ) : SPKeepable

    data class SubmitDubShowOutput(
        val success: String
    ) : SPKeepable

    /**
     * Saved pending entry; filePath is what the observer matches to remove it after a successful
     * submit.
     */
    data class UpLoaderCache(
        val filePath: String,
        val activityId: String
    ) : SPKeepable

    /**
     * videoParam holds the audio metadata JSON, which is sent again on retry.
     */
    data class UserAudioCache(
        val filePath: String,
        val videoParam: JsonObject
    ) : SPKeepable

    /**
     * A failed token request is replaced by a QiniuToken instead of an error, so the chain still
     * goes on to the upload step.
     */
    private fun requestAudioUploadToken(key: String): Observable<QiniuToken> {
        return Api.createService(QiniuService::class.java).getUploadToken(audioBucket, key)
            .onErrorReturn { QiniuToken("") }
    }

    private fun requestPublicUploadToken(key: String): Observable<QiniuToken> {
        return Api.createService(QiniuService::class.java).getUploadToken(bucket, key)
            .onErrorReturn { QiniuToken("") }
    }

    /**
     * finishedAt receives the same currentTime that was used in the object key.
     */
    internal fun requestSubmitDubShow(dubbingUrl: String, activityId: String, currentTime: Int): Observable<SubmitDubShowOutput> {
        return Api.createService(QiniuService::class.java).submitDubShow(activityId, SubmitDubShowInput(currentTime, dubbingUrl))
    }

    internal fun submitUserAudioApi(context: Context, dubbingUrl: String, audioCollectionMeta: JsonObject) : Observable<SubmitDubShowOutput> {
        // The metadata request runs with blockingFirst inside create, so it blocks whichever
        // thread subscribes; an exception it throws reaches the subscriber through onError.
        return Observable.create { emitter: ObservableEmitter<SubmitDubShowOutput> ->
            val requestBody = BuildUserAudio.buildRequestBody(context, dubbingUrl, audioCollectionMeta)
            val output = Api.createService(QiniuService::class.java).submitUserAudioMeta(requestBody).blockingFirst()
            emitter.onNext(output)
            emitter.onComplete()
        }
    }

    private fun putFileWithProgress(context: Context,
                                    uri: Uri,
                                    token: String,
                                    key: String,
                                    isDubShow: Boolean,
                                    onProgress: (Long, Long) -> Unit,
                                    onComplete: () -> Unit,
                                    onError: (Throwable) -> Unit) {
        val up = Authorizer().apply {
            setUploadToken(token)
        }
        val extra = PutExtra().apply {
            checkCrc = 1
            params.put("x:arg", "value")
        }

        pointUploadsAtBackend()
        // Same setup as putCommonFile, but it also forwards progress and saves a pending list on
        // success.
        IO.putFile(context, up, key, uri, extra, object : CallBack() {

            // Each report is logged and forwarded; createDubShowUpload passes a no-op.
            override fun progress(uploaded: Long, total: Long) {
                SproutLog.i("uploadFile", "progress  Uploaded: $uploaded  total: $total")
                onProgress(uploaded, total)

            }

            // isDubShow picks which list is saved; the entry is still present here, since removal
            // waits for the submit response.
            override fun complete(response: String) {
                // Writes the cache list before completion is reported.
                persistCaches(isDubShow)
                onComplete()
            }

            override fun error(throwable: Throwable) {
                onError(throwable)
            }

            override fun cancelled() {}
        })

    }

    /**
     * true saves the dub show list and false saves the user audio list; the other list is left as
     * it is.
     */
    private fun persistCaches(isDubShow: Boolean) {
        if (isDubShow) {
            saveUnfinishedDubShows()
        } else {
            saveUnfinishedUserAudios()
        }
    }

    internal fun saveUnfinishedDubShows() {
        // The whole list is serialized to JSON on each call, and apply writes it asynchronously.
        appContext.sharedPreferences().edit()
            .putString(unfinishedVideoCacheKey, GsonCommonUtils.toJson(unfinishedDubShows))
            .apply()
    }

    private fun loadUnfinishedDubShows(): CopyOnWriteArrayList<UpLoaderCache>? {
        val json =
            appContext.sharedPreferences().getString(unfinishedVideoCacheKey, "")
        // A missing or empty value gives an empty list rather than null.
        return if (json.isNullOrEmpty()) CopyOnWriteArrayList() else GsonCommonUtils.fromJson<CopyOnWriteArrayList<UpLoaderCache>>(
            json, object : TypeToken<CopyOnWriteArrayList<UpLoaderCache>>() {}.type)
    }

    internal fun saveUnfinishedUserAudios() {
        appContext.sharedPreferences().edit()
            .putString(unfinishedAudioCacheKey, GsonCommonUtils.toJson(unfinishedUserAudios))
            .apply()
    }

    private fun loadUnfinishedUserAudios(): CopyOnWriteArrayList<UserAudioCache>? {
        val json =
            appContext.sharedPreferences().getString(unfinishedAudioCacheKey, "")
        if (json.isNullOrEmpty()) {
            return null
        }
        // A parse failure is logged with the stored JSON and reported as null, so the caller keeps
        // its in-memory list.
        return try {
            GsonCommonUtils.fromJson(json, object : TypeToken<CopyOnWriteArrayList<UserAudioCache>>() {}.type)
        } catch (e: Exception) {
            SproutLog.e(TAG, "getUnfinishedUserAudio error $json", e)
            null
        }
    }

    /**
     * Returns the text after the last dot only when that dot lies in the final path segment and is
     * not the last character, and otherwise ogg. For example, /a/rec.mp4 gives mp4, while
     * /a.b/rec, /a/rec. and an empty path give ogg.
     */
    private fun getFileExtension(path: String): String {
        val i = path.lastIndexOf('.')
        return if (i > path.lastIndexOf('/') && i < path.length - 1) {
            return path.substring(i + 1)
        } else {
            "ogg"
        }
    }

}
