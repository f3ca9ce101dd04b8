/*
 * Holds one process-wide factory that supplies players and managers. Bridges read it when created
 * and unwrap it with !!, so it must be set before then.
 */
package com.liulishuo.lingococos2dx.aix.bridge

interface AixFactory {
    val videoPlayerStudent: IVideoPlayerStudent
    val videoPlayerTeacher: IVideoPlayerTeacher
    val mediaInfoManager: IMediaInfoManager
    val roomManager: IRoomManager
    val backgroundAudioPlayer: IBackgroundAudioPlayer

    companion object {
        private var factory: AixFactory? = null

        fun setFactory(factory: AixFactory?) {
            AixFactory.factory = factory
        }

        fun getFactory(): AixFactory? {
            return factory
        }
    }
}
