/*
 * Static logging wrappers that forward to android.util.Log only when isAllowDebug is true. With it
 * false, every call, including printMemory's lines, writes nothing, though printMemory still
 * queries ActivityManager.
 */
package com.renvozo.realtime.util;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.util.Log;

public class MeituDebug {

    /**
     * The single switch for all output from this class; it cannot change at run time.
     */
    private final static boolean isAllowDebug = false;

    public final static String TAG = "lier";

    public static void i(String tag, String msg) {
        if (isAllowDebug)
            Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (isAllowDebug)
            Log.e(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (isAllowDebug)
            Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        if (isAllowDebug)
            Log.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (isAllowDebug) {
            Log.w(tag, msg);
        }
    }

    public static void printMemory(Context context) {

        // context must not be null, or getSystemService cannot be called.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        MemoryInfo outInfo = new MemoryInfo();
        am.getMemoryInfo(outInfo);
        // Shifting right by 20 divides by 1 MiB, so the printed "M" values are megabytes. For
        // example, 1 GiB of free memory prints as 1024.
        d(TAG, "系统剩余内存:" + (outInfo.availMem >> 20) + "M");
        d(TAG, "系统是否处于低内存运行：" + outInfo.lowMemory);
        d(TAG, "当系统剩余内存低于" + (outInfo.threshold >> 20) + "时就看成低内存运行");

    }

}
