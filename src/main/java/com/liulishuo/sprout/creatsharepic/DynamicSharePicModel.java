package com.liulishuo.sprout.creatsharepic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.liulishuo.brick.util.StorageUtils;
import com.liulishuo.sprout.jsbridge.ElementsPic;
import com.liulishuo.sprout.jsbridge.FrameLocation;
import com.liulishuo.sprout.jsbridge.GraphInfo;

import java.io.File;
import java.io.IOException;

/**
 * A share picture described by a {@link GraphInfo} (a game's or Flutter's composite request):
 * every layer is painted into its frame, an image layer from its file and a "text" layer from its
 * content, and the picture is saved under fileName in the app's storage folder. savePath tells
 * where it went, so callers can read the file back.
 */
public class DynamicSharePicModel extends GenerateModel {
    private String fileName;
    private GraphInfo graphInfo;
    private String savePath;

    public DynamicSharePicModel(ViewGroup parentView) {
        super(parentView);
    }

    /**
     * Without a name set, one is made up once, so the saved file and later reads agree.
     */
    @Override
    public String getFileName() {
        if (TextUtils.isEmpty(fileName)) {
            fileName = "share_pic_" + System.currentTimeMillis() + ".png";
        }
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public GraphInfo getGraphInfo() {
        return graphInfo;
    }

    public void setGraphInfo(GraphInfo graphInfo) {
        this.graphInfo = graphInfo;
    }

    public String getSavePath() {
        return savePath;
    }

    /**
     * The canvas size, or the right (bottom) edge of the farthest layer when the graph has no canvas.
     */
    @Override
    public int getWidth() {
        return extent(true);
    }

    @Override
    public int getHeight() {
        return extent(false);
    }

    private int extent(boolean width) {
        if (graphInfo == null) return 1;
        if (graphInfo.getCanvas() != null) return width ? graphInfo.getCanvas().getSize().getWidth() : graphInfo.getCanvas().getSize().getHeight();
        int extent = 1;
        for (ElementsPic layer : graphInfo.getLayers()) {
            FrameLocation f = layer.getFrame();
            extent = Math.max(extent, width ? f.getLeft() + f.getWidth() : f.getTop() + f.getHeight());
        }
        return extent;
    }

    @Override
    public View getView() {
        return new View(mContext) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawLayers(canvas);
            }
        };
    }

    /**
     * Runs on the manager's work thread: paints, saves, then hands the bitmap to the listener on
     * the main thread. A failure is thrown, and the manager reports it.
     */
    @Override
    protected void generate(final GeneratePictureManager.OnGenerateListener listener) throws Exception {
        if (graphInfo == null) throw new IllegalStateException("graphInfo is null");
        final Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        drawLayers(new Canvas(bitmap));
        File dir = StorageUtils.getStorageDir(mContext);
        if (dir == null) throw new IOException("no storage folder");
        String path = BitmapUtil.INSTANCE.saveBitmap(bitmap, dir, getFileName(), 100);
        if (TextUtils.isEmpty(path)) throw new IOException("share picture not saved");
        savePath = path;
        setPicturePath(path);
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onGenerated(null, bitmap));
        }
    }

    private void drawLayers(Canvas canvas) {
        if (graphInfo == null) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        for (ElementsPic layer : graphInfo.getLayers()) {
            FrameLocation frame = layer.getFrame();
            RectF dst = new RectF(frame.getLeft(), frame.getTop(),
                    frame.getLeft() + frame.getWidth(), frame.getTop() + frame.getHeight());
            if ("text".equals(layer.getType())) {
                drawText(canvas, layer, dst);
            } else {
                drawImage(canvas, layer, dst, paint);
            }
        }
    }

    /**
     * The text fills the frame's height, on one line, aligned left, center or right.
     */
    private void drawText(Canvas canvas, ElementsPic layer, RectF dst) {
        if (TextUtils.isEmpty(layer.getContent())) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(dst.height());
        float x = dst.left;
        if ("center".equals(layer.getAlign())) {
            paint.setTextAlign(Paint.Align.CENTER);
            x = dst.centerX();
        } else if ("right".equals(layer.getAlign())) {
            paint.setTextAlign(Paint.Align.RIGHT);
            x = dst.right;
        }
        canvas.drawText(layer.getContent(), x, dst.bottom - paint.descent(), paint);
    }

    /**
     * The image is scaled into the frame; a radius rounds its corners.
     */
    private void drawImage(Canvas canvas, ElementsPic layer, RectF dst, Paint paint) {
        Bitmap image = TextUtils.isEmpty(layer.getFilePath()) ? null : BitmapFactory.decodeFile(layer.getFilePath());
        if (image == null) throw new IllegalStateException("layer image not readable: " + layer.getFilePath());
        canvas.save();
        Integer radius = layer.getRadius();
        if (radius != null && radius > 0) {
            Path clip = new Path();
            clip.addRoundRect(dst, radius, radius, Path.Direction.CW);
            canvas.clipPath(clip);
        }
        canvas.drawBitmap(image, null, dst, paint);
        canvas.restore();
        image.recycle();
    }
}
