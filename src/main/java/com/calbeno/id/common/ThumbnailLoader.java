/*
 * doInBackground fetches and decodes the image off the main thread and saves a PNG copy.
 * onPostExecute then shows the bitmap on the main thread. The view is held through a weak
 * reference, so a loader that outlives its screen does not keep the view alive and just skips
 * showing.
 */
package com.calbeno.id.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a cover from its URL into an ImageView and keeps it as dir/fileName, where
 * AppConfig.loadBitmap finds it next time. Params: url, fileName, dir.
 */
public class ThumbnailLoader extends AsyncTask<String, Void, Bitmap> {
    private final WeakReference<ImageView> imageViewRef;

    public ThumbnailLoader(ImageView imageView) {
        imageViewRef = new WeakReference<>(imageView);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            // Each timeout is 15 seconds, so a stalled server ends the task with null and nothing
            // is shown.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            Bitmap bitmap;
            try (InputStream in = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            // A response BitmapFactory cannot decode gives null; then nothing is written or shown.
            if (bitmap != null) {
                // Written aside and renamed, so a reader never sees a half-written cover.
                File dir = new File(params[2]);
                dir.mkdirs();
                try {
                    // createTempFile needs a prefix of at least three characters. A shorter file
                    // name throws, which the catch below turns into "not cached" while the bitmap
                    // is still returned.
                    File part = File.createTempFile(params[1], ".part", dir);
                    try (FileOutputStream out = new FileOutputStream(part)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } catch (Exception e) {
                        // A failed write removes the partial file before the outer catch reports
                        // the error.
                        part.delete();
                        throw e;
                    }
                    // When the rename fails, the temporary file is deleted so ".part" files do not
                    // pile up.
                    if (!part.renameTo(new File(dir, params[1]))) part.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return bitmap;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = imageViewRef.get();
        if (bitmap != null && imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
