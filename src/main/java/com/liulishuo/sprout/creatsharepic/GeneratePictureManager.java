/*
 * Renders models to bitmaps on one background HandlerThread and reports results on the main
 * thread. A lazily created singleton owns a worker handler and a main-thread handler, and tasks
 * posted to the worker run one at a time in post order. generateInBackground measures, draws and
 * saves the model's view itself. generatePicture leaves the work and the success report to the
 * model's own generate method and only reports the exceptions it throws.
 */
package com.liulishuo.sprout.creatsharepic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.liulishuo.brick.util.StorageUtils;
import com.liulishuo.sprout.SproutApplication;

import java.util.Objects;

public class GeneratePictureManager {
    private static GeneratePictureManager instance = null;
    private Handler workHandler;
    private Handler mMainHandler;

    private GeneratePictureManager() {
        HandlerThread handlerThread = new HandlerThread(GeneratePictureManager.class.getSimpleName());
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Double-checked lazy creation; the first caller also starts the worker thread.
     */
    public static GeneratePictureManager getInstance() {
        if (instance == null) {
            synchronized (GeneratePictureManager.class) {
                if (instance == null) {
                    instance = new GeneratePictureManager();
                }
            }
        }
        return instance;
    }

    public void generatePicture(final GenerateModel model, final OnGenerateListener listener) {
        workHandler.post(() -> runGeneration(model, listener));
    }

    private void runGeneration(final GenerateModel model, final OnGenerateListener listener) {
        try {
            // The listener is passed on so the model reports its own result; this method reports
            // only failures, as onGenerated(e, null) on the main thread.
            model.generate(listener);
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                postToMainThread(() -> notifyError(listener, e));
            }
        }
    }

    private static void notifyError(OnGenerateListener listener, Exception error) {
        listener.onGenerated(error, null);
    }

    private void postToMainThread(Runnable task) {
        mMainHandler.post(task);
    }

    void generateInBackground(final GenerateModel model, final OnGenerateListener listener) {
        workHandler.post(() -> generateAndSave(model, listener));
    }

    private void generateAndSave(GenerateModel model, OnGenerateListener listener) {
        View view = model.getView();
        Exception exception = null;
        Bitmap bitmap = null;
        try {
            bitmap = captureView(view, model.getWidth(), model.getHeight());
            // Saves at quality 100 into the app storage directory; requireNonNull turns a missing
            // directory into an exception that the catch below handles.
            String path = BitmapUtil.INSTANCE.saveBitmap(bitmap, Objects.requireNonNull(StorageUtils.getStorageDir(SproutApplication.Companion.getContext())), model.getFileName(), 100);
            // A null or empty path counts as failure, but the bitmap already captured is still
            // delivered with the error.
            if (TextUtils.isEmpty(path)) {
                exception = new RuntimeException("pic save failed");
            } else {
                model.setPicturePath(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exception = e;
        }
        if (listener != null) {
            // Copies into effectively final locals so the lambda can capture them. Outcomes: save
            // fails gives (exception, bitmap), capture throws gives (exception, null), success
            // gives (null, bitmap).
            Exception finalError = exception;
            Bitmap finalBitmap = bitmap;
            mMainHandler.post(() -> notifyResult(listener, finalError, finalBitmap));
        }
    }

    private static void notifyResult(OnGenerateListener listener, Exception error, Bitmap bitmap) {
        listener.onGenerated(error, bitmap);
    }


    public interface OnGenerateListener {
        void onGenerated(Throwable error, Bitmap bitmap);
    }

    private Bitmap captureView(final View view, int width, int height) {
        // Measures exactly at width x height, so 750 x 1334 forces that size whatever the view's
        // layout params, then lays the view out at the origin.
        view.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0,
                view.getMeasuredWidth(),
                view.getMeasuredHeight());
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(Color.TRANSPARENT);
        // Lays out again at the requested size before drawing, so the view fills the bitmap even
        // if measuring produced another size.
        view.layout(0, 0, width, height);
        view.draw(canvas);
        return output;
    }

}
