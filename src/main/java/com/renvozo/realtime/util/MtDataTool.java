package com.renvozo.realtime.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads MT data files: a 256x1 RGBA lookup table, 1024 bytes, stored plain.
 */
public class MtDataTool {

    private static final int TABLE_BYTES = 256 * 4;

    /**
     * Reads the table as the file stores it and closes the stream; null when it can't be read.
     */
    public static byte[] decodeMTDataFromFile(InputStream in) {
        if (in == null) {
            return null;
        }
        try (InputStream is = in) {
            // readNBytes stops at end of stream, so a short file gives a shorter array, not null.
            // 256 * 4 = 1024 bytes.
            return is.readNBytes(TABLE_BYTES);
        } catch (IOException e) {
            return null;
        }
    }
}
