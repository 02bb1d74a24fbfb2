package com.alpha.filehider;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class Util {

    /**
     * Thumbnails by file path, read by FileListAdapter.getThumbnail.
     */
    public static Map<String, Bitmap> thumbs = new HashMap<>();

    /**
     * With si, units of 1000 (kB, MB, ...), else of 1024 (KiB, MiB, ...). For example 1500 bytes
     * give "1.5 kB" with si and "1.5 KiB" without; under one unit the bytes are shown, as "999 B".
     */
    public static String fileSizeString(long size, boolean si) {
        int unit = si ? 1000 : 1024;
        if (size < unit) return size + " B";
        int exp = (int) (Math.log(size) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", size / Math.pow(unit, exp), prefix);
    }

    /**
     * The drawable for a file's type, taken from its MIME type.
     */
    public static int getIcon(String name) {
        String mimeType = HfilesDS.getMimeType(name);
        if (mimeType == null) return R.drawable.x_file;
        if (mimeType.startsWith("image")) return R.drawable.x_image;
        if (mimeType.startsWith("video")) return R.drawable.x_video;
        if (mimeType.startsWith("audio")) return R.drawable.x_audio;
        return R.drawable.x_file;
    }
}
