package im.zego.zegodocs

/**
 * Settings for ZegoDocsViewManager.init: the app's id and sign at the docs service, whether to use
 * its test environment, and the folders for the SDK's data, cache and log files (an empty
 * logFolder means "log" under dataFolder).
 */
class ZegoDocsViewConfig {
    var appID: Long = 0L
    var appSign: String = ""
    var testEnv: Boolean = false
    var dataFolder: String = ""
    var cacheFolder: String = ""
    var logFolder: String = ""
}
