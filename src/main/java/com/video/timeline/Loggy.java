/*
 * Sends debug messages to Android's log, all under one shared tag.
 */
package com.video.timeline;

import android.util.Log;

public class Loggy {
    private static final String TAG = "TimeLineView";

    public static void d(String msg){
        Log.d(TAG, msg);
    }
}
