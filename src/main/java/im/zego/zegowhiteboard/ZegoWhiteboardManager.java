package im.zego.zegowhiteboard;

import android.content.Context;

import androidx.annotation.NonNull;

import im.zego.zegowhiteboard.callback.IZegoWhiteboardCreateListener;
import im.zego.zegowhiteboard.callback.IZegoWhiteboardDestroyListener;
import im.zego.zegowhiteboard.callback.IZegoWhiteboardGetListListener;
import im.zego.zegowhiteboard.callback.IZegoWhiteboardInitListener;
import im.zego.zegowhiteboard.callback.IZegoWhiteboardManagerListener;
import im.zego.zegowhiteboard.model.ZegoWhiteboardViewModel;

import org.json.JSONException;

/**
 * The whiteboard library's entry point, one per process: the live room, the whiteboard views and
 * their touch handling all reach the same manager through {@link #getInstance()}, so the tool and
 * brush chosen in one place apply everywhere. It offers the calls of {@link WhiteboardManager} and
 * passes each to {@link WhiteboardManagerImpl}, which keeps the settings and listeners and
 * forwards to the whiteboard SDK. A plain Java class, so that Kotlin callers read its getters as
 * properties ({@code toolType}, {@code brushColor}).
 */
public final class ZegoWhiteboardManager {

    private static final class Holder {
        static final ZegoWhiteboardManager INSTANCE = new ZegoWhiteboardManager(new WhiteboardManagerImpl());
    }

    private final WhiteboardManager impl;

    private ZegoWhiteboardManager(WhiteboardManager impl) {
        this.impl = impl;
    }

    public static ZegoWhiteboardManager getInstance() {
        return Holder.INSTANCE;
    }

    public void setConfig(@NonNull ZegoWhiteboardConfig config) {
        impl.setConfig(config);
    }

    public void init(@NonNull Context applicationContext, @NonNull IZegoWhiteboardInitListener listener) {
        impl.init(applicationContext, listener);
    }

    public void uninit() {
        impl.uninit();
    }

    public void clear() {
        impl.clear();
    }

    public void setWhiteboardManagerListener(@NonNull IZegoWhiteboardManagerListener listener) {
        impl.setWhiteboardManagerListener(listener);
    }

    public void createWhiteboardView(@NonNull ZegoWhiteboardViewModel whiteboardViewModel,
                                     @NonNull IZegoWhiteboardCreateListener listener) throws JSONException {
        impl.createWhiteboardView(whiteboardViewModel, listener);
    }

    public void destroyWhiteboardView(long whiteboardId, @NonNull IZegoWhiteboardDestroyListener listener) {
        impl.destroyWhiteboardView(whiteboardId, listener);
    }

    public void getWhiteboardViewList(@NonNull IZegoWhiteboardGetListListener listener) {
        impl.getWhiteboardViewList(listener);
    }

    @NonNull
    public String getVersionName() {
        return impl.getVersionName();
    }

    public void setToolType(int toolType) {
        impl.setToolType(toolType);
    }

    public int getToolType() {
        return impl.getToolType();
    }

    public void setBrushColor(int color) {
        impl.setBrushColor(color);
    }

    public int getBrushColor() {
        return impl.getBrushColor();
    }

    public void setBrushSize(int width) {
        impl.setBrushSize(width);
    }

    public int getBrushSize() {
        return impl.getBrushSize();
    }

    public void setFontBold(boolean bold) {
        impl.setFontBold(bold);
    }

    public boolean isFontBold() {
        return impl.isFontBold();
    }

    public void setFontItalic(boolean italic) {
        impl.setFontItalic(italic);
    }

    public boolean isFontItalic() {
        return impl.isFontItalic();
    }

    public void setFontSize(int size) {
        impl.setFontSize(size);
    }

    public int getFontSize() {
        return impl.getFontSize();
    }

    public void setCustomFontFromAsset(@NonNull String regularAssetPath, @NonNull String boldAssetPath) {
        impl.setCustomFontFromAsset(regularAssetPath, boldAssetPath);
    }

    public void setText(@NonNull String text) {
        impl.setText(text);
    }

    @NonNull
    public String getText() {
        return impl.getText();
    }
}
