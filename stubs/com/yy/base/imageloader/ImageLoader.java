// Stand-in: network image loader; plain, drivable, not the real SDK.
package com.yy.base.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.DecodeFormat;
import com.yy.base.imageloader.transform.ImageTransform;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Drawable resources are set for real. URLs are not fetched: the URL asked for a view is kept
 * (getRequestedUrl), and a bitmap request reports failure at once; a test can play the fetched
 * image arriving with {@link Request#deliver(Bitmap)} on {@link #lastBitmapRequest}.
 */
public final class ImageLoader {
    private static final Map<ImageView, String> URLS = new WeakHashMap<>();
    /** The last request started with withBitmap(...).load(). */
    public static volatile Request lastBitmapRequest;

    private ImageLoader() {
    }

    public interface BitmapLoadListener {
        void onLoadFailed(@Nullable Exception e);

        void onResourceReady(@NonNull Bitmap bitmap);
    }

    public static void loadImage(ImageView view, String url) {
        synchronized (URLS) {
            URLS.put(view, url);
        }
    }

    public static void loadImage(ImageView view, int resId) {
        synchronized (URLS) {
            URLS.remove(view);
        }
        view.setImageResource(resId);
    }

    /** The URL last asked for this view (null after a resource was set or none asked). */
    public static String getRequestedUrl(ImageView view) {
        synchronized (URLS) {
            return URLS.get(view);
        }
    }

    public static Request withBitmap(Context context, String url, BitmapLoadListener listener) {
        return new Request(context, url, listener);
    }

    public static final class Request {
        public final Context context;
        public final String url;
        public final BitmapLoadListener listener;
        public int width;
        public int height;
        public DecodeFormat decodeFormat;
        public ImageTransform[] transforms = new ImageTransform[0];

        Request(Context context, String url, BitmapLoadListener listener) {
            this.context = context;
            this.url = url;
            this.listener = listener;
        }

        public Request setSize(int w, int h) {
            width = w;
            height = h;
            return this;
        }

        public Request setDecodeFormat(DecodeFormat format) {
            decodeFormat = format;
            return this;
        }

        public Request setTransform(ImageTransform... t) {
            transforms = t;
            return this;
        }

        public void load() {
            lastBitmapRequest = this;
            if (listener != null) {
                listener.onLoadFailed(new IOException("network image loading is not available: " + url));
            }
        }

        /** Remote side: the image arrives; it goes through the transforms, then to the listener. */
        public void deliver(Bitmap bitmap) {
            Bitmap b = bitmap;
            for (ImageTransform t : transforms) {
                b = t.transform(b, width, height);
            }
            if (listener != null) {
                listener.onResourceReady(b);
            }
        }
    }
}
