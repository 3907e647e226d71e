/*
 * Tests sign-in through the web bridge and the AppEndListener service. Signing in registers the
 * user on the test server under its id, and a second sign-in replaces the first. A stored user
 * that is null or not JSON signs no one in and adds no receiveCall listener. Each time-tick
 * broadcast makes the live service start itself again, load the TURN servers and register a
 * dropped user anew. Once the service is destroyed, a tick starts nothing.
 */
package net.pelvonia.crossplatform.app;

import static net.pelvonia.crossplatform.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.pelvonia.crossplatform.app.domain.CurrentUser;
import net.pelvonia.crossplatform.app.domain.IceServerParam;
import net.pelvonia.crossplatform.app.services.AppEndListener;
import net.pelvonia.crossplatform.app.utilities.ToolHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The same method runs before and after each test.
     */
    @Before
    @After
    public void clean() throws Exception {
        reset();
    }

    private static ShadowApplication apps() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private static boolean listening() {
        return ToolHelper.getSocketClient(app()).hasListeners("receiveCall");
    }

    /**
     * Clears the record of started services first, so getNextStartedService afterwards sees only
     * what this tick started.
     */
    private static void tick() {
        apps().clearStartedServices();
        app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
    }

    @Test
    public void signInFilesUserAndReloadsIt() throws Exception {
        launch();
        signIn("s1", "Ann");
        assertEquals("Ann", server().users().get("s1"));
        assertTrue(listening());

        signIn("s2", "Bob");
        assertEquals("Bob", server().users().get("s2"));
        assertEquals("Bob", CurrentUser.getUserRealName());
        // The server keeps only the latest signed-in user on this client.
        assertFalse(server().users().containsKey("s1"));
    }

    @Test
    public void signInNeedsStoredJsonUser() throws Exception {
        launch();
        // Covers both an absent stored user (null) and one that fails to parse.
        for (String param : new String[] {null, "not json"}) {
            storeUser(param);
            web(ToolHelper.START_SOCKET_GET_ICESERVER_ACTION, "{}");
            assertNull(CurrentUser.getUserId());
            assertNull(CurrentUser.getUserRealName());
            assertFalse(listening());
        }
    }

    @Test
    public void timeTickKeepsAppAlive() throws Exception {
        server();
        ServiceController<AppEndListener> service = Robolectric.buildService(AppEndListener.class).create();
        tick();
        assertEquals(AppEndListener.class.getName(),
                apps().getNextStartedService().getComponent().getClassName());
        waitFor(() -> IceServerParam.KmebTurnServers().size() == 1);
        // The one TURN entry points at the loopback address on port 3478.
        assertEquals("turn:127.0.0.1:3478", IceServerParam.KmebTurnServers().get(0).getUrl());

        launch();
        signIn("t1", "Tom");
        // Dropping the socket takes t1 off the server; the next tick must bring Tom back.
        ToolHelper.getSocketClient(app()).disconnect();
        waitFor(() -> !server().users().containsKey("t1"));
        tick();
        waitFor(() -> "Tom".equals(server().users().get("t1")));

        service.destroy();
        tick();
        // A destroyed service no longer responds to ticks.
        assertNull(apps().getNextStartedService());
    }
}
