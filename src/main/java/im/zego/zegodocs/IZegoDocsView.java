package im.zego.zegodocs;

import android.util.Size;

import java.util.ArrayList;

/**
 * What a docs view offers: it loads one converted file of the docs service and shows its pages
 * (dynamic PPT in a web page, every other type as page images), scrolls and flips them, plays PPT
 * steps and animations, and follows the zoom of the whiteboard over it. ZegoDocsViewImpl does the
 * work; ZegoDocsView is the view the app creates. A Java interface, so that Kotlin callers read
 * the getters as properties ({@code pageCount}, {@code verticalPercent}).
 */
public interface IZegoDocsView {
    void loadFile(String fileId, String authKey, IZegoDocsViewLoadListener listener);

    void reloadFile(IZegoDocsViewLoadListener listener);

    void unloadFile();

    void clearCache();

    void switchSheet(int sheetIndex, IZegoDocsViewLoadListener loadListener);

    /** The size to lay pages out for while the view has not been measured yet. */
    void setEstimatedSize(int width, int height);

    void flipPage(int targetPage, IZegoDocsViewScrollCompleteListener flipListener);

    void flipPage(int targetPage, int targetStep, IZegoDocsViewScrollCompleteListener flipListener);

    void nextStep(IZegoDocsViewScrollCompleteListener flipListener);

    void previousStep(IZegoDocsViewScrollCompleteListener flipListener);

    void stopPlay(int pageNumber);

    void playAnimation(String animationInfo);

    /** Scrolls to a fraction (0 to 1) of the content height. */
    void scrollTo(float verticalPercent, IZegoDocsViewScrollCompleteListener scrollListener);

    void scaleDocsView(float scaleFactor, float scaleOffsetX, float scaleOffsetY);

    void setScaleEnable(boolean enable);

    boolean isScaleEnable();

    void setManualScrollEnable(boolean enable);

    void setAssociatedWhiteboardID(long whiteboardID);

    long getAssociatedWhiteboardID();

    void setAnimationListener(IZegoDocsViewAnimationListener listener);

    void setDocsViewListener(IZegoDocsViewListener listener);

    void setScrollCompleteListener(IZegoDocsViewScrollCompleteListener listener);

    void setStepChangeListener(IZegoDocsViewCurrentStepChangeListener listener);

    String getFileID();

    String getFileName();

    /** 512 dynamic PPT, 1 PPT, 2 doc, 4 sheet, 8 PDF, 16 image. */
    int getFileType();

    int getPageCount();

    int getCurrentPage();

    int getCurrentPageAtTop();

    int getCurrentStep();

    int getPageIndex(int verticalOffset);

    float getVerticalPercent();

    float getAspectRadio();

    Size getContentSize();

    Size getVisibleSize();

    String getPPTNotes(int page);

    ArrayList<String> getSheetNameList();

    ArrayList<String> getThumbnailUrlList();
}
