// Stand-in for the Baidu map SDK (not served by any registry): SDKInitializer keeps the context it was given.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context context;

    /**
     * Only keeps the context: Baidu's initialize also checks the app key.
     */
    public static void initialize(Context ctx) {
        Context app = ctx == null ? null : ctx.getApplicationContext();
        context = app != null ? app : ctx;
    }

    public static Context getContext() {
        return context;
    }
}
