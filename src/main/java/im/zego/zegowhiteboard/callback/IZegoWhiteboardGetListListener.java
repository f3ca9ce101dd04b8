package im.zego.zegowhiteboard.callback;

import im.zego.zegowhiteboard.ZegoWhiteboardView;

/**
 * Answer to ZegoWhiteboardManager.getWhiteboardViewList: the room's whiteboards, one view each.
 * A Java interface, so that Kotlin implementers may declare each parameter nullable or not.
 */
public interface IZegoWhiteboardGetListListener {
    void onGetList(int errorCode, ZegoWhiteboardView[] whiteboardViewList);
}
