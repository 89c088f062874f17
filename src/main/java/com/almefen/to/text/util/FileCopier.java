/*
 * Opens the asset and passes the stream to FileUtils.copy, which closes it; returns false on any
 * IOException, including a missing asset.
 */
package com.almefen.to.text.util;

import android.content.Context;

import java.io.IOException;

/** Copies a bundled asset to a file. */
public final class FileCopier {

    public static boolean copy(Context context, String assetPath, String dst) {
        try {
            return FileUtils.copy(context.getAssets().open(assetPath), dst);
        } catch (IOException e) {
            return false;
        }
    }
}
