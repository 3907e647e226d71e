// Stand-in for the Baidu push SDK (not served by any registry): keeps what the push service was started with.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
    private static String apiKey;

    public static void startWork(Context ctx, int type, String key) {
        // Only stores the key: Baidu's startWork also starts the push service and binds this
        // device.
        apiKey = key;
    }

    public static String getApiKey() {
        return apiKey;
    }
}
