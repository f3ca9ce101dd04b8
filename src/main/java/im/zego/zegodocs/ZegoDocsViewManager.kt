package im.zego.zegodocs

/**
 * The docs library's entry point, one per process: the live room sets it up and the docs views
 * read its settings (such as the PPT step mode) through [getInstance]. The work is done by
 * [ZegoDocsViewManagerImpl], which forwards to the docs SDK.
 */
class ZegoDocsViewManager private constructor(impl: IZegoDocsViewManager) : IZegoDocsViewManager by impl {

    companion object {
        private val shared by lazy { ZegoDocsViewManager(ZegoDocsViewManagerImpl()) }

        @JvmStatic
        fun getInstance(): ZegoDocsViewManager = shared
    }
}
