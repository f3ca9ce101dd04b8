// Stand-in for the Zego Edu whiteboard SDK's whiteboard callback: the SDK ships as a copied jar with
// native libraries and no registry serves it. Written from the app's callers, not from the vendor's
// code.
package com.zego.edu.whiteboard;

/**
 * Answers to ZegoWhiteboard requests (each with the sequence number the request returned) and
 * whiteboard changes made by others. A Java interface, so that Kotlin implementers may declare
 * each parameter nullable or not.
 */
public interface IZegoWhiteboardCallback {
    void onGetList(int seq, int errorCode, ZegoWhiteboardModel[] whiteboardList);

    void onCreate(int seq, int errorCode, ZegoWhiteboardModel whiteboard);

    void onDestroy(int seq, int errorCode, long whiteboardId);

    void onAdded(ZegoWhiteboardModel whiteboard);

    void onRemoved(long whiteboardId);

    void onScrollCanvas(int seq, int errorCode, long whiteboardId, float horizontalPercent, float verticalPercent, int step);

    void onCanvasScrolled(long whiteboardId, float horizontalPercent, float verticalPercent, int step);

    void onAppendH5Extra(int seq, int errorCode, long whiteboardId);

    void onH5ExtraAppended(long whiteboardId, String extra);

    void onSetContent(int seq, int errorCode, long whiteboardId);

    void onContentChanged(long whiteboardId, String content);

    void onSetExtra(int seq, int errorCode, long whiteboardId);

    void onExtraChanged(long whiteboardId, String extra);

    void onAddOperator(int seq, int errorCode, long whiteboardId, String userId, int role);

    void onOperatorAdded(long whiteboardId, String userId, int role);

    void onRemoveOperator(int seq, int errorCode, long whiteboardId, String userId);

    void onOperatorRemoved(long whiteboardId, String userId);

    void onSetPermissions(int seq, int errorCode, long whiteboardId, String userId, int permissions);

    void onPermissionsChanged(long whiteboardId, String userId, int permissions);
}
