package com.liulishuo.sprout.aix.local

import android.net.Uri
import android.util.Pair
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.extractor.DefaultExtractorInput
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.Extractor
import com.google.android.exoplayer2.extractor.ExtractorInput
import com.google.android.exoplayer2.extractor.ExtractorOutput
import com.google.android.exoplayer2.extractor.PositionHolder
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.FileDataSourceFactory
import com.google.android.exoplayer2.upstream.StatsDataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSinkFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheUtil
import com.google.android.exoplayer2.util.Util
import com.liulishuo.lingoplayer.LingoPlayerConfig
import com.liulishuo.sprout.utils.SproutLog
import java.io.EOFException
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import kotlin.math.max
import kotlin.math.min

/**
 * A class to preload a given media in a background thread.
 *
 * Notice:
 * As we don't know the duration of the media , we treat [chunkSize] as an min upper
 * bound of the preloaded duration.
 */
class VideoPreDownloader(
  private val executorService: ExecutorService,
  private val cache: Cache,
  uri: Uri,
) {
  /** A callback notified at the end of the preload.  */
  interface Callback {
    /** Called when preload completes successfully.  */
    fun onSuccess()

    /** Called when preload fails.  */
    fun onError(throwable: Throwable)
  }

  private val dataSource: DataSource
  private val dataSpec: DataSpec
  private val extractorHolder: ExtractorHolder
  private val readAheadBytes: Long


  // if bytes be preBuffered > [preBufferBytes ],cancel preload and considered it is preload success.
  private val chunkSize = 1048576L
  private var preBufferBytes: Long = chunkSize

  private var future: Future<*>? = null

  @Volatile
  private var cancelled = false

  init {

    val localUpStreamSource = FileDataSourceFactory()
    // Misses are fetched from the LingoPlayerConfig upstream and written into the cache in
    // fragments of up to 1 MiB. FLAG_BLOCK_ON_CACHE waits while another reader holds the same
    // cache span.
    val cacheWriteDataSinkFactory =
      CacheDataSinkFactory(cache, 1048576L)
    val cacheReadDataSource: DataSource =
      CacheDataSourceFactory(
        cache,
        LingoPlayerConfig.getDataSourceFactory() as DataSource.Factory,
        localUpStreamSource,
        cacheWriteDataSinkFactory,
        CacheDataSource.FLAG_BLOCK_ON_CACHE,
        null
      ).createDataSource()
    dataSource = StatsDataSource(cacheReadDataSource)
    dataSpec = DataSpec(uri, 0, C.LENGTH_UNSET.toLong(), null, 16)
    // The cached byte count is checked after every 512 KiB of read progress.
    readAheadBytes = 524288L
    val extractorsFactory = DefaultExtractorsFactory()
    val extractors = extractorsFactory.createExtractors()
    extractorHolder = ExtractorHolder(extractors)
  }

  /** Starts preloading.  */
  fun preload(callback: Callback?) {
    // Callbacks run on the executor thread. If the future is cancelled before it starts, neither
    // callback is called.
    future = executorService.submit(Runnable {
      try {
        val startTime = System.currentTimeMillis()
        runExtraction()
        // Also reached when the loop stops because cancelled was set, either by cancel() or once
        // enough bytes are cached.
        callback?.onSuccess()
        SproutLog.d(
          TAG, "preload cost ${System.currentTimeMillis() - startTime}"
        )
      } catch (e: Exception) {
        callback?.onError(e)
      }
    })
  }

  /** Cancels the preloading.  */
  fun cancel() {
    cancelled = true
    future?.cancel(true)
  }


  private fun runExtraction() {
    cancelled = false
    val positionHolder = PositionHolder()

    var readResult = Extractor.RESULT_CONTINUE
    while (readResult == Extractor.RESULT_CONTINUE && !cancelled) {
      var input: DefaultExtractorInput? = null
      try {
        var position = positionHolder.position
        val dataSpec = dataSpecAt(position)
        var length = dataSource.open(dataSpec)

        if (length != C.LENGTH_UNSET.toLong()) {
          if (position == 0L) {
            //set preBufferBytes
            preBufferBytes = min(max(chunkSize, (length / 10)), length)
            SproutLog.d(
              TAG, "preBufferBytes $preBufferBytes"
            )
            val result: Pair<Long, Long> = CacheUtil.getCached(dataSpec, cache, null)
            // Enough is already cached, so it returns without reading and preload reports success.
            if (result.second > preBufferBytes) {
              //already buffered enough
              return
            }
          }
          // DefaultExtractorInput takes an absolute end offset, so the remaining length is shifted
          // by the start position.
          length += position
        }
        input =
          DefaultExtractorInput(dataSource, position, length)

        val extractor: Extractor? =
          extractorHolder.initExtractor(input, DummyExtractorOutput(), dataSpec.uri)

        // The parsed output is not used. Reading only pulls bytes through the cache data source,
        // which writes them into the cache.
        while (readResult == Extractor.RESULT_CONTINUE && !cancelled) {
          readResult = extractor!!.read(input, positionHolder)
          // Check the cached bytes every readAheadBytes of progress.
          if (input.position > readAheadBytes + position) {
            position = input.position
            checkPreloadComplete()
          }
        }
      } finally {
        if (readResult == Extractor.RESULT_SEEK) {
          // The extractor has put a new offset into positionHolder. Continuing makes the outer
          // loop reopen the source there.
          readResult = Extractor.RESULT_CONTINUE
        } else if (input != null) {
          positionHolder.position = input.position
        }
        // Closed on every pass so the next pass can reopen at a new position. Close errors are
        // ignored.
        Util.closeQuietly(dataSource)
      }
    }
  }


  private fun checkPreloadComplete() {
    // The second value is the number of bytes of this uri already in the cache.
    val loadedBytes: Pair<Long, Long> = CacheUtil.getCached(dataSpec, cache, null)
    //we know it is preRead to preBufferBytes , so preload could be cancelled at this moment
    if (loadedBytes.second > preBufferBytes) {
      // Ends both loops normally, so the preload counts as successful.
      cancelled = true
      SproutLog.d(
        TAG, "preload success ${loadedBytes.second}"
      )
    }
  }

  private fun dataSpecAt(position: Long): DataSpec {
    return DataSpec(dataSpec.uri, position, C.LENGTH_UNSET.toLong(), null, 22)
  }

  /** Helper class for selecting an [Extractor] and initializing its [ExtractorOutput].  */
  private class ExtractorHolder(private val extractors: Array<Extractor>) {
    private var selectedExtractor: Extractor? = null

    /**
     * Initializes an extractor and its output to which the data will be written.
     *
     * @param extractorInput The input stream from which to read.
     * @param extractorOutput The output to be set.
     * @param uri The uris of the streams being read.
     * @return The initialized extractor.
     */
    @Throws(
      UnrecognizedInputFormatException::class,
      InterruptedException::class,
      IOException::class
    )
    fun initExtractor(
      extractorInput: ExtractorInput,
      extractorOutput: ExtractorOutput,
      uri: Uri,
    ): Extractor? {
      if (selectedExtractor != null) {
        // The extractor chosen on the first open is reused when the source is reopened at a seek
        // position, without sniffing again.
        return selectedExtractor
      }
      for (extractor in extractors) {
        try {
          if (extractor.sniff(extractorInput)) {
            selectedExtractor = extractor
            break
          }
        } catch (e: EOFException) {
          // Do nothing.
        } finally {
          // Each extractor sniffs from the same start. An EOFException on short input counts as no
          // match.
          extractorInput.resetPeekPosition()
        }
      }
      if (selectedExtractor == null) {
        // This propagates to the catch in preload and is reported through onError.
        throw UnrecognizedInputFormatException(
          ("None of the available extractors ("
              + (Util.getCommaDelimitedSimpleClassNames(extractors)
              + ") could read the stream.")),
          uri
        )
      }
      selectedExtractor?.init(extractorOutput)
      return selectedExtractor
    }

    /** Releases the current extractor.  */
    fun release() {
      selectedExtractor?.release()
      selectedExtractor = null
    }
  }

  companion object {
    private const val TAG = "VideoPreDownloader"
  }
}
