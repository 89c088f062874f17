/*
 * One query path serves images, videos and audio: each public method passes its content URI to
 * load. load reads the store on a new background thread, sorted by DATE_ADDED descending, builds a
 * MediaModel per row, and posts the finished list to the main looper.
 */
package com.almefen.to.text.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.Formatter;

import com.almefen.to.text.entity.MediaModel;

import java.util.ArrayList;

/** Reads images, videos or audio (images: duration 0) from the media store off the main thread, newest first; results on the main thread. */
public final class MediaLoader {

    public interface MediaLoadCallback {
        void onMediaLoaded(ArrayList<MediaModel> mediaList);
    }

    public static void loadImages(Context context, MediaLoadCallback callback) {
        load(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, callback);
    }

    public static void loadVideos(Context context, MediaLoadCallback callback) {
        load(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, callback);
    }

    public static void loadAudios(Context context, MediaLoadCallback callback) {
        load(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, callback);
    }

    private static void load(Context context, Uri uri, MediaLoadCallback callback) {
        // The application context is used so the worker thread does not keep the caller alive.
        Context app = context.getApplicationContext();
        // Column order sets the cursor indices used below: 0 path, 1 name, 2 size, 3 MIME type, 4
        // duration.
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DURATION};
        new Thread(() -> {
            ArrayList<MediaModel> list = new ArrayList<>();
            try (Cursor c = app.getContentResolver().query(uri, columns, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
                // A null cursor yields an empty list, and the callback still runs.
                while (c != null && c.moveToNext()) {
                    long ms = c.getLong(4);
                    // The label comes from the ms value, e.g. 3723000 ms gives "01:02:03".
                    list.add(new MediaModel(c.getString(0), c.getString(1), TimeFormatter.formatTime((int) ms), ms,
                            Formatter.formatFileSize(app, c.getLong(2)), c.getString(3)));
                }
            }
            new Handler(Looper.getMainLooper()).post(() -> callback.onMediaLoaded(list));
        }).start();
    }
}
