/*
 * Tests MainActivity's handling of web bridge actions: a toast message, a location request with
 * its reply, exit to the home screen, and sending SMS. The Sms shadow records every part it sends
 * as "number:text", and its denied flag makes sending throw SecurityException. setUp clears that
 * state, puts a fresh shadow on the default SmsManager, launches MainActivity and queues the
 * replies to SEND_MY_CURRENT_LOCATION_ACTION in loc.
 */
package net.pelvonia.crossplatform.app;

import static net.pelvonia.crossplatform.app.AppTestSupport.*;
import static net.pelvonia.crossplatform.app.utilities.ToolHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.SmsManager;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import net.pelvonia.crossplatform.app.broadcast.receiver.IonicAppReceiver;
import net.pelvonia.crossplatform.app.gcar.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.ShadowConstants;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebLayerTest.Sms.class)
public class WebLayerTest {

    @Implements(SmsManager.class)
    public static class Sms extends ShadowSmsManager {
        /**
         * Static, so they outlive any one shadow instance; setUp resets both.
         */
        static List<String> sent = new ArrayList<>();
        static boolean denied;

        @Implementation
        protected void sendTextMessage(String to, String sc, String text, PendingIntent s, PendingIntent d) {
            if (denied) throw new SecurityException();
            sent.add(to + ":" + text);
        }

        @Implementation
        protected int getSubscriptionId() {
            return 1;
        }
    }

    private MainActivity main;
    private BlockingQueue<JSONObject> loc;

    @Before
    public void setUp() throws Exception {
        reset();
        Sms.sent.clear();
        Sms.denied = false;
        // SmsManager's default instance may predate this class's shadow in a shared sandbox.
        field(SmsManager.class, ShadowConstants.CLASS_HANDLER_DATA_FIELD_NAME).set(SmsManager.getDefault(), new Sms());
        main = launch();
        loc = webReplies(SEND_MY_CURRENT_LOCATION_ACTION);
    }

    @After
    public void tearDown() throws Exception {
        reset();
    }

    @Test
    public void showMessageToasts() {
        web(SHOW_ACITIVTY_ACTION, "{\"msg\":\"hi\"}");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sets the last known GPS fix, asks for the location through the bridge and returns the reply.
     */
    private JSONObject locate(double lat, double lng) throws Exception {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        shadowOf((LocationManager) app().getSystemService("location")).setLastKnownLocation("gps", l);
        web(REQUEST_MY_CURRENT_LOCATION_ACTION, "{}");
        return answer();
    }

    private IonicAppReceiver rc() throws Exception {
        return (IonicAppReceiver) field(MainActivity.class, "mReceiver").get(main);
    }

    private JSONObject answer() throws Exception {
        JSONObject r = next(loc);
        // Each reply must leave the receiver's location client stopped.
        assertFalse(((LocationClient) field(IonicAppReceiver.class, "mLocClient").get(rc())).isStarted());
        return r;
    }

    private static void empty(JSONObject r) throws Exception {
        // The three fields joined make "" only when all of them are empty.
        assertEquals("", r.getString("lat") + r.getString("lng") + r.getString("pname"));
    }

    @Test
    public void locationRepliesWithFix() throws Exception {
        JSONObject r = locate(31.25, 121.5);
        assertEquals("31.25", r.getString("lat"));
        assertEquals("121.5", r.getString("lng"));
        // Even with a fix, the place name comes back empty.
        assertEquals("", r.getString("pname"));
    }

    @Test
    public void locationEmptyWithoutUsableFix() throws Exception {
        // With no fix stored at all, the reply is empty.
        web(REQUEST_MY_CURRENT_LOCATION_ACTION, "{}");
        empty(answer());
        // A latitude or longitude of exactly 0 counts as no usable fix.
        empty(locate(0, 121.5));
        empty(locate(31.25, 0));
        Constructor<BDLocation> c = BDLocation.class.getDeclaredConstructor(
                int.class, double.class, double.class, long.class, float.class, float.class);
        c.setAccessible(true);
        // A BDLocation of type TypeNone, given straight to the receiver's listener, also gives an
        // empty reply even though its coordinates are set.
        rc().myListener.onReceiveLocation(c.newInstance(BDLocation.TypeNone, 31.25, 121.5, 0L, 1f, 0f));
        empty(answer());
    }

    @Test
    public void exitStartsHome() {
        web(EXIT_APP_ACTION, "{}");
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * mobiles is inserted as raw JSON, so a caller can pass arrays that include null.
     */
    private void sms(String mobiles, String msg) {
        web(SEND_IM_FOR_SMS_ACTION, "{\"mobiles\":" + mobiles + ",\"msg\":\"" + msg + "\"}");
    }

    @Test
    public void smsGoesToEachNumber() {
        sms("[\"111\",\"222\"]", "hello");
        assertEquals(List.of("111:hello", "222:hello"), Sms.sent);
    }

    @Test
    public void smsRules() throws Exception {
        // Seventy-one copies of a character outside the GSM alphabet make a message that
        // divideMessage splits into two parts, as asserted below.
        String text = "短".repeat(71);
        sms("[\"111\",\"\",null,\"null\",\"222\"]", text);
        List<String> p = SmsManager.getDefault().divideMessage(text);
        assertEquals(2, p.size());
        // The empty string, null and "null" entries are skipped; both parts go to each remaining
        // number in order.
        assertEquals(List.of("111:" + p.get(0), "111:" + p.get(1), "222:" + p.get(0), "222:" + p.get(1)), Sms.sent);
        Sms.denied = true;
        // A SecurityException from sending turns into this toast.
        sms("[\"111\"]", "hello");
        assertEquals("短信发送失败，请允许应用程序发送短信的权限！", ShadowToast.getTextOfLatestToast());
    }
}
