/*
 * Base for a view that is rendered off screen into a saved picture. Subclasses supply the view,
 * its pixel size and a file name. startGenerate hands this model to the shared
 * GeneratePictureManager worker, which writes the saved file's path back through setPicturePath.
 */
package com.liulishuo.sprout.creatsharepic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class GenerateModel {
    /**
     * Null until a save succeeds.
     */
    private String picturePath;
    Context mContext;
    ViewGroup parentView;
    private GeneratePictureManager pictureManager;
    GenerateModel(ViewGroup parentView) {
        // The context comes from the parent, so parentView must be non-null.
        mContext = parentView.getContext();
        this.parentView = parentView;
        pictureManager = GeneratePictureManager.getInstance();
    }

    void startGenerate(GeneratePictureManager.OnGenerateListener listener) {
        pictureManager.generateInBackground(this,listener);
    }

    protected abstract void generate(final GeneratePictureManager.OnGenerateListener listener) throws Exception;

    public abstract View getView();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract String getFileName();

    public String getPicturePath() {
        return picturePath;
    }

    public void setPicturePath(String picturePath) {
        this.picturePath = picturePath;
    }
}
