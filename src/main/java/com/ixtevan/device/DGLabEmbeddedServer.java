/*
 * Runs a WebSocket server that accepts one phone app at a time and speaks one of two JSON wire
 * protocols, chosen per connection from the request path. A path containing tid= or targetId=
 * selects V4; any other path selects V3. Callers pass plain strength-, clear- and pulse- command
 * strings to sendMessage. V3 wraps these in a msg envelope, while V4 translates them into
 * device.op RPC requests addressed to a device slot that the app reports. V4 connections go
 * through a handshake state machine (hello, controller_attached, waiting for the app, READY), and
 * RPCs go out only in READY. Connection fields, timers and controller sessions are shared mutable
 * state that onClose and stopServer reset, and log records each step for the game logger, the
 * listener and a 50-entry in-memory history.
 */
package com.ixtevan.device;

import com.ixtevan.IxteVanNeoForge;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.shadow.org.java_websocket.WebSocket;
import com.ixtevan.shadow.org.java_websocket.drafts.Draft;
import com.ixtevan.shadow.org.java_websocket.drafts.Draft_6455;
import com.ixtevan.shadow.org.java_websocket.exceptions.InvalidHandshakeException;
import com.ixtevan.shadow.org.java_websocket.extensions.IExtension;
import com.ixtevan.shadow.org.java_websocket.handshake.ClientHandshake;
import com.ixtevan.shadow.org.java_websocket.handshake.HandshakeBuilder;
import com.ixtevan.shadow.org.java_websocket.handshake.ServerHandshakeBuilder;
import com.ixtevan.shadow.org.java_websocket.protocols.IProtocol;
import com.ixtevan.shadow.org.java_websocket.server.WebSocketServer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The connection fields below describe at most one bound app; a second connection is either
 * rejected or replaces the stale one in onOpen.
 */
public class DGLabEmbeddedServer extends WebSocketServer {

    private enum ProtocolVersion { V3, V4 }
    /**
     * Starts as V4 and is overwritten by each onOpen. It then drives dispatch in onMessage,
     * sendMessage, sendTempIntensity and sendDisconnectToApp. It is not reset on close, so it
     * reports the protocol of the most recent connection.
     */
    private ProtocolVersion protocolVersion = ProtocolVersion.V4;

    /**
     * The states move forward only, through transitionTo, in the order listed. handleV4Open
     * advances to WAIT_APP, and the first "message" frame from the app moves to READY. onClose and
     * stopServer put the state back to CONNECTING by direct assignment. sendV4Request refuses
     * every RPC until READY.
     */
    private enum V4HandshakeState {
        CONNECTING,
        HELLO_SENT,
        CONTROLLER_ATTACHED_SENT,
        WAIT_APP,
        READY
    }

    private static final String QR_PREFIX_V3 = "https://www.dungeon-lab.com/app-download.php#DGLAB-SOCKET#";
    private static final String QR_PREFIX_V4 = "https://dungeon-lab.cn/s/?v=1&action=socket&url=";

    /**
     * These values go into the "t" field of a device.op request body. The channel constants go
     * into "c", and callers' channel numbering maps 1 to A and any other number to B.
     */
    private static final int V4_ACTION_APPEND_PULSE = 0;
    private static final int V4_ACTION_ADD_INTENSITY = 3;
    private static final int V4_ACTION_SET_TEMP_INTENSITY = 4;
    private static final int V4_ACTION_SET_INTENSITY = 7;
    private static final int V4_CHANNEL_A = 0;
    private static final int V4_CHANNEL_B = 1;

    /**
     * Together these four fields describe the current V4 handshake. The state and its entry time
     * feed the dwell figures in logs. The first received frame lets diagnoseCloseReason tell "app
     * never spoke" from "app closed after talking". The timer is the pending WAIT_APP timeout.
     */
    private V4HandshakeState v4HandshakeState = V4HandshakeState.CONNECTING;
    private long v4StateEnterTime = 0;
    private String v4FirstReceivedFrame = null;
    private Timer v4HandshakeTimer = null;

    /**
     * The only socket commands are sent to. It is replaced or cleared in onOpen, onClose and
     * stopServer, and most senders check it for null and isOpen before use.
     */
    private WebSocket connectedClient;

    /**
     * These are the V3 identities. frontendId copies sessionClientId on V3 open, appAssignedId is
     * a fresh UUID offered to the app in the first bind, and connectedAppId is set only by a
     * successful bind. sessionClientId is the tid put in the QR code and the key of the controller
     * session an app must attach to.
     */
    private String frontendId = null;
    private String appAssignedId = null;
    private String connectedAppId = null;
    private String sessionClientId = null;

    /**
     * v4AppClientId is a new 8-hex-character id made on each V4 open and sent in hello.
     * v4DeviceSlotId gates every device operation, which return silently while it is null.
     * v4ReqCounter numbers requests. The two intensities mirror what was last sent to or reported
     * by the app.
     */
    private String v4AppClientId = null;
    private String v4DeviceSlotId = null;
    private int v4ReqCounter = 0;
    private int currentIntensityA = 0;
    private int currentIntensityB = 0;

    /**
     * These are diagnostic snapshots only. The last frames and the hello send times are logged by
     * the timeout, onClose and onError, and nothing branches on them apart from the close-time
     * calculations.
     */
    private String lastSentFrame = null;
    private String lastReceivedFrame = null;
    private long v4ConnectTime = 0;
    private long v4HelloSendStartMs = 0;
    private long v4HelloSendEndMs = 0;
    private long v4CloseTimeMs = 0;

    /**
     * Ensures listener.onAppConnected fires once per V4 connection, on the first message handled
     * in READY; onClose and stopServer clear it.
     */
    private boolean v4NotifiedConnected = false;

    /**
     * For V3, isBound turns true only after a successful bind reply. For V4, it turns true as soon
     * as handleV4Open starts. isRunning is set by onStart and cleared by stopServer, and onClose
     * notifies the listener only while it is true.
     */
    private boolean isBound = false;
    private boolean isRunning = false;
    private final Gson gson = new Gson();
    private final EmbeddedServerListener listener;

    /**
     * A handshake draft with the same behaviour as Draft_6455 except for the Connection header of
     * the 101 response.
     */
    private static class DgLabDraft extends Draft_6455 {
        DgLabDraft() { super(); }
        DgLabDraft(List<IExtension> inputExtensions, List<IProtocol> inputProtocols, int inputExtensionlessThreshold) {
            super(inputExtensions, inputProtocols, inputExtensionlessThreshold);
        }
        // Always answers the upgrade with a plain "Connection: Upgrade" header
        @Override
        public HandshakeBuilder postProcessHandshakeResponseAsServer(ClientHandshake request, ServerHandshakeBuilder response) throws InvalidHandshakeException {
            // The super call runs first so the standard response headers, including
            // Sec-WebSocket-Accept, are filled in. The put that follows then overwrites only the
            // Connection value.
            super.postProcessHandshakeResponseAsServer(request, response);
            response.put("Connection", "Upgrade");
            return response;
        }
        @Override
        public Draft_6455 copyInstance() {
            // The WebSocket library copies the draft for each new connection. Rebuilding a
            // DgLabDraft here keeps that copy a subclass instance; returning a plain Draft_6455
            // would lose the header override on every real connection.
            return new DgLabDraft(getKnownExtensions(), getKnownProtocols(), getMaxFrameSize());
        }
    }

    /**
     * Returns a fresh empty list on each call, so the caller owns it and may change it.
     */
    public List<IExtension> getKnownExtensionsSafe() {
        return new ArrayList<>();
    }

    public List<IProtocol> getKnownProtocolsSafe() {
        return new ArrayList<>();
    }

    /**
     * Controller sessions keyed by tid. Insertion order matters because getActiveController falls
     * back to the first active entry in that order. activeControllerId normally names the most
     * recently registered session.
     */
    private final Map<String, V4ControllerSession> controllerSessions = new LinkedHashMap<>();
    private String activeControllerId = null;

    /**
     * Stands for the controller side an app attaches to by tid. active is read in
     * getActiveController and handleV4Open and is cleared for every session in stopServer just
     * before the map is emptied.
     */
    private class V4ControllerSession {
        final String controllerId;
        volatile boolean active;
        final long createTime;
        String attachedClientId;

        V4ControllerSession(String controllerId) {
            this.controllerId = controllerId;
            this.active = true;
            this.createTime = System.currentTimeMillis();
        }

        /**
         * Only records and logs the app's client id; no frame is sent from here.
         */
        void onClientAttached(String clientId) {
            this.attachedClientId = clientId;
            log("[V4-CONTROLLER] client_attached received, controllerId=" + controllerId + " clientId=" + clientId);
        }

        /**
         * The method name is read only for the log line and becomes "-" when the payload or its
         * "m" field is missing. The payload is then handed unchanged to handleV4Data.
         */
        void routeMessageFromApp(JsonObject rpc) {
            String m = rpc != null && rpc.has("m") ? rpc.get("m").getAsString() : "-";
            log("[V4-ROUTE] APP -> Controller, controllerId=" + controllerId + " op=" + m);
            handleV4Data(rpc);
        }
    }

    /**
     * Receives lifecycle events and log lines. onAppConnected and onAppDisconnected fire from
     * WebSocket threads, and onLogUpdate fires for every log call, including ones made on timer
     * threads. Because log calls it unconditionally, the listener must be non-null.
     */
    public interface EmbeddedServerListener {
        void onAppConnected();
        void onAppDisconnected();
        void onAppMessage(String message);
        void onServerStarted();
        void onServerError(Exception e);
        void onLogUpdate(String msg);
    }

    /**
     * Binds on every interface at the given port. Reuse-address lets a restart bind again quickly,
     * and no-delay sends the small JSON frames without batching. A lost-connection timeout of 0
     * turns off the library's own liveness check, leaving pings and heartbeats to the timers in
     * this class.
     */
    public DGLabEmbeddedServer(int port, EmbeddedServerListener listener) {
        super(new InetSocketAddress(port), buildDrafts());
        // The listener must be assigned before regenerateSessionId runs, because that call logs
        // and log calls the listener.
        this.listener = listener;
        setReuseAddr(true);
        setTcpNoDelay(true);
        setConnectionLostTimeout(0);
        regenerateSessionId();
    }

