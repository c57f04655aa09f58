// Replacement: blur bitmap transformation, small working version written for this module.
package com.yy.base.imageloader.transform;

import android.graphics.Bitmap;

/** Blurs by shrinking the bitmap by the radius and scaling it back up with filtering. */
public class BlurTransformation implements ImageTransform {
    private final int radius;

    public BlurTransformation(int radius) {
        this.radius = Math.max(1, radius);
    }

    @Override
    public Bitmap transform(Bitmap src, int outWidth, int outHeight) {
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap small = Bitmap.createScaledBitmap(src, Math.max(1, w / radius), Math.max(1, h / radius), true);
        return Bitmap.createScaledBitmap(small, w, h, true);
    }
}
