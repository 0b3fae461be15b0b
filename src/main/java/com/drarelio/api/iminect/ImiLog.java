/*
 * Sends the SDK's messages to Android's Log at debug level.
 */
package com.drarelio.api.iminect;

import android.util.Log;

/**
 * Debug logging of the SDK.
 */
public class ImiLog
{
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