    /**
     * Offers only DgLabDraft, so every handshake, V3 or V4, goes through its header override.
     */
    private static List<Draft> buildDrafts() {
        List<Draft> drafts = new ArrayList<>();
        drafts.add(new DgLabDraft());
        return drafts;
    }

    /**
     * Creates an 8-hex-character tid from 4 random bytes and registers a controller session for it
     * at once. That way a QR code shown right after construction already points at a live session.
     */
    private void regenerateSessionId() {
        this.sessionClientId = generateShortId(4);
        registerControllerByTid(this.sessionClientId);
    }

    /**
     * Registering an id that already exists replaces the old session with a new active one. The
     * new id also becomes the active controller.
     */
    private V4ControllerSession registerControllerByTid(String controllerId) {
        V4ControllerSession session = new V4ControllerSession(controllerId);
        controllerSessions.put(controllerId, session);
        activeControllerId = controllerId;
        log("[V4-CONTROLLER] registered id=" + controllerId + " createTime=" + session.createTime + " totalRegistered=" + controllerSessions.size());
        log("[V4-LIFECYCLE] controller session created, controllersById[" + controllerId + "] = V4ControllerSession");
        return session;
    }

    /**
     * Prefers the session named by activeControllerId while it is active. Otherwise it scans in
     * insertion order, adopts the first active session as the new active id, and returns it. It
     * returns null when the active id is null or no session is active. For example, with sessions
     * x (inactive) and y (active) and active id x, it switches to y.
     */
    private V4ControllerSession getActiveController() {
        if (activeControllerId == null) return null;
        V4ControllerSession session = controllerSessions.get(activeControllerId);
        if (session != null && session.active) return session;
        for (V4ControllerSession s : controllerSessions.values()) {
            if (s.active) { activeControllerId = s.controllerId; return s; }
        }
        return null;
    }

