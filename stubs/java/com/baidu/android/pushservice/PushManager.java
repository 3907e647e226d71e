// Stand-in for the Baidu push SDK (not served by any registry): keeps what the push service was started with.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
    private static Context context;
    private static int loginType;
    private static String apiKey;

    public static void startWork(Context ctx, int type, String key) {
        context = ctx;
        loginType = type;
        apiKey = key;
    }

    public static Context getContext() {
        return context;
    }

    public static int getLoginType() {
        return loginType;
    }

    public static String getApiKey() {
        return apiKey;
    }
}
