// Replacement: centre-crop bitmap transformation, small working version written for this module.
package com.yy.base.imageloader.transform;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/** Scales the source to cover the requested size and crops the overflow equally on both sides. */
public class YYCenterCrop implements ImageTransform {
    @Override
    public Bitmap transform(Bitmap src, int outWidth, int outHeight) {
        int w = outWidth > 0 ? outWidth : src.getWidth();
        int h = outHeight > 0 ? outHeight : src.getHeight();
        if (w == src.getWidth() && h == src.getHeight()) {
            return src;
        }
        float scale = Math.max(w / (float) src.getWidth(), h / (float) src.getHeight());
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate((w - src.getWidth() * scale) / 2f, (h - src.getHeight() * scale) / 2f);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(src, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }
}
