/*
 * Routes video frames through a dispatcher into a chain that runs byte processes, converts the
 * result to a texture on the GPU, then runs texture processes. Audio frames go through a second
 * dispatcher to a group that fans each frame out to every registered consumer. create() must be
 * called before data flows: it builds both dispatchers, registers the wrapped flows and consumers
 * with the base service, then calls super.create(). Frames travel as CloseableReference, and
 * whoever receives a reference closes it. An error reported to onError releases the service and is
 * then passed to the callback given to setErrorCallback.
 */
package com.liulishuo.lingococos2dx.aix.media

import com.liulishuo.lingococos2dx.aix.opengl.IOpenGlContext
import com.liulishuo.lingococos2dx.aix.opengl.OpenGlManager
import com.liulishuo.lingococos2dx.aix.utils.FullDropDataQueue
import com.liulishuo.lingococos2dx.aix.utils.HalfDropDataQueue
import com.liulishuo.lingococos2dx.aix.utils.IMediaDispatcher
import com.liulishuo.lingococos2dx.aix.utils.MediaDispatcher
import com.liulishuo.lingococos2dx.aix.utils.closableref.CloseableReference

class MediaService(videoSource: IMediaSource<IVideoDataConsumer>?,
                   audioSource: IMediaSource<IAudioDataConsumer>?,
                   name: String
) : BaseMediaService(videoSource, audioSource, name), IMediaOperate {

  /**
   * Stays null until setErrorCallback is called; while null, onError still releases the service
   * but reports nothing.
   */
  private var errorCallback: ((Exception) -> Unit)? = null

  /**
   * Conversion to textures always goes through MediaVideoConverter, which the chain registers as a
   * flow in its init block.
   */
  private val videoChain = ChainVideo(MediaVideoConverter())

  private val audioGroup = GroupAudio()

  override val chainVideo: IChainVideo
    get() = videoChain

  override val groupAudio: IGroupAudio
    get() = audioGroup

  private var videoDispatcher: IMediaDispatcher? = null

  private var audioDispatcher: IMediaDispatcher? = null

  override fun setErrorCallback(callback: (Exception) -> Unit) {
    errorCallback = callback
  }

  override fun create() {
    // Dispatchers are built first because the wrapFlow and wrapConsumer calls below dereference
    // them with !!.
    videoDispatcher = MediaDispatcher.build {
      setName("$name  video dispatcher")
      setDataQueue(FullDropDataQueue(8))
    }
    audioDispatcher = MediaDispatcher.build {
      setName("$name  audio  dispatcher")
      setDataQueue(HalfDropDataQueue(25))
    }
    // The base service is given the dispatcher's wrappers rather than the chains themselves, so
    // source data reaches videoChain and audioGroup only through the dispatchers.
    addVideoFlow(videoDispatcher!!.wrapFlow(videoChain))
    setVideoConsumer(videoDispatcher!!.wrapConsumer(videoChain))
    addAudioFlow(audioDispatcher!!.wrapFlow(audioGroup))
    setAudioConsumer(audioDispatcher!!.wrapConsumer(audioGroup))
    super.create()
  }

  override fun release() {
    // The base service is released before the dispatchers that feed the chains.
    super.release()
    audioDispatcher?.release()
    videoDispatcher?.release()
  }

  override fun onError(e: Exception) {
    // Guards against a second error, or one arriving after release, releasing again or invoking
    // the callback more than once.
    if (!isReleased()) {
      release()
      errorCallback?.invoke(e)
    }
  }

  override fun setVideoOutPut(output: (VideoTextureInfo) -> Unit) {
    // The output runs as a pass-through texture process, so it sees frames after texture processes
    // added earlier and before any added later.
    chainVideo.addProcess(object : IVideoTextureProcess {
      override fun process(data: VideoTextureInfo): VideoTextureInfo {
        output(data)
        return data
      }
    })
  }

  private open class GroupVideo : FlowDispatch(), IVideoDataConsumer, IGroupVideo {

    private val consumers = mutableListOf<IVideoByteConsumer>()

    /**
     * Each consumer gets its own clone and is responsible for closing it; the incoming reference
     * is closed once after the loop, so with no consumers a frame is closed at once.
     */
    override fun consume(bitsData: CloseableReference<VideoSourceInfo>) {
      consumers.forEach {
        val data = bitsData.clone()
        it.consume(data)
      }
      bitsData.close()
    }

    override fun addConsumer(consumer: IVideoByteConsumer) {
      consumers.add(consumer)
      addFlow(consumer)
    }

    override fun onRelease() {
      super.onRelease()
      consumers.clear()
    }
  }

  private class ChainVideo(private val converter: IVideoConverter) : FlowDispatch(), IVideoDataConsumer, IChainVideo {

    /**
     * Set in onCreate; because it is lateinit, calling consume or onRelease before onCreate
     * throws.
     */
    private lateinit var glContext: IOpenGlContext

    private val byteProcesses = mutableListOf<IVideoByteProcess>()

    private val textureProcesses = ArrayList<IVideoTextureProcess>()

    init {
      addFlow(converter)
    }

    override fun onCreate() {
      super.onCreate()
      glContext = OpenGlManager.createContext()
      // A 1x1 pbuffer surface gives the context an offscreen surface to be made current on.
      glContext.createPbufferSurface(1, 1)
    }

    override fun onRelease() {
      super.onRelease()
      glContext.release()
      byteProcesses.clear()
      textureProcesses.clear()
    }

    override fun consume(data: CloseableReference<VideoSourceInfo>) {
      // Each byte process replaces info with its result, so processes A then B give B(A(frame));
      // texture processes chain the same way. Any exception goes to notifyError, and the frame is
      // closed in every case.
      try {
        var info = data.get()
        byteProcesses.forEach { info = it.process(info) }
        // The context is made current on the consuming thread before conversion, since the
        // converter issues GL calls.
        this.glContext.makeCurrent()
        var texture = converter.convert(info)
        textureProcesses.forEach { texture = it.process(texture) }
      } catch (e: Exception) {
        notifyError(e)
      } finally {
        data.close()
      }
    }

    override fun addProcess(process: IVideoByteProcess) {
      byteProcesses.add(process)
      addFlow(process)
    }

    override fun addProcess(process: IVideoTextureProcess) {
      textureProcesses.add(process)
      addFlow(process)
    }
  }

  private open class GroupAudio : FlowDispatch(), IAudioDataConsumer, IGroupAudio {

    private val consumers = mutableListOf<IAudioByteConsumer>()

    /**
     * Same fan-out as the video group: one clone per consumer, original closed after all of them.
     */
    override fun consume(bitsData: CloseableReference<AudioSourceInfo>) {
      consumers.forEach {
        val data = bitsData.clone()
        it.consume(data)
      }
      bitsData.close()
    }

    override fun addConsumer(consumer: IAudioByteConsumer) {
      consumers.add(consumer)
      addFlow(consumer)
    }

    override fun onRelease() {
      super.onRelease()
      consumers.clear()
    }
  }

  private class ChainAudio : FlowDispatch(), IAudioDataConsumer, IChainAudio {


    private val processes = mutableListOf<IAudioProcess>()
    /**
     * Unlike the video chain, exceptions here are only printed, not passed to notifyError; the
     * reference is still closed in finally.
     */
    override fun consume(bitsData: CloseableReference<AudioSourceInfo>) {
      var data = bitsData.get()
      try {
        processes.forEach { data = it.process(data) }
      } catch (e: Exception) {
        e.printStackTrace()
      } finally {
        bitsData.close()
      }
    }

    override fun addProcess(process: IAudioProcess) {
      processes.add(process)
      addFlow((process))
    }

    override fun onRelease() {
      super.onRelease()
      processes.clear()
    }
  }

  interface IGroupVideo {
    fun addConsumer(consumer: IVideoByteConsumer)
  }

  interface IChainVideo {
    fun addProcess(process: IVideoByteProcess)
    fun addProcess(process: IVideoTextureProcess)
  }

  interface IChainAudio {
    fun addProcess(process: IAudioProcess)
  }

  interface IGroupAudio {
    fun addConsumer(consumer: IAudioByteConsumer)
  }


}
