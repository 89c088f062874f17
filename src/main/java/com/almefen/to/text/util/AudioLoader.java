package com.almefen.to.text.util;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.almefen.to.text.entity.MediaModel;

import java.io.File;
import java.util.ArrayList;

/** The device's audio in the media store: list it, drop a file's entry, follow a rename. */
public final class AudioLoader {

    public interface OnAudioLoadedListener {
        void onAudioLoaded(ArrayList<MediaModel> data);
    }

    /** Calls back on the main thread with every audio file, newest first. */
    public static void loadAudios(Context context, OnAudioLoadedListener listener) {
        MediaLoader.loadAudios(context, listener::onAudioLoaded);
    }

    public static void removeFromMediaStore(Context context, String path) {
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.DATA + "=?", new String[]{path});
    }

    public static void renameInMediaStore(Context context, String oldPath, String newPath) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, newPath);
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, new File(newPath).getName());
        context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media.DATA + "=?", new String[]{oldPath});
    }
}
