/*
 * Supplies page and tile bitmaps to a VPAdapter. requestImage answers from the image cache at
 * once, or returns null and asks ZegoDocsSDK for the page image at a computed scale. The SDK
 * callback decodes the reply according to its source and the item type. It stores the bitmap under
 * a key made of the file id, the virtual page number and the scale times ten, then calls
 * notifyItemChanged so the adapter asks again and finds the cached bitmap. Tile items share one
 * BitmapRegionDecoder built from a returned image path, and RegionDecodeTask cuts each tile from
 * it. bindAdapter must run first, and setImageCache or ensureCache must provide a cache, because
 * with no cache every decoded bitmap is dropped.
 */
package im.zego.zegodocs.layout

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.os.AsyncTask
import im.zego.zegodocs.ZegoDocsViewImpl
import im.zego.zegodocs.sdk.ZegoDocsSDK
import im.zego.zegodocs.sdk.callback.IZegoDocsGetPageImageCallback
import im.zego.zegodocs.sdk.callback.IZegoDocsLoadCallback
import im.zego.zegodocs.sdk.log.DocsLogger
import im.zego.zegodocs.sdk.model.ZegoDocsPageReply
import im.zego.zegodocs.sdk.model.ZegoDocsSubFile
import java.io.FileInputStream
import java.lang.ref.WeakReference
import kotlin.math.ceil
import kotlin.math.min

