/*
 * Fetches an image over HTTP into a file in a given folder on a background thread, then decodes
 * that saved file and sets it on the view on the UI thread. A failure at any step ends in a null
 * bitmap, which leaves the view as it was.
 */
package com.calbeno.vi.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a cover into the cover cache (params: url, file name, folder) and shows it. The view
 * is held weakly, so a recycled or closed row does not keep its screen alive.
 */
public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
    private WeakReference<ImageView> imageRef;

    public ImageLoadTask(ImageView imageView) {
        imageRef = new WeakReference<>(imageView);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            File dir = new File(params[2]);
            // Creates the folder on first use so the FileOutputStream below can open the file.
            if (!dir.exists()) dir.mkdirs();
            File file = new File(dir, params[1]);
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            } catch (Throwable e) {
                // Removes a partly written file before rethrowing, so an interrupted download does
                // not leave a truncated image behind.
                file.delete();
                throw e;
            } finally {
                // Runs after both success and failure, so the connection is released either way.
                connection.disconnect();
            }
            // Decodes from the file on disk rather than the stream. The bitmap shown is the one
            // that was just cached.
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = imageRef.get();
        // The view may have been collected while the download ran, and a failed download gives
        // null. In either case nothing is set.
        if (bitmap != null && imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
