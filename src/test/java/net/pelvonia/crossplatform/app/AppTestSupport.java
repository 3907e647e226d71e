/*
 * Helpers that drive the real app inside Robolectric together with a SignalServer on the port
 * named by the app's signal_server_url setting. Tests call reset around each run, launch the
 * activity, send web-layer commands with web and collect the app's answers with webReplies. peer
 * and events let a test act as another phone on the same server. Much of the app's state is static
 * and process-wide, so reset clears it by reflection, while waitFor and next bridge the
 * asynchronous parts by running the main looper as socket and pool threads work.
 */
package net.pelvonia.crossplatform.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import net.pelvonia.crossplatform.app.domain.CurrentUser;
import net.pelvonia.crossplatform.app.domain.IceServerParam;
import net.pelvonia.crossplatform.app.gcar.MainActivity;
import net.pelvonia.crossplatform.app.gcar.R;
import net.pelvonia.crossplatform.app.utilities.ToolHelper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import signalserver.SignalServer;

/**
 * Runs the app as its host does: the signalling-server stand-in, the launcher start, the web
 * layer's broadcasts, and a second phone as a plain socket.io client.
 */
public final class AppTestSupport {

    /**
     * One entry with url, username and credential; getIceServer turns it into a single TurnServer
     * with these three values.
     */
    public static final String ICE = "[{\"url\":\"turn:127.0.0.1:3478\",\"username\":\"gcar\",\"credential\":\"secret\"}]";
    public static SignalServer server;

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static String serverUrl() {
        return app().getString(R.string.signal_server_url);
    }

    /** The stand-in server, started once per run at the address the app's setting names. */
    public static synchronized SignalServer server() {
        if (server == null) {
            // Only the port is taken from the URL; the server is kept for the rest of the run and
            // shared by every test.
            server = new SignalServer(Uri.parse(serverUrl()).getPort(), ICE);
            server.start();
        }
        return server;
    }

    /** Clears the process-wide state that one app run leaves behind for the next test. */
    public static void reset() throws Exception {
        // The socket is closed before its field is cleared so its connection does not outlive the
        // reference; off() first removes its listeners so none of them fire on close.
        Socket socket = (Socket) field(ToolHelper.class, "socketClient").get(null);
        if (socket != null) {
            socket.off();
            socket.close();
            // The server drops the closed socket's filing, so the next sign-in is filed anew.
            waitFor(() -> server().users().isEmpty());
        }
        field(ToolHelper.class, "socketClient").set(null, null);
        // The next run's socket gets a manager of its own, not the closed one's (IO caches them).
        ((Map<?, ?>) field(IO.class, "managers").get(null)).clear();
        // These are static, so a later launch would otherwise see the earlier run's activity and
        // user.
        MainActivity.instance = null;
        CurrentUser.setUserId(null);
        CurrentUser.setUserRealName(null);
        // An empty list lets the next test wait for it to fill anew.
        IceServerParam.KmebTurnServers().clear();
        // The local broadcast manager keeps the receivers and the application of earlier runs.
        field(LocalBroadcastManager.class, "mInstance").set(null, null);
    }

    /**
     * Looks only in the given class, not its superclasses, hence CordovaActivity.class for
     * appView; setAccessible lets non-public fields be read and written.
     */
    static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Starts the app as the launcher does. */
    public static MainActivity launch() {
        server();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start, post-create, resume and visible, as a
        // launcher start would.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** Sends a web-layer command: a local broadcast with the JSON in "userdata". */
    public static void web(String suffix, String json) {
        LocalBroadcastManager.getInstance(app()).sendBroadcast(
                new Intent(app().getPackageName() + suffix).putExtra("userdata", json));
        // LocalBroadcastManager queues delivery on the main looper, so idle() is what makes the
        // app's receiver run before web returns.
        idle();
    }

    /** Collects the replies the app sends back to the web layer under one action. */
    public static BlockingQueue<JSONObject> webReplies(String suffix) {
        final BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
        // Registered on the current manager instance, so reset, which drops that instance, also
        // drops these receivers; a reply that is not valid JSON fails the test as an
        // AssertionError.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    replies.add(new JSONObject(intent.getStringExtra("userdata")));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }, new android.content.IntentFilter(app().getPackageName() + suffix));
        return replies;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before the deadline, so a condition true on the last try still
        // passes. Each round runs queued main-looper work, then sleeps 20 ms so socket and pool
        // threads can progress. The final idle runs work posted by the step that made the
        // condition true.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** What the web layer stores for the signed-in user (ConfigHelper's CurrentUserParam). */
    public static void storeUser(String userParam) {
        app().getSharedPreferences("govicarProjectLocalProperty", Context.MODE_PRIVATE).edit()
                .putString("CurrentUserParam", userParam).commit();
    }

    /** Signs the app's socket in as the web layer does, and waits until the server has filed it. */
    public static void signIn(final String uid, String name) throws Exception {
        // Example: uid "u1" and name "A" store {"currentUser":{"uid":"u1","name":"A"}}. The wait
        // then needs both CurrentUser to hold "u1" and the server to have filed "u1".
        storeUser(new JSONObject().put("currentUser", new JSONObject().put("uid", uid).put("name", name)).toString());
        web(ToolHelper.START_SOCKET_GET_ICESERVER_ACTION, "{}");
        waitFor(() -> uid.equals(CurrentUser.getUserId()) && server().users().containsKey(uid));
    }

    /** The other phone: a plain socket.io client filed under id. */
    public static Socket peer(String id, String name) throws Exception {
        server();
        IO.Options options = new IO.Options();
        // forceNew gives this socket a connection of its own instead of the cached manager the
        // app's socket uses for the same URL.
        options.forceNew = true;
        final Socket socket = IO.socket(serverUrl(), options);
        socket.connect();
        socket.emit("resetId", new JSONObject().put("myId", id).put("myName", name));
        final String filed = id;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server().users().containsKey(filed);
            }
        });
        return socket;
    }

    /** Collects what the server sends one client under an event. */
    public static BlockingQueue<JSONObject> events(Socket socket, String event) {
        final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        // Only the first argument is kept and must be a JSONObject; the listener runs on the
        // socket's thread, which the blocking queue allows.
        socket.on(event, args -> received.add((JSONObject) args[0]));
        return received;
    }

    /** Takes the next item, running the main looper while waiting. */
    public static <T> T next(final BlockingQueue<T> queue) throws Exception {
        waitFor(() -> !queue.isEmpty());
        // waitFor has already seen the queue non-empty, so with a single consumer poll returns
        // that item rather than null.
        return queue.poll();
    }
}
