/*
 * Stand-in for the maker's native loader, which can't be had. It reads plain images and text
 * from the library's assets (a path that starts with "assets/", or one relative to the assets
 * folder) or from a file path. It decrypts nothing: what isn't a plain image or text gives null.
 */
package com.renvozo.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

public class NativeLibrary {

    public static Bitmap loadCryptImage(String path) {
        byte[] data = read(path);
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static String loadCryptString(String path) {
        byte[] data = read(path);
        if (data == null) {
            return null;
        }
        try {
            String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
            return text.indexOf('\0') < 0 ? text : null;
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    /**
     * The image at width x height. scaleType is the native loader's fitting mode; this stand-in
     * stretches the image to the size for every mode.
     */
    public static Bitmap loadMaterial(String path, int width, int height, int scaleType) {
        Bitmap image = loadCryptImage(path);
        if (image == null || (image.getWidth() == width && image.getHeight() == height)) {
            return image;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(image, width, height, true);
        image.recycle();
        return scaled;
    }

    private static byte[] read(String path) {
        if (path == null) {
            return null;
        }
        try (InputStream in = open(path)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    private static InputStream open(String path) throws IOException {
        File file = new File(path);
        if (file.isFile()) {
            return new FileInputStream(file);
        }
        String resource = path.startsWith("assets/") ? path : "assets/" + path;
        return NativeLibrary.class.getClassLoader().getResourceAsStream(resource);
    }
}
