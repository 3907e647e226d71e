/*
 * Tests placing an outgoing call, either through the web bridge's MAKE_CALL_TO_USER_ACTION or
 * through the voice and video buttons of ChooseMode. When permissions are missing, the app starts
 * PermissionActivity, and answer() replies to its request with grant or deny. A started
 * RtcActivity must carry the caller's id and name and the callee's number and name. listening()
 * shows whether the app's socket still handles receiveCall: it stops once a call is placed and
 * stays after a denied request.
 */
package net.pelvonia.crossplatform.app;

import static net.pelvonia.crossplatform.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import java.util.Arrays;

import net.pelvonia.crossplatform.app.gcar.R;
import net.pelvonia.crossplatform.app.utilities.ToolHelper;
import net.pelvonia.crossplatform.app.utilities.permission.PermissionActivity;
import net.pelvonia.crossplatform.app.video.ChooseMode;
import net.pelvonia.crossplatform.app.video.RtcActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaceCallTest {

    static final String MIC = android.Manifest.permission.RECORD_AUDIO, CAM = android.Manifest.permission.CAMERA;

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @After
    public void tearDown() throws Exception {
        reset();
    }

    /**
     * Drains the application-wide queue of started activities and returns the first one for the
     * given class. Intents for other classes are thrown away on the way, and null means none was
     * started. Because the queue is consumed, a later call sees only activities started after this
     * one.
     */
    private static Intent started(Class<?> type) {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (new ComponentName(app(), type).equals(i.getComponent())) return i;
        return null;
    }

    /**
     * Builds PermissionActivity from the intent it was started with and checks that it asked for
     * exactly these permissions, in this order. It then answers every one with the same result: -1
     * is PERMISSION_DENIED and 0 is PERMISSION_GRANTED. The request code 1002 is passed through
     * unchanged.
     */
    private static void answer(int result, String... asked) {
        PermissionActivity p = Robolectric.buildActivity(PermissionActivity.class, started(PermissionActivity.class)).setup().get();
        assertArrayEquals(asked, shadowOf(p).getLastRequestedPermission().requestedPermissions);
        int[] r = new int[asked.length];
        Arrays.fill(r, result);
        p.onRequestPermissionsResult(1002, asked, r);
    }

    private static void call(boolean voice) throws Exception {
        launch();
        signIn("u1", "Alice");
        // The JSON uses unquoted keys and single-quoted strings, which the org.json parser
        // accepts.
        web(ToolHelper.MAKE_CALL_TO_USER_ACTION, "{isVoiceCall:" + voice + ",uid:'u2',uname:'Bob',name:'Alice',from:'u1'}");
    }

    private static boolean listening() {
        return ToolHelper.getSocketClient(app()).hasListeners("receiveCall");
    }

    private static void choose(int button) {
        // ChooseMode receives only the number to call; the caller's id and name must come from the
        // signed-in user.
        Intent i = new Intent(app(), ChooseMode.class).putExtra("callNumber", "u2");
        Robolectric.buildActivity(ChooseMode.class, i).setup().get().findViewById(button).performClick();
    }

    @Test
    public void webCallOpensRtcAsCaller() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC, CAM);
        call(false);
        Intent rtc = started(RtcActivity.class);
        assertEquals("u1", rtc.getStringExtra("id"));
        assertEquals("u2", rtc.getStringExtra("number"));
        assertEquals("Bob", rtc.getStringExtra("toname"));
        assertEquals("Alice", rtc.getStringExtra("name"));
        assertFalse(rtc.getBooleanExtra("isVoiceCall", true));
        assertFalse(listening());
    }

    @Test
    public void webCallWaitsForUsersAnswer() throws Exception {
        call(true);
        // A voice call asks for the mic alone; denying it starts no call and leaves the
        // receiveCall listener in place.
        answer(-1, MIC);
        assertNull(started(RtcActivity.class));
        assertTrue(listening());

        web(ToolHelper.MAKE_CALL_TO_USER_ACTION, "{isVoiceCall:false,uid:'u2',uname:'Bob',name:'Alice',from:'u1'}");
        // The video call that follows asks for mic and camera together; granting both starts the
        // call and drops the listener.
        answer(0, MIC, CAM);
        assertEquals("u2", started(RtcActivity.class).getStringExtra("number"));
        assertFalse(listening());
    }

    @Test
    public void chooseVoiceCallsAsSignedInUser() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
        launch();
        signIn("u1", "Alice");
        choose(R.id.btnVoiceCall);
        Intent rtc = started(RtcActivity.class);
        assertEquals("u1", rtc.getStringExtra("id"));
        assertEquals("Alice", rtc.getStringExtra("name"));
        assertEquals("u2", rtc.getStringExtra("number"));
        assertTrue(rtc.getBooleanExtra("isVoiceCall", false));
        assertFalse(listening());
    }

    @Test
    public void chooseVideoWithoutMainShowsToast() throws Exception {
        // No MainActivity was launched or signed in, so even with both permissions granted the
        // video call is refused with this toast.
        choose(R.id.btnVideoCall);
        answer(0, MIC, CAM);
        assertNull(started(RtcActivity.class));
        assertEquals("视频组件异常，请重新登录后重试~", ShadowToast.getTextOfLatestToast());
    }
}
