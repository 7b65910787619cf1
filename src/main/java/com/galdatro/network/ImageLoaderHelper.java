/*
 * Fetches images by URI through the process-wide universal image loader, either into an ImageView
 * or only to a listener, while switching an optional progress view and retry view and passing the
 * result on to a caller's IListener. The constructor builds the display options and hands a
 * configuration to the shared loader, so it runs before any load call. Every load overload
 * forwards to the eight-argument load, filling in null for missing views and listener, 0 by 0 for
 * a missing size and CENTER_INSIDE for a missing scale type. The last three methods evict a URI
 * from the loader's memory and disk caches or check whether it is in them.
 */
package com.galdatro.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.galdatro.utils.LogHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

public class ImageLoaderHelper {

    /**
     * Callback for callers of load; it hears only about failure and completion, never about start
     * or cancellation.
     */
    public interface IListener {
        void onLoadingFailed(String imageUri, View view, FailReason failReason);

        void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);
    }

    /**
     * One loader for the whole process, so every helper instance drives the same object and its
     * caches.
     */
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Passed again on each request in load, so every request uses the cache flags given to the
     * constructor.
     */
    private final DisplayImageOptions defaultOptions;

    public ImageLoaderHelper(Context context, boolean cacheInMemory, boolean cacheOnDisk) {
        // RGB_565 stores two bytes per pixel with no alpha instead of four, halving bitmap memory;
        // considerExifParams lets the loader apply the EXIF orientation.
        defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(cacheInMemory)
                .considerExifParams(true)
                .cacheOnDisk(cacheOnDisk)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(defaultOptions)
                .threadPoolSize(3)
                .build();
        imageLoader.init(config);
    }

    public ImageLoader load(ImageView imageView, String inputUrl, ImageView.ScaleType scaleType) {
        return load(imageView, null, null, inputUrl, 0, 0, scaleType, null);
    }

    /**
     * A non-zero width and height make the full load use loadImage at that size instead of
     * displayImage.
     */
    public ImageLoader load(ImageView imageView, String inputUrl, int width, int height, ImageView.ScaleType scaleType) {
        return load(imageView, null, null, inputUrl, width, height, scaleType, null);
    }

    /**
     * With 0 by 0 the full load uses displayImage, so the library decodes and sets the bitmap on
     * the view itself.
     */
    public ImageLoader load(ImageView imageView, String inputUrl) {
        return load(imageView, null, null, inputUrl, 0, 0, ImageView.ScaleType.CENTER_INSIDE, null);
    }

    public ImageLoader load(ImageView imageView, String inputUrl, IListener iListener) {
        return load(imageView, null, null, inputUrl, 0, 0, ImageView.ScaleType.CENTER_INSIDE, iListener);
    }

    public ImageLoader load(ImageView imageView, View preLoader, String inputUrl) {
        return load(imageView, preLoader, null, inputUrl, 0, 0, ImageView.ScaleType.CENTER_INSIDE, null);
    }

    public ImageLoader load(ImageView imageView, View preLoader, String inputUrl, ImageView.ScaleType scaleType) {
        return load(imageView, preLoader, null, inputUrl, 0, 0, scaleType, null);
    }

    public ImageLoader load(ImageView imageView, View preLoader, View retryView, String inputUrl, ImageView.ScaleType scaleType) {
        return load(imageView, preLoader, retryView, inputUrl, 0, 0, scaleType, null);
    }

    public ImageLoader load(ImageView imageView, View preLoader, View retryView, String inputUrl, ImageView.ScaleType scaleType, IListener iListener) {
        return load(imageView, preLoader, retryView, inputUrl, 0, 0, scaleType, iListener);
    }

    public ImageLoader load(ImageView imageView, View preLoader, String inputUrl, IListener iListener) {
        return load(imageView, preLoader, null, inputUrl, 0, 0, ImageView.ScaleType.CENTER_INSIDE, iListener);
    }

    /**
     * The single real entry point; it returns the shared loader so callers can use it directly,
     * for example to cancel or query.
     */
    public ImageLoader load(final ImageView imageView, final View preLoader, final View retryView, final String inputUrl, final int width, final int height, final ImageView.ScaleType scaleType, final IListener iListener) {
        if (retryView != null) {
            // Retry repeats this exact call with the same captured arguments; each call replaces
            // the view's previous click listener.
            retryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    load(imageView, preLoader, retryView, inputUrl, width, height, scaleType, iListener);
                }
            });
        }

        if (imageView != null) {
            // Clears the old bitmap so nothing stale shows while loading, and tags the view with
            // the URL so a late result for an earlier URL can be told apart.
            imageView.setImageBitmap(null);
            imageView.setTag(inputUrl);
        }
        ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                if (retryView != null) {
                    retryView.setVisibility(View.GONE);
                }
                if (preLoader != null) {
                    preLoader.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (preLoader != null) {
                    preLoader.setVisibility(View.GONE);
                }
                if (retryView != null) {
                    retryView.setVisibility(View.VISIBLE);
                }
                if (iListener != null) {
                    iListener.onLoadingFailed(imageUri, view, failReason);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (imageView != null) {
                    if (width != 0 && height != 0) {
                        //در حین لود شدن و هنگامی که عکس مورد درخواخت لود شده است
                        // جابجا شده است Tag
                        if (imageView.getTag().toString().compareTo(inputUrl) == 0) {
                            imageView.setImageBitmap(loadedImage);
                        }
                    }
                    // Runs in both size paths, so the scale type is applied only after a result
                    // arrives.
                    imageView.setScaleType(scaleType);
                }
                if (preLoader != null) {
                    preLoader.setVisibility(View.GONE);
                }
                if (retryView != null) {
                    retryView.setVisibility(View.GONE);
                }
                if (iListener != null) {
                    iListener.onLoadingComplete(imageUri, view, loadedImage);
                }

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if (preLoader != null) {
                    preLoader.setVisibility(View.GONE);
                }
                if (retryView != null) {
                    retryView.setVisibility(View.VISIBLE);
                }
            }
        };
        // With no view the bitmap can only go out through the listener, so loadImage is used even
        // at 0 by 0; with a view and a real size, onLoadingComplete sets the bitmap under the tag
        // check.
        if (width != 0 && height != 0 || imageView == null) {
            imageLoader.loadImage(inputUrl, new ImageSize(width, height), defaultOptions, imageLoadingListener);
        } else {
            imageLoader.displayImage(inputUrl, imageView, defaultOptions, imageLoadingListener);
        }
        return imageLoader;
    }


    /**
     * Evicts the URI from both caches; any exception is logged and swallowed, so callers get no
     * failure signal.
     */
    public void remove(String inputUrl) {
        try {
            MemoryCacheUtils.removeFromCache(inputUrl, imageLoader.getMemoryCache());
            DiskCacheUtils.removeFromCache(inputUrl, imageLoader.getDiskCache());
        } catch (Exception e) {
            LogHelper.e("removeImage_e=" + e.toString());
        }
    }

    public boolean isMemoryCache(String inputUrl) {
        // The memory cache may hold the same URI at several sizes; any one entry counts as cached.
        return !MemoryCacheUtils.findCachedBitmapsForImageUri(inputUrl, imageLoader.getMemoryCache()).isEmpty();
    }

    public boolean isDiskCache(String inputUrl) {
        // True when the disk cache has a file for this URI.
        return DiskCacheUtils.findInCache(inputUrl, imageLoader.getDiskCache()) != null;
    }


}
