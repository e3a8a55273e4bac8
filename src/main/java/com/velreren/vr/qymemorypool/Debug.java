/*
 * Writes debug messages to logcat under one fixed tag while the DEBUG switch stays true.
 */
package com.velreren.vr.qymemorypool;

import android.util.Log;

public class Debug {
    
    private static final String TAG = "QYMemoryPoolService";

    private static final boolean DEBUG = true;

    public static void LLog(String str) {
        if(DEBUG) {
            Log.d(TAG, str);
        }
    }
    
}
