/*
 * Downloads an image on a background thread, saves it as a PNG file in a folder, and then shows it
 * in an ImageView on the UI thread. doInBackground fetches and decodes the stream, writes the
 * bitmap only when decoding succeeded, and passes it to onPostExecute. onPostExecute sets it only
 * if the view still exists.
 */
package com.calbeno.es.common;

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
public class CoverLoader extends AsyncTask<String, Void, Bitmap> {
    /**
     * The reference is weak so that a pending download does not keep a closed screen's view in
     * memory, which is why onPostExecute checks it for null.
     */
    private final WeakReference<ImageView> imageViewRef;

    public CoverLoader(ImageView imageView) {
        imageViewRef = new WeakReference<>(imageView);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            Bitmap bitmap;
            try (InputStream in = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            // decodeStream gives null for data it cannot decode as an image; in that case nothing
            // is written and null reaches onPostExecute.
            if (bitmap != null) {
                File dir = new File(params[2]);
                dir.mkdirs();
                try (FileOutputStream out = new FileOutputStream(new File(dir, params[1]))) {
                    // PNG at quality 100 is lossless. A failed write is only logged, and the
                    // decoded bitmap is still returned and shown.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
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
