/*
 * Full-screen incoming-call screen that rings, vibrates and shows a call invitation with cycling
 * dots until the call is answered, refused or cancelled by the caller. onCreate reads the caller
 * id, user id and call type from the extras, starts the looping ringtone, the vibration and the
 * dot timer, listens for "removecall" on the shared socket and emits "resetId". Accepting asks for
 * permissions, starts RtcActivity, emits "acceptcall" and closes at once. Reject and Back emit
 * "ejectcall"; they and a matching "removecall" all go through backAndExit, which plays a hang-up
 * sound, gives "receiveCall" back to MainActivity and closes a second later. Both paths run
 * releaseResource, which stops the ringtone, vibration and timer.
 */
package net.pelvonia.crossplatform.app.video;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;

import java.util.concurrent.TimeUnit;

import net.pelvonia.crossplatform.app.domain.CurrentUser;
import net.pelvonia.crossplatform.app.gcar.MainActivity;
import net.pelvonia.crossplatform.app.gcar.R;
import net.pelvonia.crossplatform.app.utilities.ToolHelper;
import net.pelvonia.crossplatform.app.utilities.permission.PermissionListener;
import net.pelvonia.crossplatform.app.utilities.permission.PermissionsUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class IncomingCallActivity extends Activity {
    private String callerId;
    private String userId;
    private boolean isVoiceCall;
    private boolean isFromComputer;
    private TextView tvResponceText;
    private TextView tvResponceTextVoice;
    private MediaPlayer mMediaPlayer;

    private Vibrator vib;
    private int currentDot = 0;
    private String callerName;
    private Socket client;

    /**
     * Created on the main thread, so messages are handled there and may touch the views; the timer
     * thread only sends what 0. currentDot picks the suffix: 1 gives none, 2 one dot, 3 two, 0
     * three, so the text grows from bare to three dots and starts over.
     */
    private Handler showTimeHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0: {
                        String dot = "...";
                        switch (currentDot) {
                            case 1:
                                dot = "";
                                break;
                            case 2:
                                dot = ".";
                                break;
                            case 3:
                                dot = "..";
                                break;
                        }
                        if (isVoiceCall)
                            tvResponceTextVoice.setText("邀请您进行语音通话" + dot);
                        else tvResponceText.setText("邀请您进行视频通话" + dot);
                        break;
                    }
                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Runs on the socket's thread. It reacts only when the hang-up names this call, from equal to
     * callerId and to equal to userId, so other users' hang-ups are ignored. The toast is posted
     * to the main thread. A payload without "from" or "to" throws JSONException, which is only
     * printed.
     */
    private Emitter.Listener onRemoveCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject jsonObject = (JSONObject) args[0];
                String from = jsonObject.getString("from");
                String to = jsonObject.getString("to");
                if (callerId.equals(from) && userId.equals(to)) {
                    IncomingCallActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(IncomingCallActivity.this, "对方挂断了电话...", Toast.LENGTH_SHORT).show();
                        }
                    });
                    backAndExit();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        // requestWindowFeature must come before setContentView; the flags show the screen over the
        // lock screen, turn the display on and keep it on while ringing.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.video_incoming_call);
        // CALLER_ID, USER_ID and CALLER_NAME are read as given; both booleans default to false, so
        // a missing isVoiceCall means a video call.
        Bundle bd = getIntent().getExtras();
        // 呼叫者ID
        callerId = bd.getString("CALLER_ID");
        userId = bd.getString("USER_ID");
        isVoiceCall = bd.getBoolean("isVoiceCall", false);
        isFromComputer = bd.getBoolean("isFromComputer", false);

        LinearLayout callnameLayout = (LinearLayout) findViewById(R.id.ll_callerName);
        ImageView ivHead = (ImageView) findViewById(R.id.iv_head);
        TextView mCallerName = (TextView) findViewById(R.id.callerName);
        tvResponceText = (TextView) findViewById(R.id.tv_responseText);

        LinearLayout voicecallNameLayout = (LinearLayout) findViewById(R.id.ll_voiceCall);
        ImageView ivHeadVoice = (ImageView) findViewById(R.id.iv_headvoice);
        TextView tvNameVoice = (TextView) findViewById(R.id.callerNamevoice);
        tvResponceTextVoice = (TextView) findViewById(R.id.tv_responseTextvoice);

        ImageButton btnReject = (ImageButton) findViewById(R.id.btnReject);
        btnReject.setOnTouchListener(ToolHelper.TouchDark);

        ImageButton btnAccept = (ImageButton) findViewById(R.id.btnAccept);
        btnAccept.setOnTouchListener(ToolHelper.TouchDark);

        mCallerName.setText(bd.getString("CALLER_NAME"));
        tvNameVoice.setText(bd.getString("CALLER_NAME"));
        callerName = bd.getString("CALLER_NAME");

        // Both layouts are in the view; only the one for this call type is made visible, and the
        // voice layout's head image is always set.
        if (!isVoiceCall) ivHead.setImageResource(R.drawable.defaulthead);

        ivHeadVoice.setImageResource(R.drawable.defaulthead);

        if (isVoiceCall) voicecallNameLayout.setVisibility(View.VISIBLE);
        else callnameLayout.setVisibility(View.VISIBLE);


        // Ticks every 500 ms on a pool thread. The first tick moves currentDot from 0 to 1, so the
        // text starts with no dots.
        MainActivity.getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (currentDot == 3) currentDot = 0;
                else currentDot++;
                showTimeHandler.sendEmptyMessage(0);
            }
        }, 0, 500, TimeUnit.MILLISECONDS);

        // create() is static and returns a player that is already prepared, so start() needs no
        // prepare().
        mMediaPlayer = MediaPlayer.create(IncomingCallActivity.this, R.raw.incomingcall);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Looping keeps the ringtone going until releaseResource releases the player.
        mMediaPlayer.setLooping(true);
        mMediaPlayer.start();
        vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Pattern in ms: wait 0, vibrate 100, pause 1000. Repeat index 0 loops it from the start
        // until vib.cancel().
        long[] pattern = {0, 100, 1000};
        vib.vibrate(pattern, 0);

        client = ToolHelper.getSocketClient(this);
        // The listener is attached before connect(), so it receives events from the moment the
        // socket is connected.
        client.on("removecall", onRemoveCall);
        // 连接服务器
        client.connect();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("myId", userId);
            jsonObject.put("myName", CurrentUser.getUserRealName());
            // Sends userId from the extras and the current user's real name as "resetId".
            client.emit("resetId", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Accept the coming call
     *
     * @param v
     */
    public void acceptCall(View v) {
        // Voice calls need only the microphone, video calls the camera as well; a denied request
        // leaves the screen ringing.
        String[] permisions;
        if (isVoiceCall) permisions = new String[] {Manifest.permission.RECORD_AUDIO,};
        else
            permisions = new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,};
        PermissionsUtil.requestPermission(this, new PermissionListener() {
            @Override
            public void permissionGranted(@NonNull String[] permission) {
                acceptCall();
            }

            @Override
            public void permissionDenied(@NonNull String[] permission) {

            }
        }, permisions);
    }

    private void acceptCall() {
        // RtcActivity gets the caller's id as callerIdChat, the caller's name, playVoice false and
        // the computer flag, unlike the "number" extra ChooseMode sends for outgoing calls.
        Intent i = new Intent(IncomingCallActivity.this, RtcActivity.class);
        i.putExtra("id", CurrentUser.getUserId());
        i.putExtra("name", CurrentUser.getUserRealName());
        i.putExtra("callerIdChat", callerId);
        i.putExtra("callerName", callerName);
        i.putExtra("isVoiceCall", isVoiceCall);
        i.putExtra("playVoice", false);
        i.putExtra("isFromComputer", isFromComputer);
        startActivity(i);

        // 反馈是否接听电话
        try {
            JSONObject msg = new JSONObject();
            // The answer is sent after RtcActivity has started; if building it fails, the message
            // is skipped but the screen still releases and closes.
            msg.put("myId", CurrentUser.getUserId());
            msg.put("callerId", callerId);
            client.emit("acceptcall", msg);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Unlike backAndExit, no hang-up sound and no delay: ringing stops and the screen closes
        // at once, and MainActivity's "receiveCall" listener is not attached again.
        releaseResource();
        finish(); // 结束电话消息的接收
    }

    /**
     * Reject the coming call
     *
     * @param v
     */
    public void rejectCall(View v) {

        try {
            JSONObject packet = new JSONObject();
            packet.put("myId", userId);
            packet.put("callerId", callerId);
            // Sends the same "ejectcall" packet as Back, with userId from the extras as myId; the
            // toast and backAndExit follow even if building the packet failed.
            client.emit("ejectcall", packet);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Toast.makeText(IncomingCallActivity.this, "结束", Toast.LENGTH_SHORT)
                .show();
        // 离开，并关闭该页面
        backAndExit();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back counts as refusing the call. Returning true consumes the key, so the default Back
        // handling does not finish the activity before backAndExit stops the ringing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 告诉电话主人，挂机了（取消呼叫请求）
            try {
                JSONObject packet = new JSONObject();
                packet.put("myId", userId);
                packet.put("callerId", callerId);
                client.emit("ejectcall", packet);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // 离开，并关闭该页面
            Toast.makeText(IncomingCallActivity.this, "结束", Toast.LENGTH_SHORT)
                    .show();
            backAndExit();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 释放资源，结束当前页面返回呼叫等待页面
     */
    private void backAndExit() {
        // 结束信令
        final MediaPlayer sendplay = MediaPlayer.create(
                IncomingCallActivity.this, R.raw.hangup);
        // The hang-up sound gets its own player, which its completion listener releases rather
        // than releaseResource.
        sendplay.start();
        sendplay.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                sendplay.release();
            }
        });

        // Reattaches MainActivity's onReceiveCall to "receiveCall", the event ChooseMode detaches,
        // and resets both of its call flags to false; skipped when MainActivity.instance is null.
        if (MainActivity.instance != null) {
            client.on("receiveCall", MainActivity.instance.onReceiveCall);
            MainActivity.instance.receiveCallIsVoiceCall = false;
            MainActivity.instance.isCallReady = false;
        }

        // One second later, on the main thread, the ringtone stops and the screen closes.
        showTimeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                releaseResource();
                finish();
            }
        }, 1000);
    }

    /**
     * 释放资源
     */
    private void releaseResource() {
        // Stops the vibration and the ringtone (release() stops it and frees the player, and may
        // be called again), then removes the hang-up listener, so nothing keeps ringing after
        // either accepting or leaving.
        vib.cancel();
        mMediaPlayer.release();
        client.off("removecall");
        // Shuts down the pool from MainActivity, the one that runs the dot timer, unless it is
        // already shut down.
        if (!MainActivity.getScheduledThreadPool().isShutdown()) {
            MainActivity.getScheduledThreadPool().shutdown();
        }
    }
}
