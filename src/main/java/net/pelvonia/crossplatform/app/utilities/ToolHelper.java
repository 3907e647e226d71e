/*
 * Static helpers shared across the app. The web layer and native code talk through local
 * broadcasts whose action is the package name plus one of the suffixes below, and sendJsBroadcast
 * builds the replies. A single, lazily made socket.io Socket serves the whole process:
 * getSocketClient creates it, activeSocketClient connects it and files the current user with the
 * server under resetId, and getIceServer asks for the ICE list and stores it in IceServerParam's
 * shared list. The remaining methods are stateless device helpers for audio, touch feedback,
 * mock-location settings and foreground checks.
 */
package net.pelvonia.crossplatform.app.utilities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.github.nkzawa.socketio.client.Ack;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.util.List;

import net.pelvonia.crossplatform.app.domain.CurrentUser;
import net.pelvonia.crossplatform.app.domain.IceServerParam;
import net.pelvonia.crossplatform.app.domain.TurnServer;
import net.pelvonia.crossplatform.app.gcar.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared helpers: the web layer's broadcast actions, the one signalling socket and device audio.
 */
public class ToolHelper {

    // Suffixes of the actions the web layer sends; each action is the package name plus one.
    public static final String SHOW_ACITIVTY_ACTION = ".SHOW_ACITIVTY_ACTION";
    public static final String REQUEST_MY_CURRENT_LOCATION_ACTION = ".REQUEST_MY_CURRENT_LOCATION_ACTION";
    public static final String EXIT_APP_ACTION = ".EXIT_APP_ACTION";
    public static final String DOWNLOAD_NEW_APP_ACTION = ".DOWNLOAD_NEW_APP_ACTION";
    public static final String CANCEL_DOWNLOAD_NEW_APP_ACTION = ".CANCEL_DOWNLOAD_NEW_APP_ACTION";
    public static final String START_SOCKET_GET_ICESERVER_ACTION = ".START_SOCKET_GET_ICESERVER_ACTION";
    public static final String SEND_IM_FOR_SMS_ACTION = ".SEND_IM_FOR_SMS_ACTION";
    public static final String MAKE_CALL_TO_USER_ACTION = ".MAKE_CALL_TO_USER_ACTION";

    // Suffixes of the actions sent back to the web layer.
    public static final String SEND_MY_CURRENT_LOCATION_ACTION = ".SEND_MY_CURRENT_LOCATION_ACTION";
    public static final String RECEIVE_NATIVE_MESSAGE_ACTION = ".RECEIVE_NATIVE_MESSAGE_ACTION";

    /**
     * Set only inside getSocketClient, under the class lock; AppTestSupport.reset sets it back to
     * null between runs.
     */
    private static Socket socketClient;

    /**
     * Replies to the web layer in the form IonicAppReceiver reads: a local broadcast whose action
     * is the package name plus the suffix, with the JSON text in "userdata".
     */
    public static void sendJsBroadcast(Context context, String actionSuffix, JSONObject data) {
        Intent intent = new Intent(context.getPackageName() + actionSuffix);
        intent.putExtra("userdata", data.toString());
        // LocalBroadcastManager delivers only inside this process and queues delivery on the main
        // looper, so receivers run after this call returns.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The one process-wide signalling socket, made on first use from the server address setting.
     * It is not connected here.
     */
    public static synchronized Socket getSocketClient(Context context) {
        if (socketClient == null) {
            try {
                // IO.socket only parses the URL and prepares the client. A malformed setting
                // surfaces here as IllegalStateException, and does so on every call, since
                // socketClient stays null.
                socketClient = IO.socket(context.getString(R.string.signal_server_url));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return socketClient;
    }

    /**
     * Reconnects the socket when it is not connected, and files the signed-in user again.
     */
    public static void activeSocketClient(Context context) {
        try {
            Socket client = getSocketClient(context);
            // connect is skipped when already connected, so repeated calls keep one connection.
            if (!client.connected()) {
                client.connect();
            }
            JSONObject message = new JSONObject();
            message.put("myId", CurrentUser.getUserId());
            message.put("myName", CurrentUser.getUserRealName());
            // The server files this socket under myId, which is what AppTestSupport.signIn waits
            // for, so CurrentUser must hold the user before this call. The socket.io client
            // buffers emits made while the connection is still opening.
            client.emit("resetId", message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the signalling server for its ICE servers and fills IceServerParam with the answer.
     */
    public static void getIceServer(Context context) {
        Socket client = getSocketClient(context);
        // The answer comes through the Ack, not as a return value, so callers must poll
        // IceServerParam to see it.
        client.connect();
        client.emit("getIceServer", new Object[0], new Ack() {
            @Override
            public void call(Object... args) {
                try {
                    // args[0] must be a JSONArray; anything else throws before the list is
                    // touched, leaving the old servers in place.
                    JSONArray list = (JSONArray) args[0];
                    List<TurnServer> servers = IceServerParam.KmebTurnServers();
                    // The Ack runs on the socket library's thread, so the clear-and-fill happens
                    // under the list's own lock. A new answer replaces the old list rather than
                    // adding to it.
                    synchronized (servers) {
                        servers.clear();
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject server = list.getJSONObject(i);
                            servers.add(new TurnServer(server.getString("url"),
                                    server.optString("username"), server.optString("credential")));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Whether the system's "allow mock locations" setting is on.
     */
    public static boolean getCanMockPosition(Context context) {
        // A missing setting reads as 0, so it counts as off.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0;
    }

    /**
     * Darkens a button while it is pressed. Returns false, so its click still fires.
     */
    public static final View.OnTouchListener TouchDark = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only ImageViews are tinted; other views get just the pass-through return.
            if (v instanceof ImageView) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ((ImageView) v).clearColorFilter();
                }
            }
            // Returning false leaves the event unconsumed, so the view's own press and click
            // handling still run. ACTION_CANCEL also clears the tint, so a touch taken over by a
            // parent does not leave the button dark.
            return false;
        }
    };

    /**
     * 0 routes call audio to the loudspeaker, 1 to the earpiece.
     */
    public static void setDeviceVoiceMode(Context context, int mode) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The speaker choice applies to the communication mode, so that mode is set first; any
        // value other than 0 selects the earpiece.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(mode == 0);
    }

    public static void setDeviceMicrophoneMute(Context context, boolean mute) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // This mutes the device microphone as a whole, not one stream of this app.
        audioManager.setMicrophoneMute(mute);
    }

    /**
     * True when no process of this app is in the foreground.
     */
    public static boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses may return null; that case, like finding no foreground process
        // that lists this package, yields true.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only IMPORTANCE_FOREGROUND counts, so a visible but not foreground process is
                // treated as background.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.pkgList != null) {
                    for (String pkg : process.pkgList) {
                        if (pkg.equals(context.getPackageName())) return false;
                    }
                }
            }
        }
        return true;
    }
}
