package com.almefen.to.text.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File copy, delete, rename and share. */
public final class FileUtils {

    public static boolean copyFile(String src, String dst) {
        try {
            return copy(new FileInputStream(src), dst);
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes the stream to dst and closes it. */
    static boolean copy(InputStream in, String dst) {
        try (InputStream is = in; OutputStream os = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /** Returns the renamed file, or null when the rename failed; an existing file of the new name is kept. */
    public static File renameFile(String oldPath, String newPath) {
        File target = new File(newPath);
        return !target.exists() && new File(oldPath).renameTo(target) ? target : null;
    }

    public static void shareFile(Context context, String path) {
        Uri uri = FileProvider.getUriForFile(context, "com.almefen.to.text.fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("audio/*")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "分享"));
    }

    /** A file path for the picked media (getPath() is a content URI on Android 10+). */
    public static String getRealPath(LocalMedia media) {
        return TextUtils.isEmpty(media.getRealPath()) ? media.getPath() : media.getRealPath();
    }
}
