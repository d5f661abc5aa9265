/*
 * Stand-in for the DG-LAB phone app with a Coyote device (not the real app, which is a phone program that
 * can't be had here). It connects to the mod's embedded server, answers the V4 pairing (snapshot and
 * devices.get with the given A/B upper limits) or the V3 bind, and prints every frame the mod sends to it,
 * as the device's output.
 *
 *   java -cp ... dglab.AppStandIn [--v3] <QR text or ws url> [limitA limitB]
 *   stdin: "limits <a> <b>" (V4 slots.patch), "report <a> <b> <limitA> <limitB>" (V3 strength report); end of input closes.
 */
package dglab;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public class AppStandIn implements WebSocket.Listener {
    /** 打印过的每一行（不含 "[app] " 前缀）。 */
    public final List<String> lines = new CopyOnWriteArrayList<>();
    private final boolean v3;
    private final String frontendId;
    private int limitA, limitB;
    private volatile WebSocket ws;
    private final StringBuilder partial = new StringBuilder();
    private String assignedId;

    private AppStandIn(boolean v3, String frontendId, int limitA, int limitB) {
        this.v3 = v3;
        this.frontendId = frontendId;
        this.limitA = limitA;
        this.limitB = limitB;
    }

    public static void main(String[] args) throws Exception {
        boolean v3 = args.length > 0 && args[0].equals("--v3");
        int i = v3 ? 1 : 0;
        int limitA = args.length > i + 2 ? Integer.parseInt(args[i + 1]) : 40;
        int limitB = args.length > i + 2 ? Integer.parseInt(args[i + 2]) : 40;
        AppStandIn app = connect(args[i], v3, limitA, limitB);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] a = line.trim().split("\\s+");
            if (a[0].equals("limits")) app.limits(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
            else if (a[0].equals("report")) app.report(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
            else if (a[0].equals("wait")) Thread.sleep(Long.parseLong(a[1]));
        }
        app.close();
        Thread.sleep(500);
    }

    /** 二维码文本（https://dungeon-lab.cn/s/?...&url=...）或 ws 地址。 */
    public static AppStandIn connect(String qrOrUrl, boolean v3, int limitA, int limitB) {
        String url = qrOrUrl;
        int at = qrOrUrl.indexOf("url=");
        if (qrOrUrl.startsWith("http") && at >= 0) {
            String enc = qrOrUrl.substring(at + 4);
            if (enc.contains("&")) enc = enc.substring(0, enc.indexOf('&'));
            url = URLDecoder.decode(enc, StandardCharsets.UTF_8);
        }
        URI uri = URI.create(url);
        String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("^/+|/+$", "");
        AppStandIn app = new AppStandIn(v3, path.isEmpty() ? null : path, limitA, limitB);
        HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(uri, app).join();
        return app;
    }

    /** V4: APP 上调整通道上限 → slots.patch。 */
    public void limits(int a, int b) {
        limitA = a;
        limitB = b;
        JsonObject data = event("slots.patch");
        JsonArray slots = new JsonArray();
        slots.add(device());
        data.add("slots", slots);
        send(wrap(data));
    }

    /** V3: 上报强度与上限。 */
    public void report(int a, int b, int la, int lb) {
        JsonObject msg = new JsonObject();
        msg.addProperty("type", "msg");
        msg.addProperty("clientId", frontendId != null ? frontendId : assignedId);
        msg.addProperty("targetId", assignedId);
        msg.addProperty("message", "strength-" + a + "+" + b + "+" + la + "+" + lb);
        send(msg.toString());
    }

    public void close() { ws.sendClose(WebSocket.NORMAL_CLOSURE, "app closed"); }

    /** 测试用：等待某一行出现。 */
    public String await(Predicate<String> test, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            for (String l : lines) if (test.test(l)) return l;
            Thread.sleep(20);
        }
        return null;
    }

    private void print(String line) {
        lines.add(line);
        System.out.println("[app] " + line);
    }

    private void send(String text) { ws.sendText(text, true); }

    private JsonObject device() {
        JsonObject chA = new JsonObject();
        chA.addProperty("intensityMax", limitA);
        JsonObject chB = new JsonObject();
        chB.addProperty("intensityMax", limitB);
        JsonObject slotState = new JsonObject();
        slotState.add("channelA", chA);
        slotState.add("channelB", chB);
        JsonObject device = new JsonObject();
        device.addProperty("slotId", "slot-1");
        device.add("slotState", slotState);
        return device;
    }

    private JsonObject event(String ev) {
        JsonObject data = new JsonObject();
        data.addProperty("t", "ev");
        data.addProperty("ev", ev);
        return data;
    }

    private String wrap(JsonObject data) {
        JsonObject frame = new JsonObject();
        frame.addProperty("type", "message");
        frame.add("data", data);
        return frame.toString();
    }

    @Override
    public void onOpen(WebSocket webSocket) {
        ws = webSocket; // 先于 join() 返回：模组的首批帧可能马上到，回复要能发出
        print("open");
        webSocket.request(1);
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        partial.append(data);
        if (last) {
            String text = partial.toString();
            partial.setLength(0);
            try {
                handle(JsonParser.parseString(text).getAsJsonObject());
            } catch (Exception e) {
                print("bad frame " + text + " (" + e + ")");
            }
        }
        webSocket.request(1);
        return null;
    }

    private void handle(JsonObject json) {
        String type = json.has("type") ? json.get("type").getAsString() : "";
        if (v3) {
            String message = json.has("message") ? json.get("message").getAsString() : "";
            print(type + " " + message);
            if (type.equals("bind") && assignedId == null) {
                assignedId = json.get("clientId").getAsString();
                JsonObject bind = new JsonObject();
                bind.addProperty("type", "bind");
                bind.addProperty("clientId", frontendId != null ? frontendId : assignedId);
                bind.addProperty("targetId", assignedId);
                bind.addProperty("message", "DGLAB");
                send(bind.toString());
            }
            return;
        }
        switch (type) {
            case "hello" -> print("hello clientId=" + json.get("clientId").getAsString());
            case "controller_attached" -> {
                print("controller_attached clientId=" + json.get("clientId").getAsString());
                JsonObject data = event("devices.snapshot");
                JsonArray devices = new JsonArray();
                devices.add(device());
                data.add("devices", devices);
                send(wrap(data));
            }
            case "error" -> print("error code=" + (json.has("code") ? json.get("code").getAsString() : json.toString()));
            case "message" -> handleRequest(json.getAsJsonObject("data"));
            default -> print(type);
        }
    }

    private void handleRequest(JsonObject rpc) {
        String m = rpc.has("m") ? rpc.get("m").getAsString() : "";
        JsonObject op = rpc.has("data") ? rpc.getAsJsonObject("data") : new JsonObject();
        String ch = op.has("c") ? (op.get("c").getAsInt() == 0 ? "A" : "B") : "?";
        switch (m) {
            case "devices.get" -> {
                print("devices.get");
                JsonObject resp = new JsonObject();
                resp.addProperty("t", "resp");
                resp.addProperty("reqId", rpc.get("reqId").getAsString());
                resp.addProperty("m", m);
                JsonObject result = new JsonObject();
                JsonArray devices = new JsonArray();
                devices.add(device());
                result.add("devices", devices);
                resp.add("result", result);
                send(wrap(resp));
            }
            case "device.op" -> print("device.op ch=" + ch + " t=" + op.get("t").getAsInt() + " v=" + op.get("v")
                    + (op.has("d") ? " d=" + op.get("d").getAsInt() : ""));
            case "device.op.clear" -> print("device.op.clear ch=" + ch);
            default -> print("request " + m + " " + op);
        }
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
        print("close code=" + statusCode + " reason=" + reason);
        return null;
    }

    @Override
    public void onError(WebSocket webSocket, Throwable error) {
        print("error " + error);
    }
}