    /**
     * Builds a diagnostic listing such as "[x:inactive, y*]". Here :inactive marks a deactivated
     * session and * marks activeControllerId; an empty map gives "[]".
     */
    private String listRegisteredControllers() {
        if (controllerSessions.isEmpty()) return "[]";
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (Map.Entry<String, V4ControllerSession> e : controllerSessions.entrySet()) {
            if (!first) sb.append(", ");
            sb.append(e.getKey());
            if (!e.getValue().active) sb.append(":inactive");
            if (e.getKey().equals(activeControllerId)) sb.append("*");
            first = false;
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * log is called from WebSocket threads and timer threads. The synchronized wrapper makes each
     * add and remove atomic, and getConnectionLog hands out a copy taken at call time.
     */
    private final List<String> connectionLog = Collections.synchronizedList(new ArrayList<>());

    public List<String> getConnectionLog() {
        return new ArrayList<>(connectionLog);
    }

    /**
     * Keeps the newest 50 entries: adding the 51st drops index 0. Each message also goes to the
     * game logger and to listener.onLogUpdate, so a listener that called back into log would
     * recurse.
     */
    private void log(String msg) {
        IxteVanNeoForge.getLogger().info("[DGLab-WS] {}", msg);
        connectionLog.add(msg);
        if (connectionLog.size() > 50) {
            connectionLog.remove(0);
        }
        listener.onLogUpdate(msg);
    }

    public String getQrCodeContent() {
        String ip = resolveConnectionHost();
        String wsUrl = "ws://" + ip + ":" + getPort() + "/v4/?tid=" + sessionClientId;
        V4ControllerSession existing = controllerSessions.get(sessionClientId);
        boolean needReRegister = (existing == null) || !existing.active;
        if (needReRegister) {
            log("[V4-QR] controller not registered or inactive, registering (tid=" + sessionClientId + " existing=" + (existing != null ? existing.controllerId : "null") + " active=" + (existing != null && existing.active) + ")");
            registerControllerByTid(sessionClientId);
        }
        log("[V4-QR] tid=" + sessionClientId + " url=" + wsUrl);
        log("[V4-QR] controllerActive=" + (getActiveController() != null) + " registeredControllers=" + listRegisteredControllers());
        return QR_PREFIX_V4 + URLEncoder.encode(wsUrl, StandardCharsets.UTF_8);
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Needs isBound, so for V3 this stays false until the bind exchange succeeds. For V4 it is
     * true from handleV4Open onward.
     */
    public boolean isConnected() {
        return isBound && connectedClient != null && connectedClient.isOpen();
    }

    /**
     * For V4, it queues clear and zero-intensity requests for both channels, but only when a slot
     * id is known. sendV4Request drops them unless the handshake is READY. For V3, it sends a bind
     * frame with status 500 to the bound app and then waits 200 ms before returning. Exceptions on
     * that path are swallowed.
     */
    public void sendDisconnectToApp() {
        if (protocolVersion == ProtocolVersion.V4) {
            if (connectedClient != null && connectedClient.isOpen() && v4DeviceSlotId != null) {
                log("[V4-STOP] Sending clear and force zero intensity on disconnect...");
                sendV4Clear(V4_CHANNEL_A);
                sendV4Clear(V4_CHANNEL_B);
                forceSetIntensityToZero(V4_CHANNEL_A);
                forceSetIntensityToZero(V4_CHANNEL_B);
            }
            return;
        }
        if (connectedClient != null && connectedClient.isOpen() && frontendId != null && connectedAppId != null) {
            try {
                String unbindMsg = "{\"type\":\"bind\",\"clientId\":\"" + frontendId + "\",\"targetId\":\"" + connectedAppId + "\",\"message\":\"500\",\"statusCode\":500}";
                connectedClient.send(unbindMsg);
                log("Sent disconnect notice to APP");
                Thread.sleep(200);
            } catch (Exception ignored) {}
        }
    }

    private Timer heartbeatTimer = null;
    private Timer wsPingTimer = null;
    private Timer strengthResetTimer = null;

    /**
     * The order matters. isRunning is cleared first so the later onClose does not notify the
     * listener. Timers stop before the goodbye frames are sent. connectedClient is detached before
     * closing, so onClose sees no bound client and skips its own field reset, which is done here
     * instead. The close then waits up to 30 × 100 ms for the close handshake before forcing it.
     */
    public void stopServer() {
        this.isRunning = false;
        this.isBound = false;
        cancelHandshakeTimeout();
        stopHeartbeat();
        stopWsPing();
        if (strengthResetTimer != null) {
            try { strengthResetTimer.cancel(); } catch (Exception ignored) {}
            strengthResetTimer = null;
        }
        // Must run while connectedClient is still set and open, since sendDisconnectToApp and
        // sendFrame both read it.
        sendDisconnectToApp();
        try { Thread.sleep(500); } catch (InterruptedException ignored) {}
        WebSocket clientToClose = connectedClient;
        connectedClient = null;
        if (clientToClose != null && clientToClose.isOpen()) {
            try {
                clientToClose.close(1000, "Server shutting down");
                for (int i = 0; i < 30 && clientToClose.isOpen(); i++) {
                    Thread.sleep(100);
                }
                if (clientToClose.isOpen()) {
                    clientToClose.closeConnection(1000, "Force close");
                }
            } catch (Exception ignored) {}
        }
        this.connectedAppId = null;
        this.appAssignedId = null;
        this.frontendId = null;
        this.v4AppClientId = null;
        this.v4DeviceSlotId = null;
        this.v4NotifiedConnected = false;
        this.v4FirstReceivedFrame = null;
        this.v4HandshakeState = V4HandshakeState.CONNECTING;
        this.v4StateEnterTime = 0;
        this.isBound = false;
        this.currentIntensityA = 0;
        this.currentIntensityB = 0;
        // Deactivates and then removes every controller session. Any later V4 open fails with
        // controller_not_found until getQrCodeContent registers the tid again.
        for (V4ControllerSession s : controllerSessions.values()) {
            s.active = false;
            log("[V4-CONTROLLER] session deactivated on stopServer, controllerId=" + s.controllerId);
        }
        controllerSessions.clear();
        activeControllerId = null;
        // stop(3000) gives the library three seconds to shut down. If interrupted, the flag is
        // restored and an immediate stop is attempted.
        try {
            stop(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            try { stop(0); } catch (Exception ignored) {}
        }
        log("Server stopped");
    }

    /**
     * The QR host is resolved in order. First, loopback when the runtime looks like Android. Next,
     * a manualIp from config, which must be non-blank, not "localhost" and a valid dotted IPv4.
     * Last, interface auto-detection. An invalid manual value only logs a warning and falls
     * through to auto-detection.
     */
    private String resolveConnectionHost() {
        boolean isAndroid = isAndroidEnvironment();
        if (isAndroid) {
            IxteVanNeoForge.getLogger().info("[DGLab-WS] Android environment detected, using loopback 127.0.0.1");
            return "127.0.0.1";
        }
        String manualIp = IxteVanConfig.INSTANCE.manualIp;
        if (manualIp != null && !manualIp.trim().isEmpty() && !"localhost".equalsIgnoreCase(manualIp.trim())) {
            String trimmed = manualIp.trim();
            if (isValidIpv4(trimmed)) {
                return trimmed;
            }
            IxteVanNeoForge.getLogger().warn("Invalid manualIp '{}', falling back to auto-detect", trimmed);
        }
        return getLocalIpAddress();
    }

    /**
     * Uses property heuristics, each compared in lower case. The vendor or runtime name containing
     * "android", a working directory under shared-storage paths, or a home directory under
     * /data/data/ or containing launcher-specific substrings all count as Android.
     */
    private boolean isAndroidEnvironment() {
        String vendor = System.getProperty("java.vendor", "").toLowerCase();
        String runtime = System.getProperty("java.runtime.name", "").toLowerCase();
        if (vendor.contains("android") || runtime.contains("android")) return true;
        String userDir = System.getProperty("user.dir", "").toLowerCase();
        if (userDir.contains("/storage/emulated/") || userDir.contains("/sdcard/")) return true;
        String home = System.getProperty("user.home", "").toLowerCase();
        if (home.contains("/data/data/") || home.contains("fcl") || home.contains("pojav")) return true;
        return false;
    }

    private boolean isValidIpv4(String ip) {
        if (ip == null) return false;
        String[] parts = ip.split("\\.");
        if (parts.length != 4) return false;
        for (String part : parts) {
            try {
                int num = Integer.parseInt(part);
                if (num < 0 || num > 255) return false;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    private String getLocalIpAddress() {
        try {
            List<java.net.NetworkInterface> interfaces = Collections.list(java.net.NetworkInterface.getNetworkInterfaces());
            List<String> allIps = new ArrayList<>();
            for (java.net.NetworkInterface ni : interfaces) {
                if (ni.isLoopback() || !ni.isUp()) continue;
                String niName = ni.getName() != null ? ni.getName().toLowerCase() : "";
                // Hotspot detection is a substring test on the lower-cased interface name, so any
                // name containing "ap" is skipped as well.
                boolean isHotspot = niName.contains("ap") || niName.contains("softap") ||
                                    niName.contains("p2p") || niName.contains("wlan1") ||
                                    niName.contains("eth1");
                for (java.net.InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) continue;
                    if (addr instanceof java.net.Inet4Address) {
                        String ip = addr.getHostAddress();
                        allIps.add(niName + " -> " + ip);
                        if (!isHotspot) {
                            if (ip.startsWith("10.") ||
                                (ip.startsWith("172.") && Integer.parseInt(ip.split("\\.")[1]) >= 16 && Integer.parseInt(ip.split("\\.")[1]) <= 31) ||
                                ip.startsWith("192.168.")) {
                                IxteVanNeoForge.getLogger().info("[DGLab-WS] Selected IP: {} ({})", ip, niName);
                                return ip;
                            }
                        }
                    }
                }
            }
            // This pass drops the private-range test and is reached only when the first pass found
            // no private IPv4 on a non-hotspot interface.
            for (java.net.NetworkInterface ni : interfaces) {
                if (ni.isLoopback() || !ni.isUp()) continue;
                String niName = ni.getName() != null ? ni.getName().toLowerCase() : "";
                boolean isHotspot = niName.contains("ap") || niName.contains("softap") ||
                                    niName.contains("p2p") || niName.contains("wlan1") ||
                                    niName.contains("eth1");
                if (isHotspot) continue;
                for (java.net.InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr.isLoopbackAddress() && addr instanceof java.net.Inet4Address) continue;
                    if (addr instanceof java.net.Inet4Address) {
                        IxteVanNeoForge.getLogger().info("[DGLab-WS] Selected IP (fallback): {} ({})", addr.getHostAddress(), niName);
                        return addr.getHostAddress();
                    }
                }
            }
            IxteVanNeoForge.getLogger().warn("[DGLab-WS] No suitable non-hotspot IP found. All detected: {}", String.join(", ", allIps));
        } catch (Exception e) {
            IxteVanNeoForge.getLogger().error("Failed to get local IP", e);
        }
        return "127.0.0.1";
    }

    /**
     * Probes by binding a ServerSocket and closing it straight away, so true only means the port
     * was free at that moment.
     */
    public static boolean isPortAvailable(int port) {
        try (ServerSocket ss = new ServerSocket(port)) {
            ss.setReuseAddress(true);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onStart() {
        this.isRunning = true;
        log("Server started on port " + getPort() + " sessionId=" + sessionClientId);
        listener.onServerStarted();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor();
        log("[V4-LIFECYCLE] OPEN_START conn=" + conn.getRemoteSocketAddress() + " path=" + path);
        log("Connection from " + conn.getRemoteSocketAddress() + " path=" + path);
        if (path != null && (path.contains("tid=") || path.contains("targetId="))) {
            StringBuilder hdrs = new StringBuilder();
            try {
                java.util.Iterator<String> it = handshake.iterateHttpFields();
                while (it.hasNext()) {
                    String name = it.next();
                    hdrs.append(name).append("=").append(handshake.getFieldValue(name)).append("; ");
                }
            } catch (Exception ignored) {}
            log("[V4-HTTP] client request headers: " + hdrs);
            String reqProtocol = safeGetField(handshake, "Sec-WebSocket-Protocol");
            String reqExtensions = safeGetField(handshake, "Sec-WebSocket-Extensions");
            String reqVersion = safeGetField(handshake, "Sec-WebSocket-Version");
            String reqKey = safeGetField(handshake, "Sec-WebSocket-Key");
            String reqUserAgent = safeGetField(handshake, "User-Agent");
            String reqConnection = safeGetField(handshake, "Connection");
            String reqUpgrade = safeGetField(handshake, "Upgrade");
            String reqHost = safeGetField(handshake, "Host");
            log("[V4-HTTP] Sec-WebSocket-Protocol=" + reqProtocol);
            log("[V4-HTTP] Sec-WebSocket-Extensions=" + reqExtensions);
            log("[V4-HTTP] Sec-WebSocket-Version=" + reqVersion);
            log("[V4-HTTP] Sec-WebSocket-Key=" + reqKey);
            log("[V4-HTTP] User-Agent=" + reqUserAgent);
            log("[V4-HTTP] Connection=" + reqConnection);
            log("[V4-HTTP] Upgrade=" + reqUpgrade);
            log("[V4-HTTP] Host=" + reqHost);
            // Recomputes the accept value from the client key only so the logged response can be
            // checked against the key; the library writes the real header.
            String computedAccept = computeWebSocketAccept(reqKey);
            boolean reqConnHasClose = reqConnection != null && reqConnection.toLowerCase().contains("close");
            String respConn = reqConnHasClose ? "Upgrade, keep-alive" : "Upgrade";
            log("[V4-HTTP-RESPONSE] === 101 Switching Protocols (DgLabDraft override) ===");
            log("[V4-HTTP-RESPONSE] HTTP/1.1 101 Switching Protocols");
            log("[V4-HTTP-RESPONSE] Upgrade: websocket");
            log("[V4-HTTP-RESPONSE] Connection: " + respConn + " (reqConn=" + reqConnection + " hasClose=" + reqConnHasClose + ")");
            log("[V4-HTTP-RESPONSE] Sec-WebSocket-Protocol: <absent>");
            log("[V4-HTTP-RESPONSE] Sec-WebSocket-Extensions: <absent>");
            log("[V4-HTTP-RESPONSE] Sec-WebSocket-Accept: " + computedAccept + " (computed from key=" + reqKey + ")");
            log("[V4-COMPARE] === DgLabDraft vs Bun vs Original Draft_6455 ===");
            log("[V4-COMPARE] [bun]     Connection: Upgrade");
            log("[V4-COMPARE] [dglab]   Connection: " + respConn + (reqConnHasClose ? " (CUSTOM: okhttp-close fix applied)" : ""));
            log("[V4-COMPARE] [original] Connection: " + (reqConnection != null ? reqConnection : "Upgrade") + " (would echo client value verbatim)");
            log("[V4-COMPARE] [dglab] Sec-WebSocket-Accept: " + computedAccept);
            log("[V4-COMPARE] [bun]  Sec-WebSocket-Accept: <same algorithm, same value if key matches>");
            log("[V4-COMPARE] Root cause analysis: okhttp/3.14.9 sets Connection=Upgrade,close.");
            log("[V4-COMPARE] Draft_6455 originally echoes 'Upgrade, close' back.");
            log("[V4-COMPARE] okhttp sees close in response and immediately closes TCP after 101.");
            log("[V4-COMPARE] This manifests as code=1006 remote=true elapsedMs=3~6ms lastReceived=null.");
            log("[V4-COMPARE] Fix: DgLabDraft.postProcessHandshakeResponseAsServer rewrites to keep-alive.");
            log("[V4-RFC6455] === 101 Response Compliance Check ===");
            boolean connHasUpgrade = respConn != null && respConn.toLowerCase().contains("upgrade");
            log("[V4-RFC6455] Connection contains 'Upgrade': " + connHasUpgrade + " (RFC6455 4.2.2 requires)");
            log("[V4-RFC6455] Upgrade header: websocket (RFC6455 4.2.2 requires)");
            log("[V4-RFC6455] Sec-WebSocket-Accept computed: " + computedAccept + " (RFC6455 4.2.2: base64(sha1(key + '258EAFA5-E914-47DA-95CA-C5AB0DC85B11')))");
            log("[V4-RFC6455] Connection has 'keep-alive': " + respConn.contains("keep-alive") + " (non-standard for WebSocket, may confuse some clients)");
            log("[V4-RFC6455] Extra HTTP content: <none> (java-websocket only sends headers)");
            log("[V4-RFC6455] onOpen timing: java-websocket calls onOpen AFTER 101 response is written to socket");
            log("[V4-RFC6455] NOTE: 101 response is sent by Draft_6455 before onOpen is called");
            log("[V4-RFC6455] NOTE: hello frame is sent inside onOpen, AFTER 101 response is already flushed");
        }
        // An open, bound client wins: the newcomer gets an error frame and is closed. Its later
        // onClose hits the "not the bound client" guard and leaves the bound client untouched.
        if (isBound && connectedClient != null && connectedClient.isOpen()) {
            log("Rejected: already bound, closing");
            conn.send("{\"type\":\"error\",\"message\":\"400\"}");
            conn.close();
            return;
        }
        // An open but unbound socket is closed with 1000 and replaced. That is typically a V3 app
        // that never completed bind.
        if (connectedClient != null && connectedClient.isOpen() && !isBound) {
            log("Replacing stale connection");
            try { connectedClient.close(1000, "Replaced by new connection"); } catch (Exception ignored) {}
        }
        connectedClient = conn;
        log("[V4-LIFECYCLE] OPEN conn stored, isBound=" + isBound + " connectedClient=" + (connectedClient != null ? "set" : "null") + " isOpen=" + (connectedClient != null && connectedClient.isOpen()));
        // The protocol is decided by the same substring test used for logging. For example,
        // /v4/?tid=ab12cd34 selects V4, while / or /abc selects V3.
        if (path != null && (path.contains("tid=") || path.contains("targetId="))) {
            protocolVersion = ProtocolVersion.V4;
            handleV4Open(conn, path);
        } else {
            protocolVersion = ProtocolVersion.V3;
            handleV3Open(conn);
        }
        log("[V4-LIFECYCLE] OPEN_END conn=" + conn.getRemoteSocketAddress());
    }

    /**
     * Marks the connection unbound and offers the app a fresh UUID. The bind offer goes out 150 ms
     * later on its own thread, and only if the socket is still open then.
     */
    private void handleV3Open(WebSocket conn) {
        isBound = false;
        this.frontendId = sessionClientId;
        this.appAssignedId = UUID.randomUUID().toString();
        log("V3: frontendId=" + frontendId + " appAssignedId=" + appAssignedId);
        final String bindMsg = "{\"type\":\"bind\",\"clientId\":\"" + appAssignedId + "\",\"targetId\":\"\",\"message\":\"targetId\"}";
        new Thread(() -> {
            try { Thread.sleep(150); } catch (InterruptedException ignored) {}
            if (conn.isOpen()) {
                conn.send(bindMsg);
                log("Sent initial bind to APP: assignedId=" + appAssignedId);
            }
        }, "DGLab-BindSend").start();
    }

    /**
     * isBound is set immediately, so V4 counts as connected before the app has said anything.
     * Timing and handshake fields are reset for this connection before the tid is parsed.
     */
    private void handleV4Open(WebSocket conn, String requestPath) {
        isBound = true;
        v4AppClientId = generateShortId(4);
        v4ConnectTime = System.currentTimeMillis();
        v4StateEnterTime = v4ConnectTime;
        v4FirstReceivedFrame = null;
        v4HandshakeState = V4HandshakeState.CONNECTING;
        String urlTid = null;
        log("[V4-TID-PARSE] requestPath=" + requestPath);
        // Takes the text after the first "tid=" up to the next "&" or the end. For example,
        // "/v4/?tid=ab12cd34&x=1" gives "ab12cd34". A path with only targetId= leaves urlTid null.
        try {
            if (requestPath != null) {
                int tidIdx = requestPath.indexOf("tid=");
                if (tidIdx >= 0) {
                    int start = tidIdx + 4;
                    int end = requestPath.indexOf("&", start);
                    if (end < 0) end = requestPath.length();
                    urlTid = requestPath.substring(start, end);
                }
            }
        } catch (Exception ignored) {}
        log("[V4-TID-PARSE] urlTid=" + urlTid + " sessionClientId=" + sessionClientId + " match=" + (urlTid != null && urlTid.equals(sessionClientId)));
        // A missing or empty tid falls back to sessionClientId. An app that connected by targetId=
        // therefore attaches to the current session.
        final String controllerIdForAttach = (urlTid != null && !urlTid.isEmpty()) ? urlTid : sessionClientId;
        log("[V4-LIFECYCLE] OPEN_START conn=" + conn.getRemoteSocketAddress() +
            " appClientId=" + v4AppClientId + " urlTid=" + urlTid +
            " sessionClientId=" + sessionClientId + " controllerIdForAttach=" + controllerIdForAttach +
            " connectTime=" + v4ConnectTime);
        log("[V4-STATE] OPEN appClientId=" + v4AppClientId + " controllerId=" + controllerIdForAttach);
        V4ControllerSession session = controllerSessions.get(controllerIdForAttach);
        boolean tidMatches = session != null && session.active;
        log("[V4-ATTACH] requestedTid=" + controllerIdForAttach + " urlTid=" + urlTid + " sessionClientId=" + sessionClientId + " found=" + tidMatches + " sessionActive=" + (session != null && session.active) + " registeredControllers=" + listRegisteredControllers());
        // An unknown or inactive tid gets a controller_not_found error frame and a 4001 close. The
        // fields already set are cleared when onClose runs for this socket.
        if (!tidMatches) {
            String errorJson = "{\"type\":\"error\",\"code\":\"controller_not_found\"}";
            sendFrame(errorJson);
            log("[V4-STATE] ERROR_SENT controller_not_found tid=" + controllerIdForAttach + " registeredControllers=" + listRegisteredControllers());
            try { conn.close(4001, "controller_not_found"); } catch (Exception ignored) {}
            return;
        }
        // hello carries the new app client id and is sent synchronously on the WebSocket thread.
        // The before and after timestamps feed the close and error diagnostics.
        String helloJson = "{\"type\":\"hello\",\"clientId\":\"" + v4AppClientId + "\"}";
        v4HelloSendStartMs = System.currentTimeMillis();
        sendFrame(helloJson);
        v4HelloSendEndMs = System.currentTimeMillis();
        log("[V4-HANDSHAKE] hello sent clientId=" + v4AppClientId + " (被控方ID, immediate)" +
            " sendStartMs=" + v4HelloSendStartMs + " sendEndMs=" + v4HelloSendEndMs +
            " sendDurationMs=" + (v4HelloSendEndMs - v4HelloSendStartMs) +
            " elapsedSinceConnectMs=" + (v4HelloSendStartMs - v4ConnectTime) +
            " thread=" + Thread.currentThread().getName());
        transitionTo(V4HandshakeState.HELLO_SENT, "hello sent");
        // controller_attached carries the controller tid and is sent right after hello. The state
        // moves to CONTROLLER_ATTACHED_SENT only after that send returns.
        String attachedJson = "{\"type\":\"controller_attached\",\"clientId\":\"" + controllerIdForAttach + "\"}";
        long attachedStartMs = System.currentTimeMillis();
        sendFrame(attachedJson);
        long attachedEndMs = System.currentTimeMillis();
        log("[V4-HANDSHAKE] controller_attached sent clientId=" + controllerIdForAttach + " (控制方ID/tid, immediate)" +
            " sendStartMs=" + attachedStartMs + " sendEndMs=" + attachedEndMs +
            " sendDurationMs=" + (attachedEndMs - attachedStartMs) +
            " elapsedSinceHelloMs=" + (attachedStartMs - v4HelloSendEndMs) +
            " thread=" + Thread.currentThread().getName());
        transitionTo(V4HandshakeState.CONTROLLER_ATTACHED_SENT, "controller_attached sent");
        session.onClientAttached(v4AppClientId);
        log("[V4-LIFECYCLE] controller found, attachClient complete");
        // Schedules a single devices.get 150 ms later on a daemon timer that cancels itself after
        // running. sendDevicesGetToApp does not check the handshake state, so this request goes
        // out even though the state is WAIT_APP by then.
        Timer devicesGetTimer = new Timer("DGLab-V4DevicesGet", true);
        devicesGetTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendDevicesGetToApp();
                devicesGetTimer.cancel();
            }
        }, 150);
        transitionTo(V4HandshakeState.WAIT_APP, "waiting for APP devices.snapshot");
        log("[V4-STATE] WAIT_APP waiting APP devices.snapshot");
        // The 30-second timeout only logs when READY has not been reached; it never closes the
        // socket. Heartbeat and ping timers start regardless of the handshake outcome.
        startHandshakeTimeout(30000, "wait_app");
        startV4Heartbeat();
        startV4WsPing();
    }

    /**
     * Replaces any pending timeout. The task reads the handshake state when it fires, so reaching
     * READY first keeps it silent even if cancellation is missed.
     */
    private void startHandshakeTimeout(long timeoutMs, String stage) {
        cancelHandshakeTimeout();
        v4HandshakeTimer = new Timer("DGLab-V4HandshakeTimeout", true);
        v4HandshakeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                long dwellMs = getStateDwellMs();
                long elapsed = v4ConnectTime > 0 ? (System.currentTimeMillis() - v4ConnectTime) : -1;
                if (v4HandshakeState != V4HandshakeState.READY) {
                    log("[V4-TIMEOUT] stage=" + stage + " state=" + v4HandshakeState +
                        " stateDwellMs=" + dwellMs +
                        " elapsedSinceConnectMs=" + elapsed +
                        " lastSent=" + (lastSentFrame != null ? lastSentFrame : "null") +
                        " lastReceived=" + (lastReceivedFrame != null ? lastReceivedFrame : "null") +
                        " firstReceived=" + (v4FirstReceivedFrame != null ? v4FirstReceivedFrame : "null") +
                        " reason=WAIT_APP_TIMEOUT_NO_RESPONSE");
                }
            }
        }, timeoutMs);
    }

    private void cancelHandshakeTimeout() {
        if (v4HandshakeTimer != null) {
            try { v4HandshakeTimer.cancel(); } catch (Exception ignored) {}
            v4HandshakeTimer = null;
        }
    }

    /**
     * Records the time spent in the old state before switching. For example, entering at 1000 ms
     * and transitioning at 1150 ms logs dwellMs=150; a zero entry time logs 0.
     */
    private void transitionTo(V4HandshakeState newState, String reason) {
        V4HandshakeState old = v4HandshakeState;
        long now = System.currentTimeMillis();
        long dwellMs = v4StateEnterTime > 0 ? (now - v4StateEnterTime) : 0;
        v4HandshakeState = newState;
        v4StateEnterTime = now;
        log("[V4-STATE-TRANSITION] " + old + " -> " + newState +
            " dwellMs=" + dwellMs + " reason=" + reason +
            " elapsedSinceConnectMs=" + (v4ConnectTime > 0 ? (now - v4ConnectTime) : -1));
    }

    private long getStateDwellMs() {
        return v4StateEnterTime > 0 ? (System.currentTimeMillis() - v4StateEnterTime) : 0;
    }

    /**
     * Builds a one-line diagnosis. When the app never sent a frame, a close within 100 ms of
     * connecting is blamed on the HTTP exchange. Otherwise the reason depends on the handshake
     * state and on whether the close was remote. Any received frame yields
     * APP_CLOSED_AFTER_COMMUNICATION. Code 1006 adds a tag: reason text containing "reset", then
     * remote, then local.
     */
    private String diagnoseCloseReason(int code, String reason, boolean remote, long elapsedMs, long stateDwellMs) {
        StringBuilder sb = new StringBuilder();
        sb.append("code=").append(code);
        sb.append(" remote=").append(remote);
        sb.append(" state=").append(v4HandshakeState);
        sb.append(" elapsedMs=").append(elapsedMs);
        sb.append(" stateDwellMs=").append(stateDwellMs);
        if (v4FirstReceivedFrame == null) {
            if (elapsedMs < 100) {
                sb.append(" reason=APP_CLOSED_BEFORE_ANY_RESPONSE (likely HTTP/header issue)");
            } else if (v4HandshakeState == V4HandshakeState.HELLO_SENT) {
                if (remote) {
                    sb.append(" reason=APP_REJECTED_HELLO (APP disconnected during HELLO_SENT without sending any frame, likely APP rejected hello frame or protocol version)");
                } else {
                    sb.append(" reason=LOCAL_CLOSE_DURING_HELLO_SENT (local TCP reset, possibly APP crashed after receiving hello)");
                }
            } else if (v4HandshakeState == V4HandshakeState.CONTROLLER_ATTACHED_SENT) {
                if (remote) {
                    sb.append(" reason=APP_REJECTED_CONTROLLER_ATTACHED (APP disconnected during CONTROLLER_ATTACHED_SENT, likely rejected controller_attached frame)");
                } else {
                    sb.append(" reason=LOCAL_CLOSE_DURING_ATTACHED (local TCP reset, possibly APP crashed after receiving controller_attached)");
                }
            } else if (v4HandshakeState == V4HandshakeState.WAIT_APP) {
                if (remote) {
                    sb.append(" reason=APP_REJECTED_HANDSHAKE (APP disconnected during WAIT_APP without sending any frame, likely received unexpected message frame during initialization)");
                } else {
                    sb.append(" reason=LOCAL_CLOSE_DURING_WAIT_APP (local TCP reset from APP, possibly APP crashed during initialization)");
                }
            } else {
                sb.append(" reason=APP_NO_RESPONSE_IN_STATE_" + v4HandshakeState);
            }
        } else {
            sb.append(" reason=APP_CLOSED_AFTER_COMMUNICATION (firstFrame=" + v4FirstReceivedFrame + ")");
        }
        if (code == 1006) {
            if (reason != null && reason.contains("reset")) {
                sb.append(" [TCP_RST] APP sent RST, likely uncaught exception in APP onMessage handler");
            } else if (remote) {
                sb.append(" [REMOTE_CLOSE] APP initiated close without close frame");
            } else {
                sb.append(" [LOCAL_CLOSE] Server detected connection broken");
            }
        }
        return sb.toString();
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        log("Received: " + message);
        if (protocolVersion == ProtocolVersion.V4) {
            handleV4Message(message);
        } else {
            handleV3Message(message);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        v4CloseTimeMs = System.currentTimeMillis();
        long elapsed = v4ConnectTime > 0 ? (v4CloseTimeMs - v4ConnectTime) : -1;
        long closeAfterHelloMs = v4HelloSendEndMs > 0 ? (v4CloseTimeMs - v4HelloSendEndMs) : Long.MIN_VALUE;
        log("[V4-LIFECYCLE] CLOSE_START code=" + code + " reason=" + reason + " remote=" + remote +
            " thread=" + Thread.currentThread().getName() +
            " closeTimeMs=" + v4CloseTimeMs +
            " elapsedSinceConnectMs=" + elapsed +
            " closeAfterHelloMs=" + (closeAfterHelloMs == Long.MIN_VALUE ? "HELLO_NOT_SENT" : closeAfterHelloMs) +
            " helloSendEndMs=" + (v4HelloSendEndMs > 0 ? v4HelloSendEndMs : "null") +
            " helloSent=" + (v4HelloSendEndMs > 0 ? "true" : "false"));
        log("Closed: code=" + code + " reason=" + reason + " remote=" + remote);
        if (protocolVersion == ProtocolVersion.V4) {
            // elapsed is -1 when no V4 connect time exists. closeAfterHelloMs uses Long.MIN_VALUE
            // as a marker for no hello send time.
            long stateDwell = getStateDwellMs();
            log("V4-DEBUG: onClose code=" + code + " reason=" + reason + " remote=" + remote +
                " elapsedMs=" + elapsed + " state=" + v4HandshakeState +
                " stateDwellMs=" + stateDwell +
                " appClientId=" + (v4AppClientId != null ? v4AppClientId : "null") +
                " controllerId=" + (sessionClientId != null ? sessionClientId : "null") +
                " lastSent=" + (lastSentFrame != null ? lastSentFrame : "null") +
                " lastReceived=" + (lastReceivedFrame != null ? lastReceivedFrame : "null") +
                " firstReceived=" + (v4FirstReceivedFrame != null ? v4FirstReceivedFrame : "null") +
                " helloSent=" + (v4HelloSendEndMs > 0 ? "true" : "false") +
                " closeAfterHelloMs=" + (closeAfterHelloMs == Long.MIN_VALUE ? "N/A" : closeAfterHelloMs));
            String closeReason = diagnoseCloseReason(code, reason, remote, elapsed, stateDwell);
            log("[V4-CLOSE-DIAGNOSIS] " + closeReason);
            log("[V4-LIFECYCLE] CLOSE_STACK:");
            try {
                throw new Exception("close stack trace");
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String[] lines = sw.toString().split("\n");
                int limit = Math.min(lines.length, 15);
                for (int i = 0; i < limit; i++) {
                    log("  " + lines[i].trim());
                }
            }
        }
        // 被拒绝的或被替换掉的旧连接关闭：当前已绑定的客户端不受影响
        if (connectedClient != null && connectedClient != conn) {
            log("[V4-LIFECYCLE] CLOSE_END (not the bound client)");
            return;
        }
        // Timers stop on every close that passes the guard, including when connectedClient is
        // already null after stopServer.
        cancelHandshakeTimeout();
        stopHeartbeat();
        stopWsPing();
        if (strengthResetTimer != null) {
            try { strengthResetTimer.cancel(); } catch (Exception ignored) {}
            strengthResetTimer = null;
        }
        // Field reset happens only when this socket is still the stored client. After stopServer
        // has detached the client, this block is skipped because stopServer does the same reset
        // itself.
        if (connectedClient == conn) {
            connectedClient = null;
            connectedAppId = null;
            appAssignedId = null;
            frontendId = null;
            v4AppClientId = null;
            v4DeviceSlotId = null;
            v4NotifiedConnected = false;
            v4FirstReceivedFrame = null;
            v4HandshakeState = V4HandshakeState.CONNECTING;
            v4StateEnterTime = 0;
            isBound = false;
            currentIntensityA = 0;
            currentIntensityB = 0;
        }
        if (isRunning) {
            listener.onAppDisconnected();
        }
        log("[V4-LIFECYCLE] CLOSE_END");
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        long errorTimeMs = System.currentTimeMillis();
        long errorAfterHelloMs = v4HelloSendEndMs > 0 ? (errorTimeMs - v4HelloSendEndMs) : Long.MIN_VALUE;
        log("[V4-LIFECYCLE] ERROR conn=" + (conn != null ? conn.getRemoteSocketAddress() : "null") +
            " thread=" + Thread.currentThread().getName() +
            " errorTimeMs=" + errorTimeMs +
            " errorAfterHelloMs=" + (errorAfterHelloMs == Long.MIN_VALUE ? "HELLO_NOT_SENT" : errorAfterHelloMs) +
            " error=" + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        String[] lines = sw.toString().split("\n");
        int limit = Math.min(lines.length, 10);
        for (int i = 0; i < limit; i++) {
            log("  " + lines[i].trim());
        }
    }

    /**
     * Handles the V3 JSON envelope; a parse failure or wrong field type ends up in the catch and
     * is logged. bind succeeds only when message is "DGLAB" and frontendId is set, and then in one
     * of three shapes. For example, with frontendId ab12cd34, clientId ab12cd34 and targetId xyz,
     * connectedAppId becomes xyz.
     */
    private void handleV3Message(String message) {
        try {
            JsonObject json = gson.fromJson(message, JsonObject.class);
            if (json == null) {
                log("Invalid JSON");
                return;
            }
            String type = json.has("type") ? json.get("type").getAsString() : null;
            if ("bind".equals(type)) {
                String msgContent = json.has("message") ? json.get("message").getAsString() : null;
                String msgClientId = json.has("clientId") ? json.get("clientId").getAsString() : null;
                String msgTargetId = json.has("targetId") ? json.get("targetId").getAsString() : null;
                log("Bind request: clientId=" + msgClientId + " targetId=" + msgTargetId + " message=" + msgContent);
                boolean bindOk = false;
                if ("DGLAB".equals(msgContent) && frontendId != null) {
                    if (frontendId.equals(msgClientId)) {
                        connectedAppId = (msgTargetId != null && !msgTargetId.isEmpty()) ? msgTargetId : appAssignedId;
                        bindOk = true;
                        log("Bind V2: clientId=frontendId(" + frontendId + ") -> app=" + connectedAppId);
                    } else if (appAssignedId != null && appAssignedId.equals(msgTargetId)) {
                        connectedAppId = (msgClientId != null && !msgClientId.isEmpty()) ? msgClientId : appAssignedId;
                        bindOk = true;
                        log("Bind alt: targetId=appAssignedId(" + appAssignedId + ") -> app=" + connectedAppId);
                    } else if (appAssignedId != null && appAssignedId.equals(msgClientId)) {
                        connectedAppId = appAssignedId;
                        bindOk = true;
                        log("Bind alt2: clientId=appAssignedId(" + appAssignedId + ")");
                    }
                }
                // A successful bind answers with status 200, marks the connection bound, starts
                // the V3 heartbeat and notifies the listener. A second successful bind repeats all
                // four.
                if (bindOk) {
                    String successMsg = "{\"type\":\"bind\",\"clientId\":\"" + frontendId + "\",\"targetId\":\"" + connectedAppId + "\",\"message\":\"200\",\"statusCode\":200}";
                    connectedClient.send(successMsg);
                    log("Bind SUCCESS: frontendId=" + frontendId + " appId=" + connectedAppId);
                    isBound = true;
                    startV3Heartbeat();
                    listener.onAppConnected();
                } else {
                    log("Bind FAILED: frontendId=" + frontendId + " appAssignedId=" + appAssignedId + " got clientId=" + msgClientId + " targetId=" + msgTargetId + " message=" + msgContent);
                }
            } else if ("heartbeat".equals(type)) {
                // Echoes a heartbeat back, addressed to the bound app id, or to the assigned UUID
                // before bind.
                if (connectedClient != null && connectedClient.isOpen()) {
                    String hbTarget = connectedAppId != null ? connectedAppId : appAssignedId;
                    connectedClient.send("{\"type\":\"heartbeat\",\"clientId\":\"" + frontendId + "\",\"targetId\":\"" + hbTarget + "\",\"message\":\"200\"}");
                }
            } else if ("msg".equals(type)) {
                // Only the inner message string of a msg frame reaches the listener; other frame
                // types are ignored.
                String msgContent = json.has("message") ? json.get("message").getAsString() : null;
                if (msgContent != null) {
                    listener.onAppMessage(msgContent);
                }
            }
        } catch (Exception e) {
            log("Parse error: " + e.getMessage());
        }
    }

    /**
     * Records the frame, then parses only the fields needed for logging and decisions. A parse
     * failure leaves the type as "<parse_error>". The first "message" frame in WAIT_APP, whatever
     * its content, moves the handshake to READY and cancels the timeout. Only after that is the
     * payload routed, so handlers for that same frame already see READY.
     */
    private void handleV4Message(String message) {
        long recvTs = System.currentTimeMillis();
        long elapsed = v4ConnectTime > 0 ? (recvTs - v4ConnectTime) : -1;

        lastReceivedFrame = message;
        if (v4FirstReceivedFrame == null) {
            v4FirstReceivedFrame = message;
            log("[V4-FIRST-RECV] APP first message: " + message + " state=" + v4HandshakeState +
                " elapsedSinceConnectMs=" + elapsed +
                " stateDwellMs=" + getStateDwellMs());
        }

        log("[V4-RECV-RAW] " + message);
        log("[V4-RECV] state=" + v4HandshakeState + " elapsedSinceConnectMs=" + elapsed);

        String parsedType = "<parse_error>";
        String parsedT = "";
        String parsedM = "";
        String parsedEv = "";

        try {
            JsonObject json = com.google.gson.JsonParser.parseString(message).getAsJsonObject();
            parsedType = json.has("type") ? json.get("type").getAsString() : "(empty)";

            if ("message".equals(parsedType) && json.has("data")) {
                JsonObject data = json.getAsJsonObject("data");
                parsedT = data.has("t") ? data.get("t").getAsString() : "";
                parsedM = data.has("m") ? data.get("m").getAsString() : "";
                if ("ev".equals(parsedT) && data.has("ev")) {
                    parsedEv = data.get("ev").getAsString();
                }
            }

        } catch (Exception parseEx) {
            log("[V4-RECV] JSON parse failed: " + parseEx.getMessage());
        }

        log("[V4-RECV] type=" + parsedType +
            " t=" + (parsedT.isEmpty() ? "-" : parsedT) +
            " m=" + (parsedM.isEmpty() ? "-" : parsedM) +
            " ev=" + (parsedEv.isEmpty() ? "-" : parsedEv));

        boolean isBusinessMessage = "message".equals(parsedType);
        boolean isDevicesSnapshot = "message".equals(parsedType) && "ev".equals(parsedT) && "devices.snapshot".equals(parsedEv);

        if (isBusinessMessage && v4HandshakeState == V4HandshakeState.WAIT_APP) {
            transitionTo(V4HandshakeState.READY, "first business message");
            cancelHandshakeTimeout();
            log("[V4-STATE] WAIT_APP -> READY reason=first_business_message" +
                " t=" + (parsedT.isEmpty() ? "-" : parsedT) +
                " ev=" + (parsedEv.isEmpty() ? "-" : parsedEv) +
                " m=" + (parsedM.isEmpty() ? "-" : parsedM) +
                " isSnapshot=" + isDevicesSnapshot);
        }

        // Fires onAppConnected once per connection, on the first message handled while bound and
        // READY, which can be the very frame that caused the transition.
        if (isBound && !v4NotifiedConnected && v4HandshakeState == V4HandshakeState.READY) {
            v4NotifiedConnected = true;
            log("[V4-STATE] notifying upper layer onAppConnected (state=" + v4HandshakeState + ")");
            listener.onAppConnected();
        }

        // Reparses the frame and hands its data object to the active controller session. Without
        // an active session, for example after stopServer, the payload is dropped with a log line.
        if ("message".equals(parsedType)) {
            try {
                JsonObject json = com.google.gson.JsonParser.parseString(message).getAsJsonObject();
                if (json.has("data")) {
                    JsonObject data = json.getAsJsonObject("data");
                    V4ControllerSession activeSession = getActiveController();
                    if (activeSession != null) {
                        log("[V4-ROUTE] APP -> Controller, controllerId=" + activeSession.controllerId +
                            " op=" + parsedM +
                            " ev=" + parsedEv +
                            " state=" + v4HandshakeState);
                        activeSession.routeMessageFromApp(data);
                    } else {
                        log("[V4-ROUTE] controller session inactive, drop message");
                    }
                }
            } catch (Exception e) {
                log("V4 parse error: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        } else if ("ping".equals(parsedType)) {
            // Replies to a JSON-level ping with a JSON pong carrying the current time. This is
            // separate from the WebSocket control pings sent by startV4WsPing.
            sendFrame("{\"type\":\"pong\",\"ts\":" + System.currentTimeMillis() + "}");
            log("[V4-SEND] pong (reply to server-level ping)");
        } else if ("pong".equals(parsedType)) {
            log("[V4-RECV] server-level pong received, connection healthy");
        } else if ("heartbeat".equals(parsedType)) {
            log("[V4-RECV] APP heartbeat received (unexpected, server heartbeat is unilateral)");
        } else if ("<parse_error>".equals(parsedType)) {
            // already logged above
        } else {
            log("[V4-RECV] unknown frame type='" + parsedType + "', ignoring");
        }
    }

    /**
     * Dispatches on the RPC kind in "t": "resp" goes to handleV4Response, "ev" goes to
     * handleV4Event, and anything else is ignored.
     */
    private void handleV4Data(JsonObject data) {
        String t = data.has("t") ? data.get("t").getAsString() : "";
        if ("resp".equals(t)) {
            handleV4Response(data);
        } else if ("ev".equals(t)) {
            handleV4Event(data);
        }
    }

    /**
     * Any response whose result holds a devices array sets the slot id from the first device's
     * slotId. It overwrites an existing slot id, and an empty array leaves it as it was.
     */
    private void handleV4Response(JsonObject data) {
        String reqId = data.has("reqId") ? data.get("reqId").getAsString() : "-";
        String m = data.has("m") ? data.get("m").getAsString() : "-";
        log("[V4-RESP] reqId=" + reqId + " method=" + m + " hasResult=" + data.has("result"));
        if (!data.has("result")) return;
        JsonObject result = data.getAsJsonObject("result");
        if (result.has("devices")) {
            JsonArray devices = result.getAsJsonArray("devices");
            int count = devices.size();
            log("[V4-RESP] devices.get returned count=" + count);
            if (count > 0) {
                JsonObject device = devices.get(0).getAsJsonObject();
                if (device.has("slotId")) {
                    v4DeviceSlotId = device.get("slotId").getAsString();
                    log("[V4-STATE] SLOT_ID_ASSIGNED source=resp method=" + m + " slotId=" + v4DeviceSlotId);
                }
            }
        }
    }

    /**
     * A snapshot always replaces the slot id with the first device's slotId and reads limits and
     * intensities from that device only. The other devices are only logged.
     */
    private void handleV4Event(JsonObject data) {
        String ev = data.has("ev") ? data.get("ev").getAsString() : "";
        log("[V4-EVENT] ev=" + ev + " state=" + v4HandshakeState);
        switch (ev) {
            case "devices.snapshot":
                if (data.has("devices")) {
                    JsonArray devices = data.getAsJsonArray("devices");
                    int count = devices.size();
                    log("[V4-SNAPSHOT] devices.snapshot received count=" + count + " state=" + v4HandshakeState);
                    if (count > 0) {
                        JsonObject device = devices.get(0).getAsJsonObject();
                        if (device.has("slotId")) {
                            v4DeviceSlotId = device.get("slotId").getAsString();
                            log("[V4-STATE] SLOT_ID_ASSIGNED source=snapshot slotId=" + v4DeviceSlotId);
                        }
                        for (int i = 0; i < count; i++) {
                            JsonObject d = devices.get(i).getAsJsonObject();
                            log("[V4-SNAPSHOT] device[" + i + "]=" + d.toString());
                        }
                        parseDevicePropsAndSlotState(device);
                    }
                    log("[V4-SNAPSHOT] devices.snapshot processed, handshake complete, state=" + v4HandshakeState);
                } else {
                    log("[V4-SNAPSHOT] devices.snapshot with empty/null devices array");
                }
                break;
            // A patch sets the slot id only when none is known yet, so added devices never
            // displace the current slot.
            case "devices.patch":
                if (data.has("added")) {
                    JsonArray added = data.getAsJsonArray("added");
                    int addedCount = added.size();
                    log("[V4-EVENT] devices.patch added=" + addedCount);
                    if (addedCount > 0 && v4DeviceSlotId == null) {
                        JsonObject device = added.get(0).getAsJsonObject();
                        if (device.has("slotId")) {
                            v4DeviceSlotId = device.get("slotId").getAsString();
                            log("[V4-STATE] SLOT_ID_ASSIGNED source=patch slotId=" + v4DeviceSlotId);
                        }
                    }
                }
                break;
            // Each slot entry goes through the same props and slot-state parser as a snapshot
            // device.
            case "slots.patch":
                if (data.has("slots")) {
                    JsonArray slots = data.getAsJsonArray("slots");
                    for (int i = 0; i < slots.size(); i++) {
                        JsonObject slot = slots.get(i).getAsJsonObject();
                        parseDevicePropsAndSlotState(slot);
                    }
                }
                log("[V4-EVENT] slots.patch processed");
                break;
            default:
                log("[V4-EVENT] unknown ev='" + ev + "'");
                break;
        }
    }

    /**
     * Uses -1 to mean "not reported". For example, props {intensityA: 12} with
     * slotState.channelB.intensityMax = 80 sets currentIntensityA to 12, leaves B's intensity
     * alone and forwards limits (-1, 80). Wrong-typed fields throw, and the catch logs them
     * without applying the remaining values.
     */
    private void parseDevicePropsAndSlotState(JsonObject device) {
        try {
            int newLimitA = -1;
            int newLimitB = -1;
            int newIntensityA = -1;
            int newIntensityB = -1;
            if (device.has("props")) {
                JsonObject props = device.getAsJsonObject("props");
                if (props.has("intensityA")) {
                    newIntensityA = props.get("intensityA").getAsInt();
                }
                if (props.has("intensityB")) {
                    newIntensityB = props.get("intensityB").getAsInt();
                }
            }
            if (device.has("slotState")) {
                JsonObject slotState = device.getAsJsonObject("slotState");
                if (slotState.has("channelA")) {
                    JsonObject chA = slotState.getAsJsonObject("channelA");
                    if (chA.has("intensityMax")) newLimitA = chA.get("intensityMax").getAsInt();
                }
                if (slotState.has("channelB")) {
                    JsonObject chB = slotState.getAsJsonObject("channelB");
                    if (chB.has("intensityMax")) newLimitB = chB.get("intensityMax").getAsInt();
                }
            }
            if (newLimitA >= 0 || newLimitB >= 0) {
                log("[V4-PROPS] appLimit update: A=" + (newLimitA >= 0 ? newLimitA : "?") + " B=" + (newLimitB >= 0 ? newLimitB : "?"));
                notifyAppLimitUpdate(newLimitA, newLimitB);
            }
            if (newIntensityA >= 0) {
                currentIntensityA = newIntensityA;
                log("[V4-PROPS] intensityA synced from APP: " + newIntensityA);
            }
            if (newIntensityB >= 0) {
                currentIntensityB = newIntensityB;
                log("[V4-PROPS] intensityB synced from APP: " + newIntensityB);
            }
        } catch (Exception e) {
            log("[V4-PROPS] parse error: " + e.getMessage());
        }
    }

    /**
     * Limits reach only a listener that is a DeviceManager; any other listener does not receive
     * them. Each channel is forwarded only when reported.
     */
    private void notifyAppLimitUpdate(int limitA, int limitB) {
        if (listener instanceof DeviceManager) {
            DeviceManager dm = (DeviceManager) listener;
            if (limitA >= 0) dm.updateAppLimitA(limitA);
            if (limitB >= 0) dm.updateAppLimitB(limitB);
        }
    }

    /**
     * true means the command was handed to the protocol path, not that a frame was written. The V4
     * path can still drop it when no slot id is known or the handshake is not READY.
     */
    public boolean sendMessage(String message) {
        if (isBound && connectedClient != null && connectedClient.isOpen()) {
            if (protocolVersion == ProtocolVersion.V4) {
                sendV4TranslatedMessage(message);
            } else {
                sendV3Message(message);
            }
            return true;
        }
        log("sendMessage skipped: isBound=" + isBound + " client=" + (connectedClient != null)
            + " open=" + (connectedClient != null && connectedClient.isOpen())
            + " msg=" + message.substring(0, Math.min(message.length(), 50)));
        return false;
    }

    /**
     * Gson builds the JSON, so quotes or backslashes in the command are escaped. Missing ids are
     * sent as empty strings.
     */
    private void sendV3Message(String message) {
        try {
            Map<String, String> msg = new HashMap<>();
            msg.put("type", "msg");
            msg.put("message", message);
            msg.put("clientId", frontendId != null ? frontendId : "");
            msg.put("targetId", connectedAppId != null ? connectedAppId : "");
            String json = gson.toJson(msg);
            connectedClient.send(json);
            IxteVanNeoForge.getLogger().debug("WS sent: {} [clientId={}, targetId={}]", message.substring(0, Math.min(message.length(), 60)), frontendId, connectedAppId);
        } catch (Exception e) {
            log("sendMessage error: " + e.getMessage());
            IxteVanNeoForge.getLogger().error("WS send failed: {}", e.getMessage());
        }
    }

    /**
     * Translates V3 command strings. "strength-<ch>+<op>+<value>": op 2 sets a temporary
     * intensity, op 1 adds value and op 0 subtracts it. For example, "strength-1+1+5" adds 5 on A
     * and "strength-2+0+3" adds -3 on B; any other op does nothing. Unparsable input is caught and
     * logged.
     */
    private void sendV4TranslatedMessage(String v3Message) {
        try {
            if (v3Message.startsWith("strength-")) {
                String data = v3Message.substring(9);
                String[] parts = data.split("\\+");
                int channel = Integer.parseInt(parts[0]);
                int op = Integer.parseInt(parts[1]);
                int value = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
                int v4Channel = channel == 1 ? V4_CHANNEL_A : V4_CHANNEL_B;
                if (op == 2) {
                    // Passes the caller's channel number, not the V4 channel, because
                    // sendTempIntensity does its own 1→A mapping. The -1 duration means no "d"
                    // field is sent.
                    sendTempIntensity(channel, value, -1);
                } else if (op == 1) {
                    sendV4AddIntensity(v4Channel, value);
                } else if (op == 0) {
                    sendV4AddIntensity(v4Channel, -value);
                }
            } else if (v3Message.startsWith("clear-")) {
                int channel = Integer.parseInt(v3Message.substring(6));
                int v4Channel = channel == 1 ? V4_CHANNEL_A : V4_CHANNEL_B;
                sendV4Clear(v4Channel);
            } else if (v3Message.startsWith("pulse-")) {
                char ch = v3Message.charAt(6);
                int channel = (ch == 'A' || ch == 'a') ? 1 : 2;
                int v4Channel = channel == 1 ? V4_CHANNEL_A : V4_CHANNEL_B;
                int bracketStart = v3Message.indexOf('[');
                int bracketEnd = v3Message.lastIndexOf(']');
                if (bracketStart >= 0 && bracketEnd > bracketStart) {
                    String framesStr = v3Message.substring(bracketStart + 1, bracketEnd);
                    String[] rawFrames = framesStr.split(",");
                    JsonArray frameArray = new JsonArray();
                    for (String f : rawFrames) {
                        String trimmed = f.trim().replace("\"", "");
                        if (!trimmed.isEmpty()) {
                            frameArray.add(trimmed);
                        }
                    }
                    int duration = frameArray.size() * 100;
                    sendV4Pulse(v4Channel, duration, frameArray);
                }
            }
        } catch (Exception e) {
            log("V4 translate error: " + e.getMessage());
        }
    }

    public void scheduleReset(int delayMs) {
        scheduleStrengthReset(delayMs);
    }

    /**
     * Cancels any earlier reset, so only the latest schedule fires. After a 5-frame pulse the
     * reset runs 500 + 1000 = 1500 ms later unless another pulse reschedules it. When it fires,
     * both channels are zeroed through sendV4Request.
     */
    private void scheduleStrengthReset(int delayMs) {
        if (strengthResetTimer != null) {
            try { strengthResetTimer.cancel(); } catch (Exception ignored) {}
        }
        strengthResetTimer = new Timer("DGLab-StrengthReset", true);
        strengthResetTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                forceSetIntensityToZero(V4_CHANNEL_A);
                forceSetIntensityToZero(V4_CHANNEL_B);
            }
        }, delayMs);
    }

    /**
     * A value of 0 or less becomes an absolute set-to-zero. A positive value uses the
     * temporary-intensity action, with "d" only when durationMs > 0. The local mirror takes the
     * sent value.
     */
    private void sendV4SetIntensity(int v4Channel, int value, int durationMs) {
        if (v4DeviceSlotId == null) return;
        if (value <= 0) {
            forceSetIntensityToZero(v4Channel);
            return;
        }
        JsonObject op = new JsonObject();
        op.addProperty("s", v4DeviceSlotId);
        op.addProperty("c", v4Channel);
        op.addProperty("t", V4_ACTION_SET_TEMP_INTENSITY);
        op.addProperty("v", value);
        if (durationMs > 0) {
            op.addProperty("d", durationMs);
        }
        sendV4Request("device.op", op);
        if (v4Channel == V4_CHANNEL_A) currentIntensityA = value;
        else currentIntensityB = value;
    }

    /**
     * This public entry checks the connection first and logs when skipping. V4 channel 1 maps to A
     * and any other number to B. V3 re-encodes the command as "strength-<ch>+2+<value>" and sends
     * it through sendMessage.
     */
    public void sendTempIntensity(int channel, int value, int durationMs) {
        if (!isBound || connectedClient == null || !connectedClient.isOpen()) {
            log("sendTempIntensity skipped: isBound=" + isBound + " open=" + (connectedClient != null && connectedClient.isOpen()) + " ch=" + channel + " v=" + value);
            return;
        }
        if (protocolVersion == ProtocolVersion.V4) {
            int v4Channel = channel == 1 ? V4_CHANNEL_A : V4_CHANNEL_B;
            sendV4SetIntensity(v4Channel, value, durationMs);
        } else {
            sendMessage("strength-" + channel + "+2+" + value);
        }
    }

    /**
     * A negative value sends a decrease. The local mirror changes by the same signed amount, for
     * example 10 with value -3 gives 7.
     */
    private void sendV4AddIntensity(int v4Channel, int value) {
        if (v4DeviceSlotId == null) return;
        JsonObject opData = new JsonObject();
        opData.addProperty("s", v4DeviceSlotId);
        opData.addProperty("c", v4Channel);
        opData.addProperty("t", V4_ACTION_ADD_INTENSITY);
        opData.addProperty("v", value);
        sendV4Request("device.op", opData);
        if (v4Channel == V4_CHANNEL_A) currentIntensityA += value;
        else currentIntensityB += value;
    }

    /**
     * After queuing the pulse frames, it schedules both channels to be zeroed 1 second after the
     * pulse should end.
     */
    private void sendV4Pulse(int v4Channel, int durationMs, JsonArray frames) {
        if (v4DeviceSlotId == null) return;
        JsonObject opData = new JsonObject();
        opData.addProperty("s", v4DeviceSlotId);
        opData.addProperty("c", v4Channel);
        opData.addProperty("t", V4_ACTION_APPEND_PULSE);
        opData.addProperty("d", durationMs);
        opData.add("v", frames);
        sendV4Request("device.op", opData);
        scheduleStrengthReset(durationMs + 1000);
    }

    /**
     * Carries only the slot and channel; the method name itself selects the clear operation.
     */
    private void sendV4Clear(int v4Channel) {
        if (v4DeviceSlotId == null) return;
        JsonObject opData = new JsonObject();
        opData.addProperty("s", v4DeviceSlotId);
        opData.addProperty("c", v4Channel);
        sendV4Request("device.op.clear", opData);
    }

    /**
     * Uses the absolute set action with value 0 and zeroes the local mirror for that channel.
     */
    private void forceSetIntensityToZero(int v4Channel) {
        if (v4DeviceSlotId == null) return;
        JsonObject op = new JsonObject();
        op.addProperty("s", v4DeviceSlotId);
        op.addProperty("c", v4Channel);
        op.addProperty("t", V4_ACTION_SET_INTENSITY);
        op.addProperty("v", 0);
        sendV4Request("device.op", op);
        if (v4Channel == V4_CHANNEL_A) {
            currentIntensityA = 0;
        } else {
            currentIntensityB = 0;
        }
    }

    /**
     * Synchronized with sendV4Request because both increment v4ReqCounter. It is the only request
     * sent outside READY, since it is what prompts the app for its devices. Request ids count "1",
     * "2" and so on, and neither onClose nor stopServer resets the counter.
     */
    private synchronized void sendDevicesGetToApp() {
        if (connectedClient == null || !connectedClient.isOpen()) {
            log("[V4-SEND] devices.get SKIP reason=client_not_open" +
                " connectedClient=" + (connectedClient != null ? "set" : "null") +
                " isOpen=" + (connectedClient != null && connectedClient.isOpen()));
            return;
        }
        v4ReqCounter++;
        String reqId = String.valueOf(v4ReqCounter);
        JsonObject rpc = new JsonObject();
        rpc.addProperty("t", "req");
        rpc.addProperty("reqId", reqId);
        rpc.addProperty("m", "devices.get");
        JsonObject frame = new JsonObject();
        frame.addProperty("type", "message");
        frame.add("data", rpc);
        String json = gson.toJson(frame);
        log("[V4-HANDSHAKE] sending devices.get reqId=" + reqId + " appClientId=" + v4AppClientId +
            " state=" + v4HandshakeState + " reason=CONTROLLER_REQUEST_DEVICES frame=" + json);
        sendFrame(json);
    }

    /**
     * Every device command goes through here. In any state other than READY the request is logged
     * and dropped, with no retry. The frame looks like
     * {"type":"message","data":{"t":"req","reqId":"7","m":"device.op","data":{"s":<slot>,"c":0,"t":3,"v":5}}}.
     */
    private synchronized void sendV4Request(String method, JsonObject opData) {
        if (v4HandshakeState != V4HandshakeState.READY) {
            log("[V4-BLOCK] RPC blocked state=" + v4HandshakeState + " method=" + method + " reason=RPC only permitted in READY state");
            return;
        }
        v4ReqCounter++;
        String reqId = String.valueOf(v4ReqCounter);
        JsonObject rpc = new JsonObject();
        rpc.addProperty("t", "req");
        rpc.addProperty("reqId", reqId);
        rpc.addProperty("m", method);
        if (opData != null) {
            rpc.add("data", opData);
        }
        JsonObject frame = new JsonObject();
        frame.addProperty("type", "message");
        frame.add("data", rpc);
        sendFrame(gson.toJson(frame));
    }

    /**
     * Skips with a log line when there is no open client. Otherwise it logs the payload and its
     * UTF-8 bytes, sends, and updates lastSentFrame only when send did not throw. Send errors are
     * logged, not rethrown.
     */
    private void sendFrame(String json) {
        if (connectedClient == null) {
            log("[V4-SEND] SKIP reason=connectedClient_null json=" + json);
            return;
        }
        if (!connectedClient.isOpen()) {
            log("[V4-SEND] SKIP reason=not_open json=" + json);
            return;
        }
        log("[V4-SEND-RAW] " + json);
        byte[] utf8Bytes = json.getBytes(StandardCharsets.UTF_8);
        log("[V4-FRAME] SEND opcode=0x1(text) FIN=1 payloadLen=" + utf8Bytes.length + " utf8Hex=" + bytesToHex(utf8Bytes));
        log("[V4-COMPARE] java hello = " + json);
        log("[V4-COMPARE] official hello = {\"type\":\"hello\",\"clientId\":\"<8char_hex>\"}");
        try {
            connectedClient.send(json);
            lastSentFrame = json;
        } catch (Exception e) {
            log("[V4-SEND] ERROR " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Writes at most the first 64 bytes as two lowercase hex digits each. A 70-byte payload gives
     * 128 hex characters followed by "...(70bytes)".
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length && i < 64; i++) {
            sb.append(String.format("%02x", bytes[i]));
        }
        if (bytes.length > 64) {
            sb.append("...(").append(bytes.length).append("bytes)");
        }
        return sb.toString();
    }

    /**
     * The first V3 heartbeat fires after 10 s, then every 15 s. Each tick is skipped while the
     * socket is closed or unbound.
     */
    private void startV3Heartbeat() {
        stopHeartbeat();
        heartbeatTimer = new Timer("DGLab-Heartbeat-V3", true);
        heartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (connectedClient == null || !connectedClient.isOpen() || !isBound) return;
                Map<String, String> heartbeat = new HashMap<>();
                heartbeat.put("type", "heartbeat");
                heartbeat.put("message", "200");
                heartbeat.put("clientId", frontendId != null ? frontendId : "");
                heartbeat.put("targetId", connectedAppId != null ? connectedAppId : "");
                connectedClient.send(gson.toJson(heartbeat));
            }
        }, 10000, 15000);
    }

