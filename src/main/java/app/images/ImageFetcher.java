/*
 * Loads images into ImageViews. loadImage checks the memory cache and cancels any load the view
 * already has; otherwise it sets a LoadingDrawable tied to a new LoadTask run on the two-thread
 * LOAD_IMAGE pool. LoadTask waits while loading is paused, tries the disk cache, then downloads,
 * stores the bytes, decodes a downsampled bitmap and stores it in memory. On the main thread it
 * sets the bitmap only if the view still points to that task. With cache null, nothing is cached.
 */
package app.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The app's image loader: loadImage shows a picture from the memory cache at once, or loads it
 * in the background from the disk cache or the network (GET), scaled down to about imageSize
 * pixels wide, and caches it.
 */
public final class ImageFetcher extends ImageLoader {
    public final int imageSize;
    public BitmapCache cache;
    public boolean loading = true;

    public ImageFetcher(Context context, int imageSize) {
        this.imageSize = imageSize;
    }

    public final void loadImage(String url, ImageView view) {
        // A null URL or view leaves the view unchanged.
        if (url == null || view == null) return;
        Bitmap bitmap = cache != null ? cache.getBitmap(url) : null;
        HttpTask previous = getTask(view);
        // Cancelling first keeps a reused view from later receiving an older image.
        if (previous != null) previous.cancel();
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            return;
        }
        LoadTask task = new LoadTask(url, view);
        // The placeholder clears the old image and also links the view to this task for getTask.
        view.setImageDrawable(new LoadingDrawable(task));
        // running is shared with cancelAll, so both lock it.
        synchronized (running) {
            running.add(task);
        }
        task.executeOnExecutor(HttpTask.LOAD_IMAGE);
    }

    /** Stops the loads still queued or running. */
    public final void release() {
        cancelAll();
    }

    final class LoadTask extends HttpTask<Object, Void, Bitmap> {
        final String url;
        final ImageView view;

        LoadTask(String url, ImageView view) {
            this.url = url;
            this.view = view;
        }

        @Override
        public Bitmap doInBackground(Object... params) {
            // An interrupt while paused, or an earlier cancel, ends the load with no bitmap.
            if (!waitIfPaused() || isCancelled()) return null;
            // The field is read once into c, so one load uses the same cache throughout.
            BitmapCache c = cache;
            byte[] bytes = c != null ? c.getBytes(url) : null;
            if (bytes == null) {
                bytes = download(url);
                if (bytes != null && c != null) c.putBytes(url, bytes);
            }
            if (bytes == null) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first decode only reads the image size into outWidth.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles the sample size while the result stays at least imageSize wide; e.g. width
            // 1000 and imageSize 200: 500 and 250 pass, 125 does not, so inSampleSize ends at 4.
            // An imageSize of 0 keeps full size.
            while (imageSize > 0 && options.outWidth / (options.inSampleSize * 2) >= imageSize)
                options.inSampleSize *= 2;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (bitmap != null && c != null) c.putBitmap(url, bitmap);
            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            synchronized (running) {
                running.remove(this);
            }
            // A view reused for another image now holds another task's placeholder, so this bitmap
            // is not shown there, though it stays cached.
            if (bitmap != null && getTask(view) == this) view.setImageBitmap(bitmap);
        }
    }

    static byte[] download(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Only 200 counts; e.g. 204 or 304 returns null.
            if (connection.getResponseCode() != 200) return null;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toByteArray();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