class PageBitmapLoader(
    val fileId: String,
    val fileAccessToken: String,
    val sdkImageMaxBuffer: Long
) {
    // ── 外部引用 ─────────────────────────────────────────────────
    private var pageAdapterRef: WeakReference<VPAdapter>? = null

    // ── 依赖对象 ─────────────────────────────────────────────────
    private var imageCache: ZegoDocsViewImpl.ImageCache? = null
    /**
     * Backing store used only by the wrapper that ensureCache builds. setImageCache(null) does not
     * clear it, so a later ensureCache reuses the same entries.
     */
    private var lruCache: BitmapLruCache? = null

    // ── 内部状态 ─────────────────────────────────────────────────
    private var regionDecoder: BitmapRegionDecoder? = null
    private val clientTag = "docs-java"
    /**
     * Set when a tile item sends its first SDK request. While it is set, tile requests made before
     * a decoder exists return without calling the SDK.
     */
    private var requestPending = false

    // ── 回调接口 ─────────────────────────────────────────────────
    interface PageLoadListener {
        /**
         * Called with the item position when the SDK answers with error -113.
         */
        fun onPageEvicted(pageIndex: Int)
        /**
         * Called instead of decoding whenever the estimated bitmap size in MB is at least
         * BitmapLruCache.availableMemoryMb.
         */
        fun onMemoryLow()
    }

    var listener: PageLoadListener? = null

    // ── 工具函数 ─────────────────────────────────────────────────
    private fun calcBitmapSizeMb(w: Int, h: Int): Int {
        // Rounds down, unlike getBitmapSizeMb: 1000×1000 pixels is 4,000,000 bytes, and 4,000,000
        // ushr 20 = 3.
        return ((w.toLong() * h * 4) ushr 20).toInt()
    }

    // 高 32 位存 position，低 32 位存 rate × 10
    private fun buildUserData(pos: Int, rate: Float): Long {
        // Example: position 3 and rate 1.5 give (3 shl 32) + 15. decodePos returns 3 and
        // decodeScale returns 15, so the scale comes back in tenths.
        return (pos.toLong() shl 32) + (rate * 10).toInt()
    }

    private fun decodePos(ud: Long): Int = (ud ushr 32).toInt()

    private fun decodeScale(ud: Long): Int = (ud and 0xFFFFFFFFL).toInt()

    /**
     * Example: page 4 at scale 15 gives "<fileId>_4_15". Every key starts with the file id, which
     * is what evictFileCache's prefix removal matches.
     */
    private fun buildCacheKey(fid: String, vpn: Int, scale: Int): String {
        return "$fid" + "_" + vpn + "_" + scale
    }

    /**
     * Tiles are cut from the shared region decoder and always cached under scale 10, the same key
     * that requestImage looks up for tile items.
     */
    private fun decodePieceAt(adapter: VPAdapter, position: Int) {
        val rect = adapter.getItemDisplayInfo(position) as LayoutUtils.RectItem
        // The tile's own rectangle is checked against free heap before any pixels are allocated.
        if (calcBitmapSizeMb(rect.rect.width(), rect.rect.height()) >= BitmapLruCache.availableMemoryMb) {
            listener?.onMemoryLow()
            return
        }

        val decoderTask = RegionDecodeTask()
        decoderTask.callback = object : RegionDecodeTask.DecodeCallback {
            override fun provideDecoder(): BitmapRegionDecoder? = regionDecoder
            override fun onBitmapReady(bmp: Bitmap?) {
                // The result is dropped if the adapter was collected, the decode gave null, or no
                // cache is set.
                val ref = pageAdapterRef ?: return
                if (ref.get() == null || bmp == null || imageCache == null) return
                imageCache?.put(buildCacheKey(fileId, rect.virtualPageNumber, 10), bmp)
                adapter.notifyItemChanged(position, 1)
            }
        }
        // The rectangle is the task's only parameter. Decoding runs on a background thread, and
        // onBitmapReady runs on the main thread.
        decoderTask.execute(rect.rect)
    }

    // ── 私有：渲染工具结束 ────────────────────────────────────────

    /**
     * 初始化区域解码器
     */
    private fun initRegionDecoder(
        adapter: VPAdapter, reqPosition: Int, replyModel: ZegoDocsPageReply, userData: Long, freeMemory: Int
    ) {
        // Built only once, from the image path of a tile item's reply, and shared by every tile
        // until clearRegionDecoder; the true argument makes it shareable.
        if (regionDecoder == null) {
            regionDecoder = FileInputStream(replyModel.imagePath).use { BitmapRegionDecoder.newInstance(it, true) }
        }
        // Refreshing every item makes tile items request again, and requestSdkVirtualPage then
        // sends them to decodePieceAt.
        adapter.notifyDataSetChanged()
    }

    /**
     * 请求指定虚拟页面
     */
    private fun requestSdkVirtualPage(virtualPageNumber: Int, position: Int, rate: Float) {
        // Reached only after requestImage has found a live adapter, so the reference has been set.
        val ref = pageAdapterRef!!
        val adapter = ref.get() ?: return
        DocsLogger.info("KEY_MANAGER", "requestSdkVirtualPage()", 139, fileId, "virtualPageNumber = "+ virtualPageNumber + ", position = " + position + ", rate = " + rate)
        // 类型 2 为分片项，类型 1 为整页图片项
        if (adapter.getItemViewType(position) == LayoutUtils.ITEM_TYPE_RECT) {
            if (regionDecoder != null) {
                decodePieceAt(adapter, position)
                return
            }
            if (requestPending) return
            requestPending = true
        }

        // Position and scale travel in the user data and are read back in the callback; the item
        // type is looked up again at that point.
        ZegoDocsSDK.getInstance().getPageImage(fileId, virtualPageNumber, rate, buildUserData(position, rate), object : IZegoDocsGetPageImageCallback {
            override fun onGetPageImage(seq: Int, err: Int, status: Int, source: Int, model: ZegoDocsPageReply?, data: Any?) {
                val ref = pageAdapterRef!!
                val adapter = ref.get() ?: return
                // data is the Long built by buildUserData for this request.
                val pos = decodePos(data as Long)
                val scale = decodeScale(data)
                DocsLogger.info("KEY_MANAGER", "requestSdkVirtualPage()", 164, fileId, "getPageImage callback seq:"+seq +" err:"+err+" status:"+status+" source:"+source+" fileId:"+fileId+" pos:"+pos+" virtualPageNumber:"+virtualPageNumber)
                // On -112 the file is loaded again. If that succeeds, the cache entry for the
                // reply's page is removed and the item is refreshed, so it asks for its image
                // again.
                if (err == -112) {
                    DocsLogger.info("KEY_MANAGER", "requestSdkVirtualPage()", 168, fileId, "reload for CacheNotExist")
                    ZegoDocsSDK.getInstance().loadFile(fileId, fileAccessToken, object : IZegoDocsLoadCallback {
                        override fun onLoad(seq: Int, err: Int, status: Int, fid: String?, files: Array<ZegoDocsSubFile>) {
                            val ref = pageAdapterRef!!
                            val adapter = ref.get() ?: return
                            if (err == 0) {
                                if (model != null) {
                                    imageCache?.remove(buildCacheKey(fileId, model.vPageNumber, scale))
                                }
                                adapter.notifyItemChanged(pos, 1)
                            }
                        }
                    })
                } else if (err == -113) {
                    listener?.onPageEvicted(pos)
                } else if (err == 0) {
                    // Free memory is read once and passed to whichever handler runs.
                    val itemType = adapter.getItemViewType(pos)
                    val memoryMb = BitmapLruCache.availableMemoryMb
                    if (model == null) {
                        DocsLogger.info("KEY_MANAGER", "requestSdkVirtualPage()", 187, fileId, "getPageI**** ret ignore position:"+pos+" fileId:"+fileId+" reply model null")
                    } else if (source == 0) {
                        if (model.imageData == null) {
                            return
                        }
                        if (itemType == LayoutUtils.ITEM_TYPE_PAGE) {
                            handleRender(adapter, pos, model, data, memoryMb)
                        }
                    } else if (source == 2) {
                        // Sources 2 and 1 carry a file path; an empty or null path ends the
                        // callback.
                        if (model.imagePath == null || model.imagePath!!.length <= 0) {
                            return
                        }
                        if (itemType == LayoutUtils.ITEM_TYPE_PAGE) {
                            handlePreviewImage(adapter, pos, model, data, memoryMb)
                        }
                    } else if (source == 1) {
                        if (model.imagePath == null || model.imagePath!!.length <= 0) {
                            return
                        }
                        if (itemType == LayoutUtils.ITEM_TYPE_PAGE) {
                            handleOrgImage(adapter, pos, model, data, memoryMb)
                        } else if (itemType == LayoutUtils.ITEM_TYPE_RECT) {
                            // For tile items, source 1 builds the region decoder instead of
                            // decoding the whole image.
                            initRegionDecoder(adapter, pos, model, data, memoryMb)
                        }
                    }
                }
            }
        })
    }

    /**
     * Estimates memory from the reply's reported size, then decodes the whole image file and
     * caches it at the scale carried in the user data.
     */
    private fun handleOrgImage(adapter: VPAdapter, reqPosition: Int, replyModel: ZegoDocsPageReply, userData: Long, freeMemory: Int) {
        val scale = decodeScale(userData)
        var imageMb = calcBitmapSizeMb(replyModel.size.width, replyModel.size.height)
        if (imageMb >= freeMemory) {
            listener?.onMemoryLow()
            return
        }
        val bitmap = BitmapFactory.decodeFile(replyModel.imagePath)
        if (bitmap != null) {
            imageCache?.put(buildCacheKey(fileId, replyModel.vPageNumber, scale), bitmap)
            adapter.notifyItemChanged(reqPosition, 1)
        } else {
            DocsLogger.info("KEY_MANAGER", "onRspOrgImage()", 322, fileId, "getPageI**** ret position:"+reqPosition+" decode fail")
        }
    }

    private fun handlePreviewImage(adapter: VPAdapter, reqPosition: Int, replyModel: ZegoDocsPageReply, userData: Long, freeMemory: Int) {
        val scale = decodeScale(userData)
        // If a bitmap already sits under this key, the handler logs "late" and returns, so the
        // existing bitmap is kept.
        val cached = imageCache?.get(buildCacheKey(fileId, replyModel.vPageNumber, scale))
        var imageMb = calcBitmapSizeMb(replyModel.size.width, replyModel.size.height)
        if (cached != null) {
            DocsLogger.info("KEY_MANAGER", "onRspPreviewImage()", 297, fileId, "getPageI**** ret position:"+reqPosition+" late")
            return
        }
        if (imageMb >= freeMemory) {
            listener?.onMemoryLow()
            return
        }
        val bitmap = BitmapFactory.decodeFile(replyModel.imagePath)
        if (bitmap != null) {
            imageCache?.put(buildCacheKey(fileId, replyModel.vPageNumber, scale), bitmap)
            adapter.notifyItemChanged(reqPosition, 1)
        } else {
            DocsLogger.info("KEY_MANAGER", "onRspPreviewImage()", 306, fileId, "getPageI**** ret position:"+reqPosition+" decode fail")
        }
    }

    private fun handleRender(adapter: VPAdapter, reqPosition: Int, replyModel: ZegoDocsPageReply, userData: Long, freeMemory: Int) {
        val scale = decodeScale(userData)
        // Estimated from the decoded pixel size, read from the image bounds before decoding.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode allocates no pixels, so the memory check runs before the real
        // decode; only replyModel.len bytes are read.
        BitmapFactory.decodeByteArray(replyModel.imageData, 0, replyModel.len, bounds)
        var imageMb = calcBitmapSizeMb(bounds.outWidth, bounds.outHeight)
        if (imageMb >= freeMemory) {
            listener?.onMemoryLow()
            return
        }
        val bitmap = BitmapFactory.decodeByteArray(replyModel.imageData, 0, replyModel.len)
        if (bitmap != null) {
            imageCache?.put(buildCacheKey(fileId, replyModel.vPageNumber, scale), bitmap)
            // Notified without a payload, unlike the file-based handlers, which pass 1.
            adapter.notifyItemChanged(reqPosition)
        } else {
            DocsLogger.info("KEY_MANAGER", "onRspRender()", 286, fileId, "getPageI**** ret position:"+reqPosition+" decode fail")
        }
    }

    // ── 公共接口 ─────────────────────────────────────────────

    /**
     * 触发对指定页面的异步图片请求
     */
    fun requestImage(position: Int, virtualPageNumber: Int, rate: Float): Bitmap? {
        // Returns a cached bitmap straight away when one exists. Otherwise it starts an SDK
        // request and returns null, and the later notifyItemChanged makes the adapter call back in
        // and hit the cache.
        DocsLogger.info("KEY_MANAGER", "requestImage()", 86, fileId, "position = " + position + ", vPageNumber = "+ virtualPageNumber + ", rate = "+ rate)
        if (pageAdapterRef?.get() == null) return null
        val adapter = pageAdapterRef!!.get()!!
        val itemType = adapter.getItemViewType(position)
        if (itemType == LayoutUtils.ITEM_TYPE_PAGE) {
            val displayInfo = adapter.getItemDisplayInfo(position) as LayoutUtils.ScaledPageItem
            val size = displayInfo.orgSize
            // Each limit is derived from the page's original size: the SDK buffer size at 4 bytes
            // per pixel, the GL maximum image size, and the maximum tile size.
            val bufferLimit = sdkImageMaxBuffer / 4f / size.width / size.height
            val glWidthLimit = LayoutUtils.glMaxImageSize.toFloat() / size.width
            val glHeightLimit = LayoutUtils.glMaxImageSize.toFloat() / size.height
            val glLimit = min(glWidthLimit, glHeightLimit)
            val tileWidthLimit = LayoutUtils.maxTileSize.toFloat() / size.width
            val tileHeightLimit = LayoutUtils.maxTileSize.toFloat() / size.height
            val tileLimit = min(tileWidthLimit, tileHeightLimit)
            // The scale used is the smallest of rate × outerScale and the three limits.
            val requestedScale = rate * outerScale
            val bufferCappedScale = Math.min(requestedScale, bufferLimit)
            val glCappedScale = Math.min(bufferCappedScale, glLimit)
            val scale = Math.min(glCappedScale, tileLimit)
            // Rounds up to an even number of tenths. Scale 1.23 gives ceil(6.15) = 7, times 2 =
            // 14, so the key uses 14 and the SDK is asked for 1.4. Nearby scales therefore share
            // one cache entry.
            val needScale_t10 = (ceil(scale * 10 / 2f).toInt() * 2)
            var preBitmap = imageCache?.get(buildCacheKey(fileId, virtualPageNumber, needScale_t10))
            DocsLogger.info("KEY_MANAGER", "requestImage()", 107, "", "requestImage preBitmap:$preBitmap pos:$position virtualPageNumber:$virtualPageNumber needScale_t10:$needScale_t10")
            if (preBitmap != null) {
                return preBitmap
            }
            val needScale = needScale_t10 / 10f
            requestSdkVirtualPage(virtualPageNumber, position, needScale)
            return null
        }
        if (itemType == LayoutUtils.ITEM_TYPE_RECT) {
            // Tile items always use scale 10 in the key and rate 1 in the request.
            val cacheKey = buildCacheKey(fileId, virtualPageNumber, 10)
            val preBitmap = imageCache?.get(cacheKey)
            if (preBitmap != null) {
                return preBitmap
            }
            requestSdkVirtualPage(virtualPageNumber, position, 1f)
            return null
        }
        return null
    }

    // ── 初始化 ──────────────────────────────────────────────


    var outerScale = 1f

    /**
     * 绑定适配器
     */
    fun bindAdapter(adapter: VPAdapter) {
        // Binding always discards the current region decoder. The weak reference lets the adapter
        // be collected, after which requests return null and callbacks are ignored.
        clearRegionDecoder()
        pageAdapterRef = WeakReference(adapter)
    }

    /**
     * 设置图片缓存
     */
    fun setImageCache(imageCacheInterface: ZegoDocsViewImpl.ImageCache?) {
        // This file's entries are evicted from the old cache before the field is replaced with
        // null.
        if (imageCacheInterface == null) {
            evictFileCache()
        }
        this.imageCache = imageCacheInterface
    }

    fun ensureCache() {
        if (this.imageCache != null) {
            return
        }
        if (lruCache == null) {
            // The limit is 30 MB, since sizeOf returns megabytes.
            this.lruCache = BitmapLruCache(30)
        }
        this.imageCache = object : ZegoDocsViewImpl.ImageCache {
            override fun remove(key: String) {
                lruCache?.remove(key)
            }

            override fun put(key: String, bitmap: Bitmap) {
                lruCache?.put(key, bitmap)
            }

            override fun get(key: String): Bitmap? {
                return lruCache?.get(key)
            }

            override fun removeByPrefix(keyPrefix: String) {
                lruCache?.removeByPrefix(keyPrefix)
            }
        }
    }

    /**
     * 清理全部区域解码器数据
     */
    fun clearRegionDecoder() {
        // Recycles the decoder and drops the reference; a running task that already fetched the
        // decoder yields a null bitmap.
        this.regionDecoder?.recycle()
        this.regionDecoder = null
    }

    /**
     * 清除文件缓存
     */
    fun evictFileCache() {
        // Removes every key that starts with the file id, across all pages and scales.
        imageCache?.removeByPrefix(fileId)
    }

    /**
     * 区域解码任务
     */
    class RegionDecodeTask : AsyncTask<Any, Any, Any?>() {
        var callback: DecodeCallback? = null

        interface DecodeCallback {
            fun provideDecoder(): BitmapRegionDecoder?
            fun onBitmapReady(bitmap: Bitmap?)
        }

        override fun doInBackground(vararg rect: Any?): Any? {
            // The decoder is fetched when the background work runs, so a decoder cleared after
            // execute gives a null result.
            val decoder = callback?.provideDecoder()
            return try {
                decoder?.decodeRegion(rect[0] as Rect, BitmapFactory.Options())
            } catch (e: IllegalStateException) {
                null
            }
        }

        override fun onPostExecute(result: Any?) {
            // Runs on the main thread; the background result is either a Bitmap or null.
            onPostResult(result as Bitmap?)
        }

        private fun onPostResult(result: Bitmap?) {
            super.onPostExecute(result)
            callback?.onBitmapReady(result)
        }

    }
}
