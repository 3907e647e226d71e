/*
 * Initializes the Baidu map SDK with the application context when the process starts.
 */
package net.pelvonia.crossplatform.app;

import android.app.Application;

import com.baidu.mapapi.SDKInitializer;

public class AppApplication extends Application {

    @Override
    public void onCreate() {

        super.onCreate();

        SDKInitializer.initialize(this);
    }
}
