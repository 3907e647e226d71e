/*
 * Drives RtcActivity through a call, with Bob's socket as the remote peer. Bob sends "message"
 * events carrying init, offer or answer, along with acceptcall, ejectcall, removecall, chat,
 * stopvideo and changecamera. setUp signs Alice in, grants mic and camera, and queues every
 * "message" Bob receives in sig. start() builds the activity and waits for its private client
 * field to be set. ring() places a call as the caller and connect() continues through accept,
 * init, offer and answer until the CONNECTED toast. The tests then check the layout, chat,
 * notifications, audio routing and what the peer's controls do.
 */
package net.pelvonia.crossplatform.app;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static net.pelvonia.crossplatform.app.AppTestSupport.*;
import static net.pelvonia.crossplatform.app.AppTestSupport.field;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.EditText;

import com.github.nkzawa.socketio.client.Socket;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;

import net.pelvonia.crossplatform.app.gcar.MainActivity;
import net.pelvonia.crossplatform.app.gcar.R;
import net.pelvonia.crossplatform.app.utilities.ToolHelper;
import net.pelvonia.crossplatform.app.video.RtcActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.VideoRendererGui.YuvImageRenderer;

@RunWith(RobolectricTestRunner.class)
public class RtcCallTest {
    private MainActivity main;
    private Socket bob;
    /**
     * Signalling messages Bob receives, read in order by next(sig).
     */
    private BlockingQueue<JSONObject> sig;
    private ActivityController<RtcActivity> rtc;
    private RtcActivity a;

    @Before
    public void setUp() throws Exception {
        reset();
        main = launch();
        signIn("u1", "Alice");
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        bob = peer("u2", "Bob");
        sig = events(bob, "message");
    }

    @After
    public void tearDown() throws Exception {
        // a is null when no activity was built, and chatNotifyAndHangUp destroys its own activity,
        // so only a live screen is destroyed here.
        if (a != null && !a.isDestroyed()) rtc.destroy();
        bob.close();
        reset();
    }

    private void start(Intent i) throws Exception {
        rtc = Robolectric.buildActivity(RtcActivity.class, i).setup();
        a = rtc.get();
        // client is set after setup returns, so the wait keeps later steps from running ahead of
        // it.
        waitFor(() -> field(RtcActivity.class, "client").get(a) != null);
    }

    private MediaPlayer ring() throws Exception {
        BlockingQueue<JSONObject> calls = events(bob, "receiveCall");
        // The unquoted values are read as strings, so uid is "u2" and from is "u1".
        web(ToolHelper.MAKE_CALL_TO_USER_ACTION, "{isVoiceCall:false,uid:u2,uname:Bob,name:Alice,from:u1}");
        start(shadowOf(main).getNextStartedActivity());
        JSONObject c = next(calls);
        // Compares four fields at once by joining them: "u2" + "u1" + "Alice" + "false".
        assertEquals("u2u1Alicefalse", c.getString("to") + c.get("from") + c.get("name") + c.get("isVoiceCall"));
        MediaPlayer mp = (MediaPlayer) field(RtcActivity.class, "mMediaPlayer").get(a);
        assertTrue(mp.isPlaying());
        return mp;
    }

    private void connect() throws Exception {
        MediaPlayer mp = ring();
        // Once Bob accepts, the caller sends "init" to u2 and its ringtone stops.
        emit("acceptcall", "{myId:u2,callerId:u1}");
        JSONObject init = next(sig);
        assertEquals("init u2", init.get("type") + " " + init.get("to"));
        assertFalse(mp.isPlaying());
        // Bob offers and the activity must reply with "answer" before it reports CONNECTED.
        emit("message", "{to:u1,type:offer,payload:{video:true}}");
        assertEquals("answer", next(sig).get("type"));
        toast("CONNECTED");
    }

    private void emit(String event, String json) throws Exception {
        bob.emit(event, new JSONObject(json));
    }

    private void toast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    private int shown(int id) {
        return a.findViewById(id).getVisibility();
    }

    private String rect(String renderer) throws Exception {
        YuvImageRenderer r = (YuvImageRenderer) field(RtcActivity.class, renderer).get(a);
        // Renders the renderer's box as "x,y,width,height", e.g. "74,1,25,25" for the small local
        // view and "0,0,100,100" for the full-screen remote view.
        return r.x + "," + r.y + "," + r.width + "," + r.height;
    }

