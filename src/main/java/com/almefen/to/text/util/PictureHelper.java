/*
 * Supplies a single ImageEngine that PictureSelector calls to draw pictures; every path ends in
 * Glide except long images, which go to the subsampling view.
 */
package com.almefen.to.text.util;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.widget.longimage.ImageSource;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

/** PictureSelector's image engine, over Glide. */
public final class PictureHelper {

    public static final ImageEngine imageEngine = new ImageEngine() {
        @Override
        public void loadImage(Context context, String url, ImageView imageView) {
            Glide.with(context).load(url).into(imageView);
        }

        @Override
        public void loadImage(Context context, String url, ImageView imageView, SubsamplingScaleImageView longImageView, OnImageCompleteCallback callback) {
            // A visible long-image view takes the picture as a subsampled source; otherwise the
            // plain image view loads it.
            if (longImageView.getVisibility() == View.VISIBLE) {
                longImageView.setImage(ImageSource.uri(url));
            } else {
                loadImage(context, url, imageView);
            }
        }

        @Override
        public void loadFolderImage(Context context, String url, ImageView imageView) {
            // Folder covers use the same center-cropped loading as grid cells.
            loadGridImage(context, url, imageView);
        }

        @Override
        public void loadGridImage(Context context, String url, ImageView imageView) {
            // centerCrop fills the cell, trimming the longer side.
            Glide.with(context).load(url).centerCrop().into(imageView);
        }
    };
}
