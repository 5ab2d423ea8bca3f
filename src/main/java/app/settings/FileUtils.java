package app.settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

/** File helpers for the download and cache folders. */
public class FileUtils {

    private static final String[] UNITS = new String[]{"B", "KB", "MB", "GB", "TB"};

    /** Deletes a file, or a folder with everything in it. */
    public static void delete(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        file.delete();
    }

    /** Size in bytes of a file, or of everything in a folder. */
    public static long getSize(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }

    /**
     * Copies the folder src into dst: dst gets src's files and subfolders (dst is created when
     * missing). A failure throws and leaves src as it is.
     */
    public static void copyDirectory(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            if (!dst.exists() && !dst.mkdirs()) {
                throw new IOException("Cannot create " + dst.getAbsolutePath());
            }
            String[] children = src.list();
            if (children != null) {
                for (String child : children) {
                    copyDirectory(new File(src, child), new File(dst, child));
                }
            }
        } else {
            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dst);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }
    }

    /** Human-readable size, e.g. 0 B, 512 B, 1.5 KB, 12.3 MB. */
    public static String formatSize(long size) {
        if (size <= 0) return "0 B";
        int group = (int) (Math.log10(size) / Math.log10(1024));
        if (group >= UNITS.length) group = UNITS.length - 1;
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + UNITS[group];
    }
}
