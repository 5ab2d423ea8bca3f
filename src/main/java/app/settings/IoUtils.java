/*
 * Static helpers that close resources while ignoring IOException, set file permissions by a
 * reflective call to android.os.FileUtils, and create directories.
 */
package app.settings;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class IoUtils {

	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) return;
		
		try {
			closeable.close();
		} catch (IOException e) {
		}
	}

	public static void setPermissions(String fileName, int mode) {
		ReflectUtil.invokeStaticByName("android.os.FileUtils", "setPermissions",
				new Object[]{fileName, mode, -1, -1});
	}

	public static void closeZipQuietly(ZipFile zip) {
		if (zip == null) return;
		
		try {
			zip.close();
		} catch (IOException e) {
		}		
	}

	public static boolean makeDirs(String path) {
		File dir = new File(path);
		// mkdirs also returns false when the directory already exists, so false alone does not
		// mean failure.
		return dir.mkdirs();
	}
}
