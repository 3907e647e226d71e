/*
 * Launches the app under Robolectric through AppTestSupport and prints one line for each start-up
 * effect rather than asserting it. The effects are the map SDK context, the URL the Cordova web
 * view loaded, the background service and its minute-tick receiver, the permission request, the
 * push key and the ICE server count. The ICE line comes last because that list fills only after
 * the socket's answer arrives, so the run waits for it first.
 */
package net.pelvonia.crossplatform.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.webkit.WebView;

import com.baidu.android.pushservice.PushManager;
import com.baidu.mapapi.SDKInitializer;

import java.util.Arrays;

import net.pelvonia.crossplatform.app.broadcast.receiver.TimeTickerReceiver;
import net.pelvonia.crossplatform.app.domain.IceServerParam;
import net.pelvonia.crossplatform.app.gcar.MainActivity;
import net.pelvonia.crossplatform.app.services.AppEndListener;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/**
 * Starts the app in its host, Robolectric, as the launcher does (application first, then
 * MainActivity), with the signalling-server stand-in running, and prints what the app did.
 * Run it with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity main = AppTestSupport.launch();
        System.out.println("map SDK initialised:   " + (SDKInitializer.getContext() != null));
        // appView is read reflectively from CordovaActivity through AppTestSupport.field; its
        // getView() is the WebView whose shadow remembers the last URL loaded.
        CordovaWebView appView = (CordovaWebView) AppTestSupport.field(CordovaActivity.class, "appView").get(main);
        System.out.println("web view loaded:       " + shadowOf((WebView) appView.getView()).getLastLoadedUrl());

        // Under Robolectric, startService only records the intent, so the service is built and run
        // here; that is what calls AppEndListener.onCreate, which registers the receiver the loop
        // below looks for.
        Intent service = shadowOf(main).getNextStartedService();
        Robolectric.buildService(AppEndListener.class, service).create().startCommand(0, 1);
        boolean ticking = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(main.getApplication()).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            // ticking becomes true if any registered receiver is a TimeTickerReceiver whose filter
            // carries ACTION_TIME_TICK.
            ticking |= receiver instanceof TimeTickerReceiver && wrapper.intentFilter.hasAction(Intent.ACTION_TIME_TICK);
        }
        System.out.println("AppEndListener runs:   " + (service != null) + " (minute ticker registered: " + ticking + ")");
        System.out.println("permissions asked:     " + Arrays.toString(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                + " (code " + shadowOf(main).getLastRequestedPermission().requestCode + ")");
        System.out.println("push started with key: " + PushManager.getApiKey());
        // The ICE list fills from the socket's answer asynchronously, so waitFor polls it for up
        // to ten seconds and fails with "timed out" otherwise.
        AppTestSupport.waitFor(() -> !IceServerParam.KmebTurnServers().isEmpty());
        System.out.println("ICE servers fetched:   " + IceServerParam.KmebTurnServers().size()
                + " from " + AppTestSupport.serverUrl());
    }
}
