package com.tallator.config;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Where photos and videos go: the built-in storage, or a removable card when sdcardItem is
 * EXTERNAL.
 */
public class PathConfig {

    public enum SdcardSelector {
        BUILT_IN, EXTERNAL
    }

    public static SdcardSelector sdcardItem = SdcardSelector.BUILT_IN;

    private Context context;

    public PathConfig(Context context) {
        this.context = context;
        sdcardItem = new SwitchConfig(context).readSdcardChoose() ? SdcardSelector.EXTERNAL : SdcardSelector.BUILT_IN;
    }

    /**
     * The root of the chosen storage; for EXTERNAL the root of the first removable card, or null
     * when none is mounted.
     */
    public String getRootPath() {
        if (sdcardItem == SdcardSelector.BUILT_IN) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null && Environment.isExternalStorageRemovable(dirs[i])
                    && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[i]))) {
                String path = dirs[i].getAbsolutePath();
                int app = path.indexOf("/Android/");
                return app > 0 ? path.substring(0, app) : path;
            }
        }
        return null;
    }

    /** Free space under the root in MB, 0 when there is no root. */
    public long getSdcardAvilibleSize() {
        String root = getRootPath();
        if (root == null) {
            return 0;
        }
        return new StatFs(root).getAvailableBytes() / (1024 * 1024);
    }

    /** Writes data to root/folder/name, making the folders. */
    public void savePhoto(String folder, String name, byte[] data) {
        File dir = new File(getRootPath(), folder);
        dir.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(new File(dir, name));
            out.write(data);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
