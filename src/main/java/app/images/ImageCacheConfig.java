/*
 * Default cache limits, 5 MB of bitmaps and 10 MB of files, kept in an "images" folder of the
 * app's cache directory. The sizes are public fields: BitmapCache reads memoryCacheSize once when
 * it is built and diskCacheSize on every put.
 */
package app.images;

import android.content.Context;

import java.io.File;

/** Sizes and place of the image cache: memoryCacheSize in KB, diskCacheSize in bytes. */
public final class ImageCacheConfig {
    public int memoryCacheSize = 5 * 1024;
    public int diskCacheSize = 10 * 1024 * 1024;
    public final File diskCacheDir;

    public ImageCacheConfig(Context context) {
        diskCacheDir = new File(context.getCacheDir(), "images");
    }
}
