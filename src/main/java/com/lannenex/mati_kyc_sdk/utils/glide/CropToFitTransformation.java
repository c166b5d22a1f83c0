/*
 * A Glide bitmap transformation that crops the image to the requested output size around a pivot
 * point, delegating the pixel work to GlideTransformUtils.cropToFit. Two instances with the same
 * pivots are equal and write the same disk cache key, so Glide can reuse cached results between
 * them.
 */
package com.lannenex.mati_kyc_sdk.utils.glide;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class CropToFitTransformation extends BitmapTransformation {
    private static final int VERSION = 1;
    private static final String ID =
            "jp.wasabeef.glide.transformations.CropToFitTransformation." + VERSION;

    private float pivotX;
    private float pivotY;

    public CropToFitTransformation(float pivotX, float pivotY) {
        this.pivotX = pivotX;
        this.pivotY = pivotY;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        return GlideTransformUtils.cropToFit(pool, toTransform, outWidth, outHeight, pivotX, pivotY);
    }

    @Override
    public String toString() {
        return "CropToFitTransformation(pivotX=" + pivotX + ", pivotY=" + pivotY + ")";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CropToFitTransformation
                && ((CropToFitTransformation) o).pivotX == pivotX
                && ((CropToFitTransformation) o).pivotY == pivotY;
    }

    @Override
    public int hashCode() {
        // Each pivot is scaled by 10 and truncated before adding, so pivots of (0.5, 0.5) add 5 +
        // 5 to the ID's hash.
        return ID.hashCode() + (int) (pivotX * 10) + (int) (pivotY * 10);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The key is the ID followed by the default string forms of both floats. Changing ID or
        // VERSION gives new keys, so results cached under the old keys are no longer matched.
        messageDigest.update((ID + pivotX + pivotY).getBytes(CHARSET));
    }
}
