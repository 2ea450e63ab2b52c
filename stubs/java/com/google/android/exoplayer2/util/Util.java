/* Stand-in for ExoPlayer 2.8 (not served; 2.7/2.8 API the app calls): Util: SDK level, user agent, content type and the storage permission request. */
package com.google.android.exoplayer2.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import com.google.android.exoplayer2.C;

/**
 * The storage permission request returns false from SDK 33 on and passes over files under the
 * app's data and cache parent, where ExoPlayer asks from SDK 23 on for the first local file URI.
 */
public final class Util {
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private Util() {}

    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/2.8.4";
    }

    public static int inferContentType(String fileName) {
        if (fileName == null) return C.TYPE_OTHER;
        String name = fileName.toLowerCase();
        if (name.endsWith(".mpd")) return C.TYPE_DASH;
        if (name.endsWith(".m3u8")) return C.TYPE_HLS;
        if (name.matches(".*\\.ism(l)?(/manifest(\\(.+\\))?)?")) return C.TYPE_SS;
        return C.TYPE_OTHER;
    }

    /** Asks for READ_EXTERNAL_STORAGE when a file URI needs it; true while the request is pending. */
    public static boolean maybeRequestReadExternalStoragePermission(Activity activity, Uri... uris) {
        if (SDK_INT < 23 || SDK_INT >= 33) return false;
        for (Uri uri : uris) {
            String path = uri.getPath();
            boolean local = uri.getScheme() == null || "file".equals(uri.getScheme());
            if (local && path != null && !path.startsWith(activity.getFilesDir().getParent())
                    && !path.startsWith(activity.getCacheDir().getParent())
                    && activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                return true;
            }
        }
        return false;
    }
}
