package im.zego.zegodocs;

import java.util.HashMap;

/**
 * Progress of ZegoDocsViewManager.uploadFile: {@code state} 1 for the upload, 2 for the
 * conversion; {@code infoMap} holds "upload_percent" while uploading and "upload_fileid" once
 * converted. The map is reused for the next event, so copy what must be kept. A Java interface, so
 * that Kotlin implementers may declare each parameter nullable or not.
 */
public interface IZegoDocsViewUploadListener {
    void onUpload(int state, int errorCode, HashMap<String, Object> infoMap);
}
