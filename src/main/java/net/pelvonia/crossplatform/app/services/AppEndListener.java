/*
 * A started, unbound service that owns the TimeTickerReceiver registration: onCreate registers it
 * and onDestroy removes that same instance.
 */
package net.pelvonia.crossplatform.app.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import net.pelvonia.crossplatform.app.broadcast.receiver.TimeTickerReceiver;

/**
 * Keeps running in the background and registers TimeTickerReceiver for the minute tick, which
 * reaches only receivers registered in code.
 */
public class AppEndListener extends Service {

    private TimeTickerReceiver timeTickerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        timeTickerReceiver = new TimeTickerReceiver();
        registerReceiver(timeTickerReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, which reruns
        // onCreate and so registers the minute receiver again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(timeTickerReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means clients cannot bind; the service is only ever started.
        return null;
    }
}
