// Stand-in for the Zego Edu whiteboard SDK's canvas callback: the SDK ships as a copied jar with
// native libraries and no registry serves it. Written from the app's callers, not from the vendor's
// code.
package com.zego.edu.whiteboard;

import android.graphics.Point;

/**
 * Graphics drawn, moved or deleted on a whiteboard by others. No one else draws on a whiteboard of
 * the stand-in, so it is never called. A Java interface, so that Kotlin implementers may declare
 * each parameter nullable or not.
 */
public interface IZegoWhiteboardCanvasCallback {
    void onPathUpdated(long whiteboardId, long graphicId, ZegoWhiteboardGraphicProperties graphicProperties, Point[] points);

    void onLineUpdated(long whiteboardId, long graphicId, ZegoWhiteboardGraphicProperties graphicProperties, Point pointBegin, Point pointEnd);

    void onRectUpdated(long whiteboardId, long graphicId, ZegoWhiteboardGraphicProperties graphicProperties, Point pointBegin, Point pointEnd);

    void onEllipseUpdated(long whiteboardId, long graphicId, ZegoWhiteboardGraphicProperties graphicProperties, Point pointBegin, Point pointEnd);

    void onTextUpdated(long whiteboardId, long graphicId, ZegoWhiteboardGraphicProperties graphicProperties, Point pointBegin, String text);

    void onLaserUpdated(long whiteboardId, long graphicId, ZegoWhiteboardGraphicProperties graphicProperties, Point point);

    void onItemMoved(long whiteboardId, long graphicId, Point dstPos, String userId, String userName);

    void onItemDeleted(long whiteboardId, long graphicId, String userId, String userName);

    void onItemZOrderChanged(long whiteboardId, long graphicId, long zOrder);

    void onClear(long whiteboardId, String userId, String userName);
}
