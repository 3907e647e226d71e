// Stand-in for the WebRTC signalling client (fr.pchab.webrtcclient, not served by any registry).
// It signals over the app's one socket (ToolHelper.getSocketClient) with the signalling server's
// events, and reports media through the org.webrtc stand-ins: no real audio or video flows.
package fr.pchab.webrtcclient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;

import java.util.HashMap;
import java.util.Map;

import net.pelvonia.crossplatform.app.utilities.ToolHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.VideoTrack;

public class WebRtcClient {

    public interface RtcListener {
        void onCallReady(String callId);

        void onStatusChanged(String newStatus);

        void onLocalStream(MediaStream localStream);

        void onAddRemoteStream(MediaStream remoteStream, int endPoint);

        void onRemoveRemoteStream(int endPoint);

        void onReject();

        void onStopVideo(boolean isStop);

        void onAcceptCall(String callId);

        void receiveMessage(String id, String user, String msg);

        void onChangeCamera(int cameraIndex);
    }

    public MediaStream localMS;

    private final RtcListener mListener;
    private final PeerConnectionParameters pcParams;
    private final String myId;
    private final Socket client;
    private final Map<String, Emitter.Listener> handlers = new HashMap<String, Emitter.Listener>();
    private VideoTrack rearTrack;
    private VideoTrack frontTrack;
    private boolean remoteStreamAdded = false;

    /**
     * number is the callee when this side calls, null when it answers callerIdChat; the peer is
     * always named in each message. The listener is the call screen, whose context reaches the
     * app's socket.
     */
    public WebRtcClient(RtcListener listener, boolean isFromComputer, PeerConnectionParameters params,
                        String myId, String number, String callerIdChat) {
        this.mListener = listener;
        this.pcParams = params;
        this.myId = myId;
        this.client = ToolHelper.getSocketClient((Context) listener);

        handlers.put("acceptcall", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                mListener.onAcceptCall(((JSONObject) args[0]).optString("myId"));
            }
        });
        handlers.put("ejectcall", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                mListener.onReject();
            }
        });
        handlers.put("removecall", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The peer hung up: its stream goes away with it.
                if (remoteStreamAdded) {
                    remoteStreamAdded = false;
                    mListener.onRemoveRemoteStream(0);
                }
                mListener.onReject();
            }
        });
        handlers.put("chat", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject data = (JSONObject) args[0];
                mListener.receiveMessage(data.optString("user_id"), data.optString("user_name"), data.optString("msg"));
            }
        });
        handlers.put("stopvideo", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                mListener.onStopVideo(((JSONObject) args[0]).optBoolean("isStop"));
            }
        });
        handlers.put("changecamera", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                mListener.onChangeCamera(((JSONObject) args[0]).optInt("cameraindex"));
            }
        });
        handlers.put("message", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    onSignal((JSONObject) args[0]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        for (Map.Entry<String, Emitter.Listener> handler : handlers.entrySet()) {
            client.on(handler.getKey(), handler.getValue());
        }

        // onCallReady comes on the main thread once the socket is connected, after this
        // constructor has returned to its caller.
        final Handler main = new Handler(Looper.getMainLooper());
        final Runnable ready = new Runnable() {
            @Override
            public void run() {
                mListener.onCallReady(WebRtcClient.this.myId);
            }
        };
        if (client.connected()) {
            main.post(ready);
        } else {
            Emitter.Listener onConnect = new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    client.off(Socket.EVENT_CONNECT, this);
                    main.post(ready);
                }
            };
            handlers.put(Socket.EVENT_CONNECT, onConnect);
            client.on(Socket.EVENT_CONNECT, onConnect);
            client.connect();
        }
    }

    /**
     * The offer/answer exchange: "init" from the caller makes the answering side offer; the offer
     * is answered; each side that completes the exchange has the peer's stream and is connected.
     */
    private void onSignal(JSONObject data) throws JSONException {
        String from = data.getString("from");
        String type = data.getString("type");
        if ("init".equals(type)) {
            sendMessage(from, "offer", description());
        } else if ("offer".equals(type)) {
            sendMessage(from, "answer", description());
            addRemoteStream(data.getJSONObject("payload"));
        } else if ("answer".equals(type)) {
            addRemoteStream(data.getJSONObject("payload"));
        }
    }

    /**
     * Only the video flag goes in the payload; a real WebRTC client's offer and answer carry the
     * session description (SDP), and it also trades ICE candidate messages, which this stub
     * neither sends nor handles.
     */
    private JSONObject description() throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("video", pcParams.videoCallEnabled);
        return payload;
    }

    private void addRemoteStream(JSONObject description) {
        // Made up once the exchange ends, with no peer connection behind it; in a real client the
        // stream comes from its peer connection when the remote description is set.
        MediaStream remoteStream = new MediaStream("ARDAMS");
        if (description.optBoolean("video")) {
            remoteStream.addTrack(new VideoTrack("ARDAMSv0"));
        }
        remoteStreamAdded = true;
        mListener.onAddRemoteStream(remoteStream, 0);
        mListener.onStatusChanged("CONNECTED");
    }

    /**
     * Rings the callee: the server fills in this user's name.
     */
    public void startClient(String to, String type, JSONObject payload) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("to", to);
        message.put("from", myId);
        message.put("isVoiceCall", !pcParams.videoCallEnabled);
        message.put("isFromComputer", false);
        client.emit("receiveCall", message);
    }

    public void sendMessage(String to, String type, JSONObject payload) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("to", to);
        message.put("from", myId);
        message.put("type", type);
        message.put("payload", payload);
        client.emit("message", message);
    }

    public void transmitChat(JSONObject message) {
        client.emit("chat", message);
    }

    public void removeCall(JSONObject message) {
        client.emit("removecall", message);
    }

    public void stopVideo(JSONObject message) {
        client.emit("stopvideo", message);
    }

    public void changeCamera(JSONObject message) {
        client.emit("changecamera", message);
    }

    /**
     * Opens the cameras: a rear and a front video track.
     */
    public void setCamera() {
        // Bare labelled tracks: no camera is opened, whereas the real client captures its video
        // from the device camera.
        rearTrack = new VideoTrack("ARDAMSv0");
        frontTrack = new VideoTrack("ARDAMSv1");
    }

    /**
     * Makes the local stream, with the camera tracks for a video call, and reports it.
     */
    public void start(String name) {
        // No audio track is added; the real client also puts a microphone audio track in its local
        // stream.
        localMS = new MediaStream(name);
        if (pcParams.videoCallEnabled) {
            if (rearTrack == null) setCamera();
            localMS.addTrack(rearTrack);
            localMS.addTrack(frontTrack);
        }
        mListener.onLocalStream(localMS);
    }

    public void stopVideo() {
        if (rearTrack != null) rearTrack.setEnabled(false);
    }

    public void stopFrontVideo() {
        if (frontTrack != null) frontTrack.setEnabled(false);
    }

    public void onResume() {
        if (rearTrack != null) rearTrack.setEnabled(true);
    }

    public void onFrontResume() {
        if (frontTrack != null) frontTrack.setEnabled(true);
    }

    /**
     * Takes off only this client's listeners: the app's own stay on the shared socket.
     */
    public void onDestroy() {
        for (Map.Entry<String, Emitter.Listener> handler : handlers.entrySet()) {
            client.off(handler.getKey(), handler.getValue());
        }
        if (localMS != null) localMS.dispose();
    }
}
