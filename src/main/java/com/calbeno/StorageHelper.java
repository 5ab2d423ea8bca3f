package com.calbeno;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The storage volumes the downloads can be kept on (settings storage spinner). */
public class StorageHelper {

    /** One volume: its root path, and whether the app may not write to its root. */
    public static class StorageVolume {

        public String path;
        // A removable card: apps may write only to their own folder on it, so it is refused.
        public boolean readOnly;

        public StorageVolume(String path, boolean readOnly) {
            this.path = path;
            this.readOnly = readOnly;
        }

        /** Spinner label: the root path, the same text the stored storage path is compared with. */
        public String getLabel() {
            return path;
        }
    }

    public List<StorageVolume> volumes;

    /**
     * The mounted volumes, the primary one first. The root of a volume is the part of the app's
     * files folder on it (".../Android/data/<package>/files") before "/Android/data/".
     */
    public static ArrayList<StorageVolume> getStorageVolumes(Activity activity) {
        ArrayList<StorageVolume> volumes = new ArrayList<>();
        for (File dir : activity.getExternalFilesDirs(null)) {
            // A volume that is not mounted has no folder.
            if (dir == null) continue;
            String path = dir.getAbsolutePath();
            int i = path.indexOf("/Android/data/");
            if (i > 0) path = path.substring(0, i);
            volumes.add(new StorageVolume(path, Environment.isExternalStorageRemovable(dir)));
        }
        return volumes;
    }

    /** Storage state of the process, made once by the settings screen. */
    public static StorageHelper create(Activity activity) {
        StorageHelper helper = new StorageHelper();
        helper.volumes = getStorageVolumes(activity);
        return helper;
    }
}
