/*
 * Loads a native library by name at most once per process: it first tries the system library path,
 * and if that fails extracts the matching .so entry from the app's own APK into files/libso and
 * loads it from there. loadLibrary is synchronized and records each success in loadedNames, so
 * later calls for that name return true without loading again. Extraction and load failures
 * surface only as a false return.
 */
package app.settings;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LibraryLoader {

    /**
     * Names loaded by either path; only touched under loadLibrary's class lock.
     */
    private static List<String> loadedNames = new ArrayList<>();

    /**
     * Returns files/libso, creating it when absent, or null when there is no context or files
     * directory.
     */
    private static File getLibraryDir(Context context) {

        if (context == null || context.getFilesDir() == null) {
            return null;
        }

        File dir = new File(context.getFilesDir(), "libso");
        if (!dir.exists()) {
            IoUtils.makeDirs(dir.getAbsolutePath());
        }
        return dir;
    }

    /**
     * Extract the .so library of given name to a file.
     * @param libName The name of the library
     * @param soFile The file to extract to
     * @return null when success, error string when fail to extract the lib
     */
    private static String extractLibrary(Context context, String libName, File soFile) {

        ZipFile zip = null;
        InputStream in = null;
        FileOutputStream out = null;

        try {
            ApplicationInfo ai = context.getApplicationInfo();
            zip = new ZipFile(new File(ai.sourceDir), ZipFile.OPEN_READ);

            // Example: ABI "arm64-v8a" and libName "foo" give the entry "lib/arm64-v8a/libfoo.so".
            String abiName = Build.CPU_ABI;
            String entryName = "lib/" + abiName + "/"
                    + System.mapLibraryName(libName);
            ZipEntry ze = zip.getEntry(entryName);

            if (ze == null) {
                // fall back to the ABI name without the part after '-'
                int coIndex = abiName.indexOf('-');
                // With no '-' (index -1) or a leading one (index 0) the whole ABI name is kept, so
                // the retry looks up the same entry again; "armeabi-v7a" falls back to "armeabi".
                if (coIndex <= 0) {
                    coIndex = abiName.length();
                }
                entryName = "lib/" + abiName.substring(0, coIndex) + "/"
                        + System.mapLibraryName(libName);
                ze = zip.getEntry(entryName);

                if (ze == null) {
                    return "Library entry not found:" + entryName;
                }
            }

            soFile.createNewFile();
            in = zip.getInputStream(ze);
            out = new FileOutputStream(soFile);
            // Copies in 16 KiB chunks until read returns -1 at the end of the entry.
            byte[] buffer = new byte[16 * 1024];
            int bytes = 0;
            while ((bytes = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytes);
            }

            // mode 0755
            IoUtils.setPermissions(soFile.getAbsolutePath(), 493);
        } catch (Throwable e) {
            return e.getMessage();
        } finally {
            // Streams and the zip are closed on success and failure alike.
            IoUtils.closeQuietly(out);
            IoUtils.closeQuietly(in);
            IoUtils.closeZipQuietly(zip);
        }

        return null;
    }

    public static synchronized boolean loadLibrary(Context context, String libName) {

        // already loaded
        if (loadedNames.contains(libName)) {
            return true;
        }

        try {
            //first, try to load the library from the path
            System.loadLibrary(libName);
            loadedNames.add(libName);
        } catch (UnsatisfiedLinkError e) {

            // otherwise extract the library from the APK
            File libFile = getLibraryFile(context, libName);
            if (libFile == null) {
                return false;
            }

            // A file left from an earlier extraction is deleted so the copy starts from a new
            // empty file.
            if (libFile.exists()) {
                libFile.delete();
            }

            String err = extractLibrary(context, libName, libFile);
            if (err != null) {
                return false;
            }

            // load the dynamic library of the extracted file
            try {
                System.load(libFile.getAbsolutePath());
                loadedNames.add(libName);
            } catch (Throwable t) {
                return false;
            }
        } catch (Throwable t) {
            return false;
        }

        return true;
    }

    private static File getLibraryFile(Context context, String libName) {
        String libFileName = System.mapLibraryName(libName);
        File libDir = getLibraryDir(context);
        if (libDir != null) {
            return new File(libDir, libFileName);
        }
        return null;
    }
}
