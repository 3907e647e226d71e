/*
 * Runs DownloadHelper through the app's web commands against a local HTTP server that serves the
 * same 50000 random bytes in five 10000-byte chunks. A /slow path holds each chunk after the first
 * until the test releases a permit, so a download can be caught mid-stream and cancelled. The
 * tests check the written file, the notification title and the installer intent that the app
 * starts.
 */
package net.pelvonia.crossplatform.app;

import static net.pelvonia.crossplatform.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;

import net.pelvonia.crossplatform.app.gcar.MainActivity;
import net.pelvonia.crossplatform.app.utilities.ToolHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final byte[] body = new byte[50000];
    private final Semaphore gate = new Semaphore(0);
    private HttpServer http;
    private String base;

    @Before
    public void setUp() throws Exception {
        reset();
        // Seed 5 makes the body the same on every run.
        new java.util.Random(5).nextBytes(body);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            x.sendResponseHeaders(200, body.length);
            try (OutputStream o = x.getResponseBody()) {
                for (int i = 0; i < body.length; i += 10000) {
                    // A /slow response acquires four permits, at i = 10000, 20000, 30000 and
                    // 40000.
                    if (i > 0 && x.getRequestURI().toString().equals("/slow")) gate.acquire();
                    o.write(body, i, 10000);
                    o.flush();
                }
            } catch (Exception e) {
            }
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        launch();
        // Drains the activities the launch started, so started() later sees only the installer.
        while (started() != null) {
        }
    }

    @After
    public void tearDown() throws Exception {
        // Nine permits exceed the four a /slow response can take, so no handler stays blocked when
        // the server stops.
        gate.release(9);
        http.stop(0);
        reset();
    }

    private File load(String url, String name) throws Exception {
        web(ToolHelper.DOWNLOAD_NEW_APP_ACTION, new JSONObject().put("url", url)
                .put("saveFileName", name).put("fileSize", body.length).toString());
        // The pool has one thread, so an empty task submitted now finishes only after every
        // earlier download. /slow is not awaited because it blocks until the test releases it.
        if (!url.endsWith("slow")) waitFor(MainActivity.singleThreadPool.submit(() -> { })::isDone);
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    private static Intent started() {
        return shadowOf((Application) app()).getNextStartedActivity();
    }

    @Test
    public void downloadOpensInstaller() throws Exception {
        File f = load(base + "/a", "a.apk");
        assertArrayEquals(body, Files.readAllBytes(f.toPath()));
        assertEquals("新版本下载", shadowOf(app().getSystemService(NotificationManager.class))
                .getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        Intent i = started();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals(Uri.fromFile(f), i.getData());
    }

    @Test
    public void cancelOrFailureLeavesNothing() throws Exception {
        File f = load(base + "/slow", "b.apk");
        // Once the first chunk is on disk, the download is blocked reading the second, so the
        // cancel below is seen when that read returns.
        waitFor(() -> f.length() > 0);
        web(ToolHelper.CANCEL_DOWNLOAD_NEW_APP_ACTION, "{}");
        // One permit lets the second chunk through, ending that read so the loop sees the flag.
        gate.release();
        // A connection to port 1 is expected to fail; waiting for it also waits for the cancelled
        // download, which runs before it on the same thread.
        File g = load("http://127.0.0.1:1/x", "c.apk");
        assertFalse(f.exists() || g.exists());
        assertNull(started());
        gate.release(9);
        // A full download afterwards shows that the cancel flag was cleared and the pool still
        // runs.
        assertArrayEquals(body, Files.readAllBytes(load(base + "/a", "d.apk").toPath()));
        assertNotNull(started());
    }
}