    @Test
    public void callerRingsUntilAcceptedAndConnects() throws Exception {
        connect();
        assertEquals(VISIBLE, shown(R.id.call_chat_box));
        assertEquals(VISIBLE, shown(R.id.chronometer));
        assertEquals("74,1,25,25", rect("localRender"));
        assertEquals("0,0,100,100", rect("remoteRender"));
        // Twenty seconds of main-looper time pass without any newer toast replacing CONNECTED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("CONNECTED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answererOffersAndConnects() throws Exception {
        start(new Intent(app(), RtcActivity.class).putExtra("id", "u1")
                .putExtra("callerIdChat", "u2").putExtra("playVoice", false));
        // As answerer, the screen waits for Bob's "init" and then sends an offer to u2 from u1.
        emit("message", "{to:u1,type:init}");
        JSONObject offer = next(sig);
        assertEquals("offer u2 u1", offer.get("type") + " " + offer.get("to") + " " + offer.get("from"));
        emit("message", "{to:u1,type:answer,payload:{video:true}}");
        toast("CONNECTED");
        assertEquals(VISIBLE, shown(R.id.call_chat_box));
        // Started with playVoice false, the answering screen never creates a ringtone player.
        assertNull(field(RtcActivity.class, "mMediaPlayer").get(a));
    }

    @Test
    public void peerRejectionEndsTheScreen() throws Exception {
        ring();
        // Bob rejects while the caller's screen is still ringing.
        emit("ejectcall", "{myId:u2,callerId:u1}");
        waitFor(a::isFinishing);
        assertEquals("对方挂断了电话...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chatNotifyAndHangUp() throws Exception {
        connect();
        BlockingQueue<JSONObject> chat = events(bob, "chat"), removed = events(bob, "removecall");
        click(R.id.btnSendMsg);
        // Sending with an empty input shows this prompt instead of a chat event.
        assertEquals("说点啥呗~", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.chat_input)).setText("hi");
        click(R.id.btnSendMsg);
        JSONObject c = next(chat);
        // The chat event carries the peer as "to" and Alice's id and name: "u2" + "u1" + "Alice" +
        // "hi".
        assertEquals("u2u1Alicehi", c.getString("to") + c.get("user_id") + c.get("user_name") + c.get("msg"));
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        // The process list is emptied before Bob's message arrives; the next assertion expects one
        // notification for it.
        shadowOf(am).setProcesses(new ArrayList<>());
        emit("chat", "{to:u1,user_id:u2,user_name:Bob,msg:yo}");
        // Two rows: the message Alice sent and the one Bob sent.
        waitFor(() -> a.getListView().getCount() == 2);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        // Pausing the screen posts a second notification.
        rtc.pause();
        assertEquals(2, shadowOf(nm).size());
        click(R.id.btnHangUp);
        JSONObject r = next(removed);
        assertEquals("u2u1", r.getString("to") + r.get("from"));
        assertTrue(a.isFinishing());
        rtc.destroy();
        // Destroying the screen clears every notification it posted.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void cameraModeSpeakerAndMute() throws Exception {
        connect();
        BlockingQueue<JSONObject> cam = events(bob, "changecamera"), stop = events(bob, "stopvideo");
        AudioManager au = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // A connected video call starts with the speakerphone on.
        assertTrue(au.isSpeakerphoneOn());
        click(R.id.btnSwitchCamera);
        assertEquals(0, next(cam).getInt("cameraindex"));
        click(R.id.btnSwitchMode);
        // Switching mode tells the peer that video stopped, hides the video view and turns the
        // speakerphone off; iv_voiceMode turns it back on.
        assertTrue(next(stop).getBoolean("isStop"));
        assertEquals(GONE, shown(R.id.glview_call));
        assertFalse(au.isSpeakerphoneOn());
        click(R.id.iv_voiceMode);
        assertTrue(au.isSpeakerphoneOn());
        click(R.id.iv_muteVoice);
        assertTrue(au.isMicrophoneMute());
    }

    @Test
    public void peerStopVideoCameraAndHangUp() throws Exception {
        connect();
        // Bob switching to voice hides the local video view and shows a toast.
        emit("stopvideo", "{to:u1,isStop:true}");
        toast("对方切换为语音通话...");
        assertEquals(GONE, shown(R.id.glview_call));
        emit("changecamera", "{to:u1,cameraindex:0}");
        toast("对方视频切换为后置摄像头...");
        // A removecall with only "to" ends the screen, since no "from" is given.
        emit("removecall", "{to:u1}");
        waitFor(a::isFinishing);
        assertEquals("对方挂断了电话...", ShadowToast.getTextOfLatestToast());
        // After the peer stops video and hangs up, the local view fills the whole frame.
        assertEquals("0,0,100,100", rect("localRender"));
    }
}
