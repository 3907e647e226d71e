/*
 * Stand-in for the app's socket.io signalling server (the real one can't be
 * had here), built on netty-socketio. It speaks the socket.io 1.x protocol
 * that the app's com.github.nkzawa socket.io-client uses, and implements only
 * what the app's video calls need: filing sockets by user id (resetId),
 * relaying call and WebRTC events to the socket filed under "to" (or
 * "callerId"), and answering getIceServer with a configured ICE list.
 * Used by the app's tests and by the "start the app" runner.
 */
package signalserver;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SignalServer {

    /** Events relayed to the socket filed under the payload's "to". */
    private static final String[] TO_EVENTS = {
        "receiveCall", "removecall", "chat", "stopvideo", "changecamera", "message"
    };

    /** Events relayed to the socket filed under the payload's "callerId". */
    private static final String[] CALLER_EVENTS = {"acceptcall", "ejectcall"};

    /** One filed user: the socket that sent resetId and the name it gave. */
    private static final class Filing {
        final SocketIOClient client;
        final String name;

        Filing(SocketIOClient client, String name) {
            this.client = client;
            this.name = name;
        }
    }

    private final int port;
    private final ArrayNode iceServers;

    private final Object lock = new Object();
    /** user id -> socket and name */
    private final Map<String, Filing> byId = new ConcurrentHashMap<>();
    /** socket session id -> user id it is filed under */
    private final Map<UUID, String> bySession = new ConcurrentHashMap<>();

    private SocketIOServer server;

    /**
     * @param port           port to listen on (127.0.0.1 only)
     * @param iceServersJson JSON array text such as
     *                       [{"url":"stun:...","username":"u","credential":"c"}]; null or blank means []
     */
    public SignalServer(int port, String iceServersJson) {
        this.port = port;
        this.iceServers = parseIceServers(iceServersJson);
    }

    private static ArrayNode parseIceServers(String json) {
        ObjectMapper mapper = new ObjectMapper();
        if (json == null || json.trim().isEmpty()) {
            return mapper.createArrayNode();
        }
        JsonNode node;
        try {
            node = mapper.readTree(json);
        } catch (Exception e) {
            throw new IllegalArgumentException("iceServersJson is not valid JSON: " + json, e);
        }
        if (!(node instanceof ArrayNode)) {
            throw new IllegalArgumentException("iceServersJson is not a JSON array: " + json);
        }
        return (ArrayNode) node;
    }

    /*
     * Payloads are taken and relayed as Jackson JsonNode trees, not Maps:
     * netty-socketio's own ObjectMapper is set to NON_NULL inclusion, which
     * would drop map entries holding JSON null, while JsonNode trees are
     * written out as they are.
     */

    /** Binds 127.0.0.1:port and returns once the server is listening. */
    public synchronized void start() {
        if (server != null) {
            return;
        }
        Configuration config = new Configuration();
        // Loopback only, so just clients on this host reach it, unlike the app's real server,
        // which devices reach over the network.
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        // Polling only: a client whose websocket upgrade does not finish within the upgrade
        // timeout (slow start, busy host) is dropped by the server while it still thinks it is
        // connected, and its resetId filing is lost.
        config.setTransports(Transport.POLLING);

        SocketIOServer s = new SocketIOServer(config);

        s.addEventListener("resetId", JsonNode.class, (client, data, ack) -> onResetId(client, data));

        for (String event : TO_EVENTS) {
            s.addEventListener(event, JsonNode.class,
                    (client, data, ack) -> relay(event, "to", client, data));
        }
        for (String event : CALLER_EVENTS) {
            s.addEventListener(event, JsonNode.class,
                    (client, data, ack) -> relay(event, "callerId", client, data));
        }

        // The client may send no data at all, or an empty object.
        s.addEventListener("getIceServer", JsonNode.class, (client, data, ack) -> onGetIceServer(ack));

        s.addDisconnectListener(this::onDisconnect);

        s.start();
        server = s;
    }

    /** Stops the server and forgets every filing. Safe to call when not started. */
    public synchronized void stop() {
        SocketIOServer s = server;
        server = null;
        if (s != null) {
            s.stop();
        }
        synchronized (lock) {
            byId.clear();
            bySession.clear();
        }
    }

    /** A copy of the filings made by resetId: user id -> name (name may be null). */
    public Map<String, String> users() {
        Map<String, String> copy = new HashMap<>();
        for (Map.Entry<String, Filing> e : byId.entrySet()) {
            copy.put(e.getKey(), e.getValue().name);
        }
        return copy;
    }

    private void onResetId(SocketIOClient client, JsonNode data) {
        if (data == null || !data.isObject()) {
            return;
        }
        String id = asString(data.get("myId"));
        if (id == null) {
            return;
        }
        String name = asString(data.get("myName"));
        UUID session = client.getSessionId();
        synchronized (lock) {
            // This socket may have been filed under another id before: drop that filing.
            String oldId = bySession.get(session);
            if (oldId != null && !oldId.equals(id)) {
                Filing old = byId.get(oldId);
                if (old != null && old.client.getSessionId().equals(session)) {
                    byId.remove(oldId);
                }
            }
            // An earlier socket filed under this id loses it.
            Filing previous = byId.put(id, new Filing(client, name));
            if (previous != null && !previous.client.getSessionId().equals(session)) {
                bySession.remove(previous.client.getSessionId(), id);
            }
            bySession.put(session, id);
        }
    }

    private void relay(String event, String targetField, SocketIOClient sender, JsonNode data) {
        if (data == null || !data.isObject()) {
            return;
        }
        String target = asString(data.get(targetField));
        if (target == null) {
            return;
        }
        Filing to = byId.get(target);
        if (to == null) {
            return;
        }
        JsonNode out = data;
        if ("to".equals(targetField)) {
            String senderId = bySession.get(sender.getSessionId());
            Filing self = senderId == null ? null : byId.get(senderId);
            ObjectNode copy = ((ObjectNode) data).deepCopy();
            if (isMissing(copy.get("from")) && senderId != null) {
                copy.put("from", senderId);
            }
            if ("receiveCall".equals(event) && isMissing(copy.get("name"))
                    && self != null && self.name != null) {
                copy.put("name", self.name);
            }
            out = copy;
        }
        to.client.sendEvent(event, out);
    }

    private void onGetIceServer(AckRequest ack) {
        if (ack.isAckRequested()) {
            // Wrapped in an array so the list arrives as the ack's single argument
            // (sendAckData(List) would spread it into one argument per ICE server).
            ack.sendAckData(new Object[] {iceServers});
        }
    }

    private void onDisconnect(SocketIOClient client) {
        UUID session = client.getSessionId();
        synchronized (lock) {
            String id = bySession.remove(session);
            if (id != null) {
                Filing f = byId.get(id);
                if (f != null && f.client.getSessionId().equals(session)) {
                    byId.remove(id);
                }
            }
        }
    }

    private static boolean isMissing(JsonNode value) {
        return value == null || value.isNull() || value.isMissingNode();
    }

    /** Text of a string field, the JSON text of any other value, null when absent or JSON null. */
    private static String asString(JsonNode value) {
        if (isMissing(value)) {
            return null;
        }
        return value.isTextual() ? value.asText() : value.toString();
    }
}
