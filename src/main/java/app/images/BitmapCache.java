/*
 * Two-level image cache used by the loader. getBitmap and putBitmap work on an in-memory LruCache
 * whose entry sizes are counted in kilobytes. getBytes and putBytes keep the raw downloaded bytes
 * as files under the configured directory. The disk methods and clear are synchronized on the
 * instance, so a write and its trimming pass never interleave with a read; the memory level relies
 * on LruCache's own locking.
 */
package app.images;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Image cache in two levels: decoded bitmaps in memory (LRU, sized in KB) and the downloaded
 * bytes on disk (one file per URL, oldest files dropped beyond the disk size).
 */
public final class BitmapCache {
    public static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    private final LruCache<String, Bitmap> memory;
    private final ImageCacheConfig config;

    public BitmapCache(ImageCacheConfig config) {
        this.config = config;
        // Capacity is memoryCacheSize in KB, at least 1, since LruCache rejects a maximum size of
        // zero or less.
        memory = new LruCache<String, Bitmap>(Math.max(1, config.memoryCacheSize)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Every bitmap counts at least 1 KB; e.g. a 100x100 ARGB_8888 bitmap is 40000
                // bytes, counted as 39.
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    public Bitmap getBitmap(String url) {
        return memory.get(url);
    }

    public void putBitmap(String url, Bitmap bitmap) {
        memory.put(url, bitmap);
    }

    private File fileFor(String url) {
        // The name is the URL's hash in hex plus the URL's length; e.g. hash 255 and length 30
        // give "ff-30".
        return new File(config.diskCacheDir, Integer.toHexString(url.hashCode()) + "-" + url.length());
    }

    public synchronized byte[] getBytes(String url) {
        File file = fileFor(url);
        try {
            // A missing file and a read error both count as a miss.
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized void putBytes(String url, byte[] bytes) {
        // If the directory cannot be created, the bytes are not cached.
        if (!config.diskCacheDir.isDirectory() && !config.diskCacheDir.mkdirs()) return;
        try (FileOutputStream out = new FileOutputStream(fileFor(url))) {
            out.write(bytes);
        } catch (IOException e) {
            // A failed write skips trimming.
            return;
        }
        File[] files = config.diskCacheDir.listFiles();
        if (files == null) return;
        // Oldest modification first; the file just written sorts last, so it is deleted only if it
        // alone exceeds diskCacheSize.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File f : files) total += f.length();
        // Deletes from the oldest until the total fits; e.g. with a 10 MB limit and 12 MB stored,
        // old files go until at most 10 MB remain.
        for (int i = 0; total > config.diskCacheSize && i < files.length; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    /** Empties both levels. */
    public synchronized void clear() {
        memory.evictAll();
        File[] files = config.diskCacheDir.listFiles();
        // Each file is deleted on its own; a failed delete is ignored.
        if (files != null) for (File f : files) f.delete();
    }
}
