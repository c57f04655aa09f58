// Replacement: bitmap transformation contract of the image loader, small working version written for this module.
package com.yy.base.imageloader.transform;

import android.graphics.Bitmap;

/** Turns a loaded bitmap into the one shown; outWidth/outHeight are the requested size (0 = source size). */
public interface ImageTransform {
    Bitmap transform(Bitmap src, int outWidth, int outHeight);
}
