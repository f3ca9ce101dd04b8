/*
 * Keeps a key-value settings store in MMKV and syncs it both ways with a server through the
 * subclass's requestUpdate and uploadData. Reads come straight from the store. Edits go through
 * EditorImpl, which writes each value with a type tag and commits to disk; for commitAsync it then
 * gathers every tagged value into a map that encode turns into the upload payload. A second MMKV
 * file, held by LocalConfig, persists the cloud version, the Dirty/Updating/Clean state and the
 * last sync times. The lock object guards that version and state across pulls, uploads and
 * commits.
 */
package com.liulishuo.sprout.cloud

import android.annotation.SuppressLint
import android.content.Context
import com.liulishuo.sprout.utils.HashUtils
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.getMMKV
import com.tencent.mmkv.MMKV
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.roundToInt

/**
 * T is the remote content type, which toMap turns into a map; U is the payload that encode
 * produces and that uploadData receives along with the cloud version.
 */
abstract class CloudSettingBase<T, U>(
    var context: Context,
    val path: String,
    val storeUUID: String
) : ICloudSetting {
    /**
     * Must emit the server's current content and its version; applyAsync subscribes to it on the
     * io scheduler.
     */
    protected abstract fun requestUpdate(): Single<RemoteData<T>>
    /**
     * Receives the encoded payload and the last known cloud version and must emit the new server
     * version, which upload2 stores as cloudVersion. It is called with blockingGet on the upload
     * thread.
     */
    protected abstract fun uploadData(path: String, data: U, version: Long): Single<Long>

    abstract fun toMap(data: T): Map<String, Any?>?
    abstract fun encode(data: Map<String, Any?>): U

    /**
     * Part of both MMKV file names, so changing it points the class at different stores.
     */
    private val version = "v1.0"

    @Volatile
    private var cachedCompletable: Completable? = null
    /**
     * Recomputed on every access from storeUUID and path, so instances with the same pair open the
     * same MMKV files.
     */
    private val md5Name: String
        get() {
            return HashUtils.MD5(storeUUID + path)
        }

    /**
     * Holds the setting values and their "-dataType" tags, kept apart from LocalConfig's file.
     */
    private val store: MMKV = getMMKV(
        context,
        "clond_${version}_setting_${md5Name}",
        Context.MODE_MULTI_PROCESS
    )

    private val lock = Object()
    private val localConfig = LocalConfig()

    init {
        SproutLog.i(TAG, "cloud init login --  " + this.toString())
    }

    /**
     * Serializes upload2's blocking uploadData calls, so this instance runs one upload at a time,
     * each based on the version the previous one stored.
     */
    private var updateLock = ReentrantLock()
    /**
     * Appended to a key to form its tag key, e.g. "volume" becomes "volume-dataType"; keys
     * containing it are skipped when collecting uploads.
     */
    private val dataTypeSuffix = "-dataType"

    protected data class RemoteData<T>(val content: T, val remoteVersion: Long)

    /**
     * Dirty means local changes not confirmed by the server, Updating that an upload is running,
     * Clean that the last upload succeeded with no newer edit.
     */
    private enum class State {
        Clean, Dirty, Updating
    }

    /**
     * Ordinals are what gets persisted as type tags, so reordering the entries changes the meaning
     * of stored tags.
     */
    private enum class DataType {
        String, Int, Long, Float, Boolean
    }

    /**
     * Each setter writes through to its own MMKV file with apply, so the fields survive restarts
     * while reads use the in-memory values.
     */
    private inner class LocalConfig {
        var cloudVersion: Long = 0L
            set(value) {
                field = value
                store.edit().putLong(KEY_CLOUD_VERSION, field).apply()
            }

        /**
         * Persisted as the enum ordinal; a fresh store starts as Dirty, i.e. treated as unsynced.
         */
        var localDataState: State = State.Dirty
            set(value) {
                field = value
                store.edit().putInt(KEY_LOCAL_DIRTY, field.ordinal).apply()
            }
        var lastUpdateTime: Long = 0
            set(value) {
                field = value
                store.edit()
                    .putLong(KEY_LAST_UPDATE_TIME, field)
                    .apply()
            }
        var lastUploadTime: Long = 0L
            set(value) {
                field = value
                store.edit()
                    .putLong(KEY_LAST_UPLOAD_TIME, field)
                    .apply()
            }
        private val store: MMKV = getMMKV(
             context,
            "clond_setting_${version}_config_${md5Name}",
            Context.MODE_MULTI_PROCESS
        )

        init {

            // Loading through the setters writes each loaded value back once; a missing state key
            // yields Dirty's ordinal.
            localDataState = State.values()[store.getInt(KEY_LOCAL_DIRTY, State.Dirty.ordinal)]
            cloudVersion = store.getLong(KEY_CLOUD_VERSION, 0L)
            lastUpdateTime = store.getLong(KEY_LAST_UPDATE_TIME, 0L)
            lastUploadTime = store.getLong(KEY_LAST_UPLOAD_TIME, 0L)
        }

        override fun toString(): String {
            return "LocalConfig: localDataState $localDataState  $cloudVersion  $lastUpdateTime  $lastUploadTime"
        }
    }

    /**
     * Numbers are stored as Float, so they must be read through getFloat, getInt or getLong.
     */
    override fun getString(name: String, defaultValue: String): String {
        val result = store.getString(name, defaultValue)
        SproutLog.i(TAG, "getString params $name $defaultValue result $result")
        return result!!
    }

    override fun getBoolean(name: String, defaultValue: Boolean): Boolean {
        return store.getBoolean(name, defaultValue)
    }

    override fun getFloat(name: String, defaultValue: Float): Float {
        return store.getFloat(name, defaultValue)
    }

    /**
     * Stored as Float, so only whole numbers up to 16,777,216 (2^24) come back exact; 16,777,217
     * reads back as 16,777,216. The fraction is truncated, unlike getInt.
     */
    override fun getLong(name: String, defaultValue: Long): Long {
        val result = getFloat(name, defaultValue.toFloat())
        SproutLog.i(TAG, "getLong params $name $defaultValue result $result")
        return result.toLong()
    }

    /**
     * Rounds to nearest, so a stored 2.6f returns 3 and 2.4f returns 2.
     */
    override fun getInt(name: String, defaultValue: Int): Int {
        val result = getFloat(name, defaultValue.toFloat())

        SproutLog.i(TAG, "getInt params $name $defaultValue result $result")
        return result.roundToInt()
    }

    override fun edit(): ICloudSetting.Editor {
        return EditorImpl()
    }

    override fun toString(): String {
        return "Cloud storage ${md5Name}  localConfig: $localConfig"
    }

    fun String.wrapSKey(): String {
        return this + dataTypeSuffix
    }

    /**
     * Maps the receiver's runtime class to a DataType ordinal; any other class, Double included,
     * throws IllegalArgumentException.
     */
    fun Any.getDataType(): Int {
        val dataType: DataType = when (this::class) {
            String::class -> DataType.String
            Int::class -> DataType.Int
            Long::class -> DataType.Long
            Float::class -> DataType.Float
            Boolean::class -> DataType.Boolean
            else -> throw IllegalArgumentException("unSupport type")
        }

        return dataType.ordinal
    }

    /**
     * The request and write run on the io scheduler. lastUpdateTime is set on the main thread only
     * when both succeed, which includes the case where writeRemoteData skips an older version.
     */
    override fun applyAsync(): Completable {
        return requestUpdate().doOnSuccess {
            writeRemoteData(it.content, it.remoteVersion)
        }.toCompletable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete {
                localConfig.lastUpdateTime = System.currentTimeMillis()
            }
    }

    /**
     * Overwrites only the keys in the remote map; local keys absent from it stay. No type tags are
     * written, so a remote key is uploaded later only if an editor has tagged it. Values of any
     * other type are skipped.
     */
    private fun writeRemoteData(content: T, remoteVersion: Long) {

        synchronized(lock) {
            //服务端版本大于等于本地版本，都需要使用服务端版本
            if (remoteVersion < localConfig.cloudVersion) {
                return
            }
            //本地版本低于服务端版本，则必须使用服务器版本覆盖本地
            localConfig.cloudVersion = remoteVersion
            // Equal versions still overwrite: remote 5 against local 5 rewrites the values, while
            // remote 4 against local 5 returned above.
            val editor = store.edit()
            val map = toMap(content)
            map?.forEach {
                val key = it.key
                val value = it.value
                when (value) {
                    is Int -> editor.putFloat(key, value.toFloat())
                    is Long -> editor.putFloat(key, value.toFloat())
                    is Float -> editor.putFloat(key, value)
                    is Boolean -> editor.putBoolean(key, value)
                    is String -> editor.putString(key, value)
                    is Double -> editor.putFloat(key, value.toFloat())
                }
            }
            // Written synchronously while the lock is held, so applyData, which collects under the
            // same lock, sees these values.
            editor.commit()
        }
    }

    /**
     * Runs the upload on the io scheduler and moves the state. Success turns Updating into Clean;
     * an error or disposal marks Dirty so that the next commitAsync uploads again.
     */
    fun upload2(
        data: U
    ): Completable {
        // The version is read under the lock just before the upload, so the upload is based
        // on the newest known server version.
        return Single.fromCallable {
            // updateLock keeps uploads one at a time, taken and released on the upload thread.
            updateLock.lock()
            try {
                val newVersion = uploadData(path, data, synchronized(lock) { localConfig.cloudVersion }).blockingGet()
                synchronized(lock) {
                    localConfig.cloudVersion = newVersion
                }
                newVersion
            } finally {
                updateLock.unlock()
            }
        }.doOnSuccess {
            synchronized(lock) {
                // Only Updating becomes Clean: if another edit set Dirty during the upload, that
                // mark is kept so its change still gets uploaded.
                if (localConfig.localDataState == State.Updating) {
                    localConfig.localDataState = State.Clean
                }
            }
        }.doOnError {
            synchronized(lock) {
                localConfig.localDataState = State.Dirty
            }
        }.doOnDispose {
            synchronized(lock) {
                localConfig.localDataState = State.Dirty
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .toCompletable()
            .doOnComplete {
                // Runs on the main thread, only after a successful upload.
                localConfig.lastUploadTime = System.currentTimeMillis()
            }

    }

    /**
     * Commits an empty editor with upload, which sends every tagged value currently stored.
     */
    override fun commitAsync(): Completable {
        return edit().commitAsync()
    }


    /**
     * Collects changes in one MMKV editor; each put also writes the type tag that decides whether
     * and how the key is read back for upload. An instance may be committed only once.
     */
    internal inner class EditorImpl : ICloudSetting.Editor {
        @Volatile
        private var committed = false
        private val editor = store.edit()

        override fun putString(key: String, value: String): ICloudSetting.Editor {

            editor.putString(key, value)
            editor.putInt(key.wrapSKey(), DataType.String.ordinal)
            SproutLog.i(TAG, "putString $key  value $value")
            return this
        }

        override fun putInt(key: String, value: Int): ICloudSetting.Editor {
            // Int and Long are stored as Float and tagged Float, the same way writeRemoteData
            // stores numbers.
            editor.putFloat(key, value.toFloat())
            editor.putInt(key.wrapSKey(), DataType.Float.ordinal)
            SproutLog.i(TAG, "putInt $key  value $value")
            return this
        }

        override fun putLong(key: String, value: Long): ICloudSetting.Editor {
            editor.putFloat(key, value.toFloat())
            editor.putInt(key.wrapSKey(), DataType.Float.ordinal)
            SproutLog.i(TAG, "putLong $key  value $value")
            return this
        }

        override fun putFloat(key: String, value: Float): ICloudSetting.Editor {
            editor.putFloat(key, value)
            editor.putInt(key.wrapSKey(), DataType.Float.ordinal)
            SproutLog.i(TAG, "putFloat $key  value $value")
            return this
        }

        override fun putBoolean(key: String, value: Boolean): ICloudSetting.Editor {
            editor.putBoolean(key, value)
            editor.putInt(key.wrapSKey(), DataType.Boolean.ordinal)
            SproutLog.i(TAG, "putBoolean $key  value $value")
            return this
        }

        /**
         * Only the value is removed; its tag stays, so the key is still collected for upload with
         * the read default (empty string, 0.0f or false).
         */
        override fun remove(key: String): ICloudSetting.Editor {
            editor.remove(key)
            return this
        }

        override fun clear(): ICloudSetting.Editor {
            editor.clear()
            return this
        }

        /**
         * Does its work at call time, not on subscription: the disk commit and value collection
         * run on the calling thread under lock, and only upload2's callable runs on the io
         * scheduler.
         */
        @SuppressLint("CheckResult")
        private fun applyData(upload: Boolean): Completable {
            if (committed) {
                throw IllegalStateException("only allow commit once")
            }
            // Set before committing, so a second call throws even if this one fails.
            committed = true
            synchronized(lock) {
                //此处mark为脏，保证后续一个不丢的提交到服务器
                localConfig.localDataState = State.Dirty
                //commit 先写磁盘
                editor.commit()

                // On the apply path the data stays Dirty, so the next commitAsync uploads it.
                if (!upload) {
                    return Completable.create { emitter ->
                        emitter.onComplete()
                    }
                }
                //local数据提交成功之后，再标记为升级中（updating）
                //当真正的数据提交成功之后，在将state设置为clean

                if (localConfig.localDataState == State.Clean) {
                    return Completable.create { emitter ->
                        emitter.onComplete()
                    }
                }

                localConfig.localDataState = State.Updating
                // Keeps value keys that have a tag, e.g. "volume" when "volume-dataType" exists;
                // tag keys themselves and untagged keys, such as remote-only values, are skipped.
                val allKeys = (store.allKeys() ?: emptyArray()).filter {
                    !it.contains(dataTypeSuffix) && store.getInt(it.wrapSKey(), -1) != -1
                }

                val uploadValues: MutableMap<String, Any?> = mutableMapOf()
                allKeys.forEach {
                    val dataTypeIndex: Int = store.getInt(it.wrapSKey(), -1)
                    val dataType = DataType.values()[dataTypeIndex]
                    val value = when (dataType) {
                        DataType.String -> store.getString(it, "")!!
                        DataType.Int -> store.getInt(it, -1)
                        DataType.Long -> store.getLong(it, -1)
                        DataType.Float -> store.getFloat(it, 0.0f)
                        DataType.Boolean -> store.getBoolean(it, false)
                    }
                    uploadValues[it] = value
                }
                // encode runs on the calling thread inside the lock, before anything subscribes to
                // the upload.
                return upload2(encode(uploadValues))
            }
        }


        @SuppressLint("CheckResult")
        override fun apply() {
            // The empty error handler swallows failures; the committed data stays Dirty.
            applyData(false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                }, {

                })
        }

        /**
         * The returned Completable must be subscribed for the upload to run; by then the local
         * commit has already happened.
         */
        override fun commitAsync(): Completable {
            return applyData(true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    companion object {
        const val TAG = "Cloud"
        /**
         * These keys live in LocalConfig's file, not the settings file, so they cannot clash with
         * setting names.
         */
        private const val KEY_LOCAL_DIRTY: String = "CloudSetting_local_dirty"
        private const val KEY_CLOUD_VERSION = "CloudSetting_cloud_version"
        private const val KEY_LAST_UPDATE_TIME = "CloudSetting_lastUpdateTime"
        private const val KEY_LAST_UPLOAD_TIME = "CloudSetting_lastUploadTime"
        private const val INVALID_VALUE = -1f
    }
}