    /**
     * The V4 heartbeat goes out every 30 s, starting 30 s after open. Any app reply is only logged
     * in handleV4Message.
     */
    private void startV4Heartbeat() {
        stopHeartbeat();
        heartbeatTimer = new Timer("DGLab-Heartbeat-V4", true);
        heartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (connectedClient == null || !connectedClient.isOpen() || !isBound) return;
                sendFrame("{\"type\":\"heartbeat\"}");
            }
        }, 30000, 30000);
    }

    /**
     * Sends WebSocket control pings, not JSON frames, first after 5 s and then every 10 s.
     */
    private void startV4WsPing() {
        stopWsPing();
        wsPingTimer = new Timer("DGLab-WsPing-V4", true);
        wsPingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (connectedClient == null || !connectedClient.isOpen() || !isBound) return;
                try {
                    connectedClient.sendPing();
                    log("[V4-WS-PING] sent ping frame");
                } catch (Exception e) {
                    log("[V4-WS-PING] send failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                }
            }
        }, 5000, 10000);
    }

    /**
     * Can be called repeatedly; after the first call the field is null and later calls do nothing.
     */
    public void stopWsPing() {
        if (wsPingTimer != null) {
            try { wsPingTimer.cancel(); } catch (Exception ignored) {}
            wsPingTimer = null;
        }
    }

    public void stopHeartbeat() {
        if (heartbeatTimer != null) {
            try { heartbeatTimer.cancel(); } catch (Exception ignored) {}
            heartbeatTimer = null;
        }
    }

    /**
     * Each random byte becomes two lowercase hex digits, so 4 bytes give an 8-character id such as
     * the tid and the app client id.
     */
    private String generateShortId(int bytes) {
        java.security.SecureRandom rnd = new java.security.SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", rnd.nextInt(256)));
        }
        return sb.toString();
    }

    /**
     * Returns "<absent>" for a missing header and "<error:...>" when the lookup throws, so the
     * logging code never sees null.
     */
    private String safeGetField(ClientHandshake handshake, String name) {
        try {
            String v = handshake.getFieldValue(name);
            return v != null ? v : "<absent>";
        } catch (Exception e) {
            return "<error:" + e.getMessage() + ">";
        }
    }

    /**
     * Applies the standard WebSocket accept formula: SHA-1 of the key joined with the fixed
     * protocol GUID, then Base64. The "<absent>" marker from safeGetField is treated as no key.
     */
    private String computeWebSocketAccept(String key) {
        if (key == null || key.equals("<absent>") || key.isEmpty()) return "<key absent>";
        try {
            String magic = key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
            java.security.MessageDigest sha1 = java.security.MessageDigest.getInstance("SHA-1");
            byte[] hash = sha1.digest(magic.getBytes(StandardCharsets.UTF_8));
            return java.util.Base64.getEncoder().encodeToString(hash);
        } catch (Exception e) {
            return "<error:" + e.getMessage() + ">";
        }
    }

    public String getSessionId() {
        return sessionClientId;
    }

    /**
     * Returns "V3" or "V4" for the most recently opened connection, or "V4" before any connection.
     */
    public String getProtocolVersion() {
        return protocolVersion.name();
    }
}
