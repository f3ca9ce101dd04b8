package im.zego.zegodocs;

/**
 * What the docs library offers besides the view: set-up of the docs SDK, uploading a file for
 * conversion, its cache and its customized settings. ZegoDocsViewManagerImpl does the work;
 * ZegoDocsViewManager is the instance the app holds. A Java interface, so that Kotlin
 * implementers may declare each parameter nullable or not.
 */
public interface IZegoDocsViewManager {
    void init(ZegoDocsViewConfig config, IZegoDocsViewInitListener listener);

    void uninit();

    void uploadFile(String filePath, int renderType, IZegoDocsViewUploadListener listener);

    String getVersion();

    void clearCacheFolder();

    long calculateCacheSize();

    boolean setCustomizedConfig(String key, String value);

    String getCustomizedConfig(String key);
}
