/*
 * Checks the app's start-up under Robolectric. One launch must initialise the map SDK with the
 * application, load the Cordova start page, ask to start AppEndListener, set the push key, request
 * five permissions and fetch one ICE server from the local SignalServer. A second test feeds
 * MainActivity permission answers directly and checks the toast. Shared state is reset around each
 * test, so runs never see each other's socket, user or ICE list.
 */
package net.pelvonia.crossplatform.app;

import static net.pelvonia.crossplatform.app.AppTestSupport.*;
import static net.pelvonia.crossplatform.app.AppTestSupport.field;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.baidu.android.pushservice.PushManager;
import com.baidu.mapapi.SDKInitializer;

import java.util.Arrays;

import net.pelvonia.crossplatform.app.domain.IceServerParam;
import net.pelvonia.crossplatform.app.gcar.MainActivity;
import net.pelvonia.crossplatform.app.services.AppEndListener;

import org.apache.cordova.CordovaWebView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        // reset also closes the shared socket and waits for the server to drop its filing, so each
        // test starts with no filed users.
        reset();
    }

    @After
    public void tearDown() throws Exception {
        reset();
    }

    @Test
    public void launchStartsEveryPartOfTheApp() throws Exception {
        MainActivity main = launch();

        assertSame(app(), SDKInitializer.getContext());
        CordovaWebView appView = (CordovaWebView) field(org.apache.cordova.CordovaActivity.class, "appView").get(main);
        android.webkit.WebView webView = (android.webkit.WebView) appView.getView();
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(AppEndListener.class.getName(), service.getComponent().getClassName());
        assertEquals("gcar-push-api-key", PushManager.getApiKey());
        assertEquals(1001, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(5, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);

        // ICE servers arrive through the socket's answer after launch returns, so the test waits
        // for exactly one entry, the one in AppTestSupport.ICE.
        waitFor(() -> IceServerParam.KmebTurnServers().size() == 1);
        assertEquals("turn:127.0.0.1:3478", IceServerParam.KmebTurnServers().get(0).getUrl());
        assertEquals("secret", IceServerParam.KmebTurnServers().get(0).getCredential());
    }

    @Test
    public void permissionAnswerWarnsOnlyOnDenial() throws Exception {
        MainActivity main = launch();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // A new int array is all zeros and PERMISSION_GRANTED is 0, so this answer grants every
        // permission and must show no toast.
        int[] granted = new int[asked.length];
        main.onRequestPermissionsResult(1001, asked, granted);
        assertNull(ShadowToast.getLatestToast());

        int[] oneDenied = granted.clone();
        // Denying any single entry, here the third, must be enough to raise the warning toast.
        oneDenied[2] = PackageManager.PERMISSION_DENIED;
        main.onRequestPermissionsResult(1001, asked, oneDenied);
        assertEquals("对应的权限被阻止，系统可以无法正常工作，请打开权限后重试~", ShadowToast.getTextOfLatestToast());
    }
}
