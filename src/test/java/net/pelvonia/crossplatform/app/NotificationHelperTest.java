/*
 * Tests that NotificationHelper.showMsgNotify posts a message notification with the given title,
 * content text and a large icon. With the "defaultHead" head it posts on a channel named after the
 * package and sets no style. With an image URL and layout 1 it posts in BigTextStyle after
 * fetching the head from a local HTTP server. ConfigHelper's sound and vibrate settings are
 * checked through the same preferences the app reads.
 */
package net.pelvonia.crossplatform.app;

import static net.pelvonia.crossplatform.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.pelvonia.crossplatform.app.utilities.ConfigHelper;
import net.pelvonia.crossplatform.app.utilities.NotificationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @After
    public void tearDown() throws Exception {
        reset();
    }

    /**
     * Posts with title "T"+id and content "C"+id, so id 2 gives "T2" and "C2". It then polls the
     * shadow manager until that id appears, so a helper that posts after the call returns is still
     * caught.
     */
    private static Notification show(int id, String head, int layout) throws Exception {
        NotificationHelper.showMsgNotify(app(), id, "T" + id, head, "C" + id, layout, "", new Intent());
        ShadowNotificationManager nm = shadowOf(app().getSystemService(NotificationManager.class));
        waitFor(() -> nm.getNotification(id) != null);
        Notification n = nm.getNotification(id);
        assertEquals("T" + id, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("C" + id, n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.getLargeIcon());
        return n;
    }

    @Test
    public void defaultHeadPostsOnPackageChannel() throws Exception {
        Notification n = show(1, "defaultHead", 0);
        assertEquals(app().getPackageName(), n.getChannelId());
        // No EXTRA_TEMPLATE means no style was applied to the default-head notification.
        assertNull(n.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void imageUrlPostsInLongTextLayout() throws Exception {
        // Serves the app's own drawable, so the downloaded head is a real decodable PNG; the path
        // is relative to the module directory the tests run in.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/defaulthead.png"));
        // Port 0 lets the system pick a free port, which is read back through getAddress() to
        // build the URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            x.sendResponseHeaders(200, png.length);
            x.getResponseBody().write(png);
            // Closing the exchange ends the response; every path gets the same image.
            x.close();
        });
        http.start();
        try {
            Notification n = show(2, "http://127.0.0.1:" + http.getAddress().getPort() + "/h.png", 1);
            assertEquals(Notification.BigTextStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
            assertEquals("C2", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
            assertEquals("T2", n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
            // BigTextStyle is set with a big text and a big title but no summary line.
            assertNull(n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
        } finally {
            // Stopped in finally, so the port is released even when an assertion fails.
            http.stop(0);
        }
    }

    // The posted notification can't show them (its channel decides on Android 8+): the rule is read here.
    @Test
    public void soundAndVibrateAreOnUntilTurnedOff() {
        // With nothing stored yet, both settings read as on.
        assertTrue(ConfigHelper.getMessageSoundNotify(app()) && ConfigHelper.getMessageVibrateNotify(app()));
        // Mode 0 is MODE_PRIVATE; commit() writes at once, so the next read already sees both
        // values as false.
        app().getSharedPreferences("govicarProjectLocalProperty", 0).edit()
                .putBoolean("MessageSoundNotify", false).putBoolean("MessageVibrateNotify", false).commit();
        assertFalse(ConfigHelper.getMessageSoundNotify(app()) || ConfigHelper.getMessageVibrateNotify(app()));
    }
}
