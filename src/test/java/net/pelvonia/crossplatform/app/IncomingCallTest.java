/*
 * Tests the receiving side of a video call under Robolectric. A second socket client plays caller
 * "u2" (Bob) and sends signalling events addressed to the signed-in user "u1" (Alice). call()
 * sends one receiveCall and returns the activity intent MainActivity started for it, and ring()
 * builds the IncomingCallActivity from that intent. The tests then press accept, reject or back,
 * or have Bob send removecall. They check which acceptcall or ejectcall event Bob receives, and
 * whether the ringtone, the vibration and the screen itself stop. reset() runs both before and
 * after every test.
 */
package net.pelvonia.crossplatform.app;

import static net.pelvonia.crossplatform.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.Socket;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.pelvonia.crossplatform.app.gcar.MainActivity;
import net.pelvonia.crossplatform.app.gcar.R;
import net.pelvonia.crossplatform.app.utilities.ToolHelper;
import net.pelvonia.crossplatform.app.video.IncomingCallActivity;
import net.pelvonia.crossplatform.app.video.RtcActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    private MainActivity main;
    /**
     * Bob's socket; tearDown closes it only if setUp got as far as creating it.
     */
    private Socket bob;

    @Before
    public void setUp() throws Exception {
        reset();
        // An hour long: a looping ringtone shorter than a jump of the clock replays without end.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        main = launch();
        // Drops the activities started during launch, so call() reads back the intent that the
        // incoming call started and not an earlier one.
        shadowOf(main).clearNextStartedActivities();
        signIn("u1", "Alice");
        bob = peer("u2", "Bob");
    }

    @After
    public void tearDown() throws Exception {
        if (bob != null) bob.close();
        reset();
    }

    /**
     * Sends a video call from a phone, waits until MainActivity reports isCallReady, then returns
     * the next started activity, or null if the call started nothing.
     */
    private Intent call() throws Exception {
        bob.emit("receiveCall", new JSONObject().put("to", "u1").put("isVoiceCall", false).put("isFromComputer", false));
        waitFor(() -> main.isCallReady);
        return shadowOf(main).getNextStartedActivity();
    }

    private IncomingCallActivity ring() throws Exception {
        return Robolectric.buildActivity(IncomingCallActivity.class, call()).setup().get();
    }

    /**
     * Reads the private mMediaPlayer by reflection; a screen that never created a player makes
     * this throw rather than return false.
     */
    private boolean ringing(IncomingCallActivity a) throws Exception {
        return ((MediaPlayer) field(IncomingCallActivity.class, "mMediaPlayer").get(a)).isPlaying();
    }

    private static boolean vibrating() {
        return shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /**
     * Adds one more listener on the app's own socket, so a test can tell that an event has been
     * delivered even when the app ignores it; the counter rises once per delivery.
     */
    private static AtomicInteger count(String event) {
        AtomicInteger n = new AtomicInteger();
        ToolHelper.getSocketClient(app()).on(event, x -> n.incrementAndGet());
        return n;
    }

    /**
     * The "from" value picks which caller is hanging up on "u1".
     */
    private static void removecall(Socket s, String from) throws Exception {
        s.emit("removecall", new JSONObject().put("to", "u1").put("from", from));
    }

    /** The screen stops ringing and closes a second after leaving. */
    private static boolean oneSecondOn(IncomingCallActivity a) {
        // Advances the main looper clock by one second and runs the tasks that fall due, so a
        // finish posted with a one-second delay has run before isFinishing is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return a.isFinishing();
    }

    /**
     * Each reply must name the callee as myId and the caller as callerId: "u1" and "u2" here.
     */
    private static void assertPair(BlockingQueue<JSONObject> q) throws Exception {
        JSONObject e = next(q);
        assertEquals("u1", e.getString("myId"));
        assertEquals("u2", e.getString("callerId"));
    }

    @Test
    public void callOpensRingingScreenOnce() throws Exception {
        Intent i = call();
        // Registered only after the first call has been handled, so the count covers just the
        // second receiveCall.
        AtomicInteger got = count("receiveCall");
        assertEquals(IncomingCallActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("u2", i.getStringExtra("CALLER_ID"));
        assertEquals("u1", i.getStringExtra("USER_ID"));
        assertEquals("Bob", i.getStringExtra("CALLER_NAME"));
        assertFalse(i.getBooleanExtra("isVoiceCall", true));
        assertFalse(i.getBooleanExtra("isFromComputer", true));
        // A second call while the first is still pending must not open another screen; waiting for
        // got == 1 makes sure the event has arrived before the null check.
        bob.emit("receiveCall", new JSONObject().put("to", "u1"));
        waitFor(() -> got.get() == 1);
        assertNull(shadowOf(main).getNextStartedActivity());

        IncomingCallActivity a = Robolectric.buildActivity(IncomingCallActivity.class, i).setup().get();
        assertEquals("Bob", ((TextView) a.findViewById(R.id.callerName)).getText().toString());
        assertTrue(ringing(a));
        assertTrue(vibrating());
        TextView dots = a.findViewById(R.id.tv_responseText);
        String first = dots.getText().toString();
        // The response text changes on its own over time, so the test waits until it differs from
        // the first reading.
        waitFor(() -> !dots.getText().toString().equals(first));
    }

    @Test
    public void acceptOpensCallAsAnswerer() throws Exception {
        IncomingCallActivity a = ring();
        BlockingQueue<JSONObject> accepted = events(bob, "acceptcall");
        // Mic and camera are granted before the click; the test then expects RtcActivity, not a
        // permission screen, as the next started activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        a.findViewById(R.id.btnAccept).performClick();
        Intent rtc = shadowOf(a).getNextStartedActivity();
        assertEquals(RtcActivity.class.getName(), rtc.getComponent().getClassName());
        assertEquals("u2", rtc.getStringExtra("callerIdChat"));
        assertEquals("u1", rtc.getStringExtra("id"));
        // The answering side gets callerIdChat and id, not the caller's number extras, with
        // playVoice set to false.
        assertFalse(rtc.getBooleanExtra("playVoice", true));
        assertPair(accepted);
        assertFalse(ringing(a));
        assertFalse(vibrating());
        assertTrue(a.isFinishing());
    }

    @Test
    public void rejectTellsCallerAndRestoresListener() throws Exception {
        IncomingCallActivity a = ring();
        BlockingQueue<JSONObject> ejected = events(bob, "ejectcall");
        a.findViewById(R.id.btnReject).performClick();
        assertPair(ejected);
        // A rejected call clears isCallReady on the shared MainActivity instance.
        assertFalse(MainActivity.instance.isCallReady);
        assertTrue(oneSecondOn(a));
        assertFalse(ringing(a));
        // A fresh call must start a screen again, which shows that MainActivity is listening for
        // receiveCall once more.
        assertNotNull(call());
    }

    @Test
    public void backRejectsAndOnlyThisCallersHangUpCloses() throws Exception {
        IncomingCallActivity a = ring();
        BlockingQueue<JSONObject> ejected = events(bob, "ejectcall");
        // Returning true means the key was consumed; back then acts as reject and sends ejectcall.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertPair(ejected);
        assertTrue(oneSecondOn(a));

        IncomingCallActivity b = ring();
        AtomicInteger got = count("removecall");
        // A hang-up from another caller ("u9") must leave this screen open; waiting on the counter
        // stops the isFinishing check from running before the event arrives.
        removecall(bob, "u9");
        waitFor(() -> got.get() == 1);
        assertFalse(b.isFinishing());
        removecall(bob, "u2");
        // Each poll moves the clock on another second, until the real hang-up has arrived and its
        // delayed finish has run.
        waitFor(() -> oneSecondOn(b));
    }
}
