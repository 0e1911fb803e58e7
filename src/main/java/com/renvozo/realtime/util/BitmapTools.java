package com.renvozo.realtime.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class BitmapTools {

    /**
     * path is relative to the assets folder, as in "style/A13.jpg". A file that can't be read
     * gives null.
     */
    public static Bitmap loadBitmapFromAssetsPath(Context context, String path) {
        // The path is asset-relative, with no "assets/" prefix. decodeStream gives null without a
        // log for data it cannot decode.
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e("BitmapTools", "could not read asset " + path);
            return null;
        }
    }
}
