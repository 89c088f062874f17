package com.almefen.to.text.util;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

/** Names and registers the app's new audio files. */
public final class AudioFileHelper {
    private static final AtomicLong last = new AtomicLong();

    /** Current time in ms, moved on by one when a stamp was already given for it. */
    public static String getTimestamp() {
        return String.valueOf(last.updateAndGet(prev -> Math.max(prev + 1, System.currentTimeMillis())));
    }

    /** Adds a new audio file to the media store, so the lists find it. */
    public static void notifyMediaScanner(Context context, String path) {
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Audio.Media.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1).toLowerCase()));
        values.put(MediaStore.Audio.Media.SIZE, file.length());
        values.put(MediaStore.Audio.Media.DURATION, durationMs(path));
        values.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** The file's play length, 0 when it cannot be read. */
    private static long durationMs(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (Exception e) {
            return 0;
        }
    }
}
