/*
 * A client screen for pairing a device with a locally running server through a QR code. On open it
 * registers itself as a DeviceManager listener and starts the server if it is not running. tick
 * and onClientIdReceived build the QR matrix once the server is up, and render draws it module by
 * module beside the IP and port controls. Changing the IP or the port saves the config and
 * restarts the server through regenerateQr, which clears the matrix so the next successful
 * generateQr redraws it. The listener is removed again in removed().
 */
package com.ixtevan.screen;

import com.ixtevan.IxteVanNeoForge;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.device.ConnectionListener;
import com.ixtevan.device.ConnectionState;
import com.ixtevan.device.DGLabEmbeddedServer;
import com.ixtevan.device.DeviceManager;
import com.ixtevan.shadow.com.google.zxing.EncodeHintType;
import com.ixtevan.shadow.com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.ixtevan.shadow.com.google.zxing.qrcode.encoder.ByteMatrix;
import com.ixtevan.shadow.com.google.zxing.qrcode.encoder.Encoder;
import com.ixtevan.shadow.com.google.zxing.qrcode.encoder.QRCode;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class QrCodeScreen extends Screen implements ConnectionListener {

    /**
     * Screen restored by onClose, so Esc or the return button goes back to where this screen was
     * opened from.
     */
    private final Screen parent;
    /**
     * Status line shown under the title; it may hold Minecraft § colour codes, which drawString
     * renders.
     */
    private String statusText = "";
    private EditBox manualIpInput;
    private EditBox portInput;
    /**
     * qrMatrix, qrModuleCount and qrGenerated are set together by generateQr and cleared together
     * by regenerateQr; render draws the code only when all three agree.
     */
    private ByteMatrix qrMatrix = null;
    private int qrModuleCount = 0;
    private boolean qrGenerated = false;
    /**
     * Set by tick when the configured port is not free while the server is stopped; render then
     * shows a warning line at the bottom.
     */
    private boolean portWarning = false;

    // Clickable wiki link area and the toast shown after clicking it
    private int wikiLinkY = -1;
    /**
     * Vertical bounds of the wiki line from the last frame, or -1 when it was not drawn;
     * mouseClicked hit-tests against them.
     */
    private int wikiLinkYEnd = -1;
    private String toastText = null;
    /**
     * Time in epoch milliseconds when the toast was set; render shows it for 3000 ms after this.
     */
    private long toastTime = 0;

    private static final String OFFICIAL_WIKI_LINK = "https://github.com/example-user/example-mod/wiki/";

    private static final int QR_SIZE_MAX = 100;
    private static final int QR_SIZE_MIN = 100;

    /**
     * Clamps the space left after 180 reserved pixels into [QR_SIZE_MIN, QR_SIZE_MAX]; with both
     * bounds at 100, a height of 300 gives 120 and clamps to 100, and a height of 200 gives 20 and
     * also becomes 100.
     */
    private int calcQrSize() {
        int reserved = 180;
        int size = this.height - reserved;
        int base = Math.max(QR_SIZE_MIN, Math.min(QR_SIZE_MAX, size));
        // Ensure QR is large enough for module count (at least 2px per module)
        if (qrModuleCount > 0) {
            // Two pixels per module: a 29-module code needs 58, which is not above a base of 100,
            // so base stays 100.
            int minForModules = qrModuleCount * 2;
            if (minForModules > base && minForModules <= QR_SIZE_MAX) {
                base = minForModules;
            }
        }
        return base;
    }

    private int calcQrY(int qrSize) {
        // Fixed top edge that sits below the title at y 4 and the status line at y 18.
        return 30;
    }

    public QrCodeScreen(Screen parent) {
        super(Component.literal("DG-LAB 扫码连接"));
        this.parent = parent;
    }

    // --- Center-drawn text ---

    private void drawCentered(GuiGraphics graphics, String text, int centerX, int y, int color) {
        int w = this.font.width(text);
        // OR-ing in full alpha makes 0xRRGGBB colours opaque; the false turns off the text shadow,
        // and w / 2 rounds down for odd widths.
        graphics.drawString(this.font, text, centerX - w / 2, y, color | 0xFF000000, false);
    }

    @Override
    protected void init() {
        // Minecraft calls init again when the window is resized, so this layout is recomputed from
        // the current width and height.
        super.init();

        // Register listener
        DeviceManager.getInstance().addListener(this);

        int qrSize = calcQrSize();
        // The content is the QR square, a 16 px gap and a 210 px right column; on a 480 wide
        // screen that is 326, so startX is 77 and rightX is 193.
        int contentWidth = qrSize + 16 + 210;
        int startX = Math.max(4, (this.width - contentWidth) / 2);
        int qrY = calcQrY(qrSize);
        int rightX = startX + qrSize + 16;

        // Right panel widgets
        int btnY = qrY + 4;
        this.addRenderableWidget(Button.builder(Component.literal("打开文件夹"), btn -> openQrFolder())
            .bounds(rightX, btnY, 210, 20).build());

        this.addRenderableWidget(Button.builder(Component.literal("重新生成"), btn -> regenerateQr())
            .bounds(rightX, btnY + 24, 210, 20).build());

        // Manual IP input
        int ipY = btnY + 52;
        this.manualIpInput = new EditBox(this.font, rightX, ipY, 150, 16, Component.literal("IP"));
        this.manualIpInput.setHint(Component.literal("手动输入局域网IP"));
        this.manualIpInput.setValue(IxteVanConfig.INSTANCE.manualIp != null ? IxteVanConfig.INSTANCE.manualIp : "");
        this.addRenderableWidget(this.manualIpInput);
        this.addRenderableWidget(Button.builder(Component.literal("应用"), btn -> applyManualIp())
            .bounds(rightX + 155, ipY - 2, 55, 20).build());

        // Port input
        int portY = ipY + 24;
        this.portInput = new EditBox(this.font, rightX, portY, 150, 16, Component.literal("端口"));
        this.portInput.setHint(Component.literal("服务器端口"));
        // The field starts from the saved port, so the server's port and the displayed one match
        // when the screen opens.
        this.portInput.setValue(String.valueOf(IxteVanConfig.INSTANCE.serverPort));
        // 手动输入的端口（1024-65535）存入配置，重新生成时生效
        this.portInput.setResponder(value -> {
            try {
                // Values that don't parse or fall outside 1024 to 65535 are dropped silently,
                // leaving the last valid port in the config.
                int port = Integer.parseInt(value.trim());
                if (port >= 1024 && port <= 65535) {
                    IxteVanConfig.INSTANCE.serverPort = port;
                    IxteVanConfig.save();
                }
            } catch (NumberFormatException ignored) {}
        });
        this.addRenderableWidget(this.portInput);
        this.addRenderableWidget(Button.builder(Component.literal("更换"), btn -> randomPort())
            .bounds(rightX + 155, portY - 2, 55, 20).build());

        // Close
        int returnY = portY + 24;
        // render must compute the same startX and rightX as this layout, or the drawn panels would
        // drift away from these widgets.
        this.addRenderableWidget(Button.builder(Component.literal("返回"), btn -> onClose())
            .bounds(rightX + 55, returnY, 100, 20).build());

        // Start server if needed
        DeviceManager device = DeviceManager.getInstance();
        // Only the running-server case builds the QR here; after connect() it is built later by
        // tick or onClientIdReceived.
        if (device.getState() == ConnectionState.CONNECTED) {
            statusText = "§a已连接成功";
        } else if (device.isServerRunning()) {
            statusText = "§7等待 App 扫码连接...";
            generateQr();
        } else {
            statusText = "§e正在启动服务器...";
            device.connect();
        }
    }

    /**
     * Sends nothing when there is no player, such as when the screen is opened from a menu outside
     * a world.
     */
    private void chatMsg(String msg) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.sendSystemMessage(Component.literal("§7[DGLab] " + msg));
        }
    }

    private void generateQr() {
        String qrContent = DeviceManager.getInstance().getQrCodeContent();
        // A failed attempt leaves qrGenerated false, so tick calls generateQr again on every tick
        // while the server reports running.
        if (qrContent == null || qrContent.isEmpty()) {
            statusText = "§c服务器未启动，请稍候重试";
            qrGenerated = false;
            return;
        }

        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            // The margin hint has no effect on the raw Encoder matrix; the white area that render
            // draws around the modules serves as the quiet zone.
            hints.put(EncodeHintType.MARGIN, 0);

            QRCode qr = Encoder.encode(qrContent, ErrorCorrectionLevel.M, hints);
            this.qrMatrix = qr.getMatrix();
            // The matrix is square, so its width is the module count used for both axes in render.
            this.qrModuleCount = this.qrMatrix.getWidth();
            this.qrGenerated = true;

            statusText = "§a二维码已生成，请用手机扫码";
            // Also writes the code to disk; getLastQrFile later finds that file for openQrFolder.
            QrCodeRenderer.saveQrCodeToFile(qrContent);
        } catch (Exception e) {
            IxteVanNeoForge.getLogger().error("Failed to generate QR code", e);
            statusText = "§c二维码生成失败";
            this.qrGenerated = false;
        }
    }

    private void regenerateQr() {
        // Clearing this first lets tick rebuild the QR once the restarted server reports running.
        this.qrGenerated = false;
        this.qrMatrix = null;
        this.qrModuleCount = 0;
        statusText = "§e正在重新启动服务器...";
        DeviceManager dm = DeviceManager.getInstance();
        dm.forceStop();
        try {
            // Blocks the calling thread for 300 ms between stopping and reconnecting; an interrupt
            // only cuts the wait short.
            Thread.sleep(300);
        } catch (InterruptedException ignored) {}
        dm.connect();
    }

    private void openQrFolder() {
        try {
            File qrFile = QrCodeRenderer.getLastQrFile();
            File dirToOpen;
            if (qrFile != null && qrFile.getParentFile() != null && qrFile.getParentFile().exists()) {
                dirToOpen = qrFile.getParentFile();
            } else {
                // Falls back to the config directory relative to the game's working directory when
                // no saved QR file or folder exists.
                dirToOpen = new File("config");
            }
            Util.getPlatform().openFile(dirToOpen);
        } catch (Exception e) {
            IxteVanNeoForge.getLogger().error("Failed to open qr folder", e);
        }
    }

    private String sanitizeIp(String ip) {
        if (ip == null) return "";
        ip = ip.trim();
        // 全角 → 半角
        ip = ip.replace("。", ".");
        ip = ip.replace("．", ".");
        ip = ip.replace("０", "0").replace("１", "1").replace("２", "2").replace("３", "3").replace("４", "4");
        ip = ip.replace("５", "5").replace("６", "6").replace("７", "7").replace("８", "8").replace("９", "9");
        StringBuilder sb = new StringBuilder();
        for (char c : ip.toCharArray()) {
            if (c >= '0' && c <= '9' || c == '.') sb.append(c);
        }
        return sb.toString();
    }

    private boolean isValidIpv4(String ip) {
        if (ip == null || ip.isEmpty()) return false;
        // split drops trailing empty strings, so "1.2.3." yields three parts and fails the length
        // check, while "1..2.3" yields an empty part and fails in the loop.
        String[] parts = ip.split("\\.");
        if (parts.length != 4) return false;
        for (String p : parts) {
            if (p.isEmpty()) return false;
            // Leading zeros pass, so "010" is read as 10; a part longer than int range throws and
            // is rejected.
            try { int n = Integer.parseInt(p); if (n < 0 || n > 255) return false; }
            catch (NumberFormatException e) { return false; }
        }
        return true;
    }

    private void applyManualIp() {
        if (this.manualIpInput == null) return;
        String rawInput = this.manualIpInput.getValue().trim();
        // An empty field clears the stored IP and restarts, so the QR goes back to whatever
        // address DeviceManager picks without a manual one.
        if (rawInput.isEmpty()) {
            IxteVanConfig.INSTANCE.manualIp = "";
            IxteVanConfig.save();
            chatMsg("§e已清除手动IP");
            regenerateQr();
            return;
        }

        String ip = sanitizeIp(rawInput);
        if (!isValidIpv4(ip)) {
            chatMsg("§c无效的IP地址: " + rawInput + " （格式: 192.168.1.1）");
            return;
        }

        // The sanitized form is stored, not the raw text, so the field may differ from the config
        // until the screen is reopened.
        IxteVanConfig.INSTANCE.manualIp = ip;
        IxteVanConfig.save();
        chatMsg("§a已应用IP: " + ip);
        regenerateQr();
    }

    private void randomPort() {
        Random rand = new Random();
        for (int i = 0; i < 20; i++) {
            // Draws from 8877 to 8999 (8877 plus 0 to 122), skipping the current port and any port
            // isPortAvailable reports busy.
            int newPort = 8877 + rand.nextInt(123);
            if (newPort != IxteVanConfig.INSTANCE.serverPort && DGLabEmbeddedServer.isPortAvailable(newPort)) {
                IxteVanConfig.INSTANCE.serverPort = newPort;
                IxteVanConfig.save();
                if (this.portInput != null) {
                    this.portInput.setValue(String.valueOf(newPort));
                }
                chatMsg("§a已更换端口到: " + newPort);
                regenerateQr();
                return;
            }
        }
        // Reached only after 20 failed draws; the config and the server are left unchanged.
        chatMsg("§c未找到可用端口，请手动输入");
    }

    // Throttled port checking
    private int lastCheckedPort = -1;
    /**
     * The last check time and port let tick probe the port at most once a second unless the
     * configured port changes.
     */
    private long lastPortCheckTime = 0;
    private static final long PORT_CHECK_INTERVAL_MS = 1000;

    @Override
    public void tick() {
        super.tick();

        DeviceManager device = DeviceManager.getInstance();
        // Builds the QR on the first tick after the server comes up, covering the case where init
        // had to start it.
        if (device.isServerRunning() && !this.qrGenerated) {
            generateQr();
        }

        // Throttled port check while the server is not running
        int checkPort = IxteVanConfig.INSTANCE.serverPort;
        if (device.isServerRunning()) {
            // If server is already running, it's working — no warning
            portWarning = false;
            // Resetting to -1 makes the first tick after the server stops check the port at once,
            // instead of waiting out the interval.
            lastCheckedPort = -1; // reset to force recheck after port change
        } else {
            long now = System.currentTimeMillis();
            if (checkPort != lastCheckedPort || now - lastPortCheckTime > PORT_CHECK_INTERVAL_MS) {
                portWarning = !DGLabEmbeddedServer.isPortAvailable(checkPort);
                lastCheckedPort = checkPort;
                lastPortCheckTime = now;
            }
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        // The same layout formulas as init, recomputed every frame so drawing matches the widget
        // positions after a resize.
        int qrSize = calcQrSize();
        int contentWidth = qrSize + 16 + 210;
        int startX = Math.max(4, (this.width - contentWidth) / 2);
        int qrX = startX;
        int qrY = calcQrY(qrSize);
        int rightX = startX + qrSize + 16;
        int lineH = 10;

        // Title
        drawCentered(graphics, "§f§lDG-LAB 扫码连接", this.width / 2, 4, 0xFFFFFF);
        drawCentered(graphics, statusText, this.width / 2, 18, 0xAAAAAA);

        // QR code area
        graphics.fill(qrX - 1, qrY - 1, qrX + qrSize + 1, qrY + qrSize + 1, 0xFFFFFFFF);

        if (qrGenerated && qrMatrix != null && qrModuleCount > 0) {
            graphics.fill(qrX, qrY, qrX + qrSize, qrY + qrSize, 0xFFFFFFFF);
            // Whole pixels per module, centred: 29 modules in 100 px gives 3 px each, 87 px in
            // total, and a 6 px white border on each side.
            int modulePx = Math.max(1, qrSize / qrModuleCount);
            int actualSize = qrModuleCount * modulePx;
            int drawX = qrX + (qrSize - actualSize) / 2;
            int drawY = qrY + (qrSize - actualSize) / 2;

            for (int y = 0; y < qrModuleCount; y++) {
                for (int x = 0; x < qrModuleCount; x++) {
                    // A value of 1 marks a dark module; every other cell stays white from the fill
                    // above.
                    if (qrMatrix.get(x, y) == 1) {
                        int x0 = drawX + x * modulePx;
                        int y0 = drawY + y * modulePx;
                        graphics.fill(x0, y0, x0 + modulePx, y0 + modulePx, 0xFF000000);
                    }
                }
            }
        } else {
            graphics.fill(qrX, qrY, qrX + qrSize, qrY + qrSize, 0x40000000);
            drawCentered(graphics, "§7加载中...", qrX + qrSize / 2, qrY + qrSize / 2 - 4, 0x888888);
        }

        DeviceManager device = DeviceManager.getInstance();
        int midLine = this.width / 2;

        // Layout: 2 columns, centered within each half
        int leftCX = midLine - 80;  // 左列中心
        int rightCX = midLine + 80; // 右列中心

        // Panel top: below QR code bottom
        int panelY = qrY + qrSize + 28;

        // === Left Panel: Connection Instructions ===
        int leftY = panelY;
        // Every panel line is drawn only if it fits above the bottom edge, so on short screens the
        // later lines are dropped rather than clipped.
        if (leftY + 12 < this.height) {
            drawCentered(graphics, "§e--- 连接说明 ---", leftCX, leftY, 0xFFFF55);
            leftY += 12;
        }
        String[] instructions = {
            "§b1. 打开 APP 4.0+",
            "§a2. SOCKET→连接服务器→扫码",
            "§a3. 扫描二维码连接",
            "§e4. A/B上限调至配置值",
            "§c5. 解除郊狼 A/B 通道屏蔽",
            "§c6. 选择你喜欢的波形后点击开始",
        };
        for (String instr : instructions) {
            if (leftY + lineH >= this.height) break;
            drawCentered(graphics, instr, leftCX, leftY, 0xFFFFFF);
            leftY += lineH;
        }

        // Reason note
        if (leftY + lineH < this.height) {
            drawCentered(graphics, "§7原因：为尊重你的波形选择，本模组仅发送数字强度，不发送波形", leftCX, leftY, 0xCCCCCC);
            leftY += lineH;
        }

        // APP limit info
        if (device.isConnected() && leftY + lineH < this.height) {
            leftY += 3;
            int cfgLimit = IxteVanConfig.INSTANCE.maxStrength;

            if (device.isAppLimitReceived()) {
                int limitA = device.getAppLimitA();
                int limitB = device.getAppLimitB();
                int effA = device.getEffectiveLimitA();
                int effB = device.getEffectiveLimitB();

                // A zero limit on either channel takes priority; otherwise green needs both
                // effective limits to reach the configured maxStrength, and anything else shows
                // the raw and effective values in yellow.
                if (limitA == 0 || limitB == 0) {
                    drawCentered(graphics, "§c⚠ APP上限为0！", leftCX, leftY, 0xFF5555);
                    leftY += lineH;
                    if (leftY + lineH < this.height)
                        drawCentered(graphics, "§c需调至" + cfgLimit + "+", leftCX, leftY, 0xFF5555);
                } else if (effA >= cfgLimit && effB >= cfgLimit) {
                    drawCentered(graphics, "§a✓上限:" + limitA + "/" + limitB, leftCX, leftY, 0x55FF55);
                } else {
                    drawCentered(graphics, "§e⚠上限 A:" + limitA + " B:" + limitB, leftCX, leftY, 0xFFFF55);
                    leftY += lineH;
                    if (leftY + lineH < this.height)
                        drawCentered(graphics, "§e有效:" + effA + "/" + effB, leftCX, leftY, 0xFFFF55);
                }
            } else {
                drawCentered(graphics, "§7等待APP上报上限...", leftCX, leftY, 0xAAAAAA);
            }
        }

        // === Right Panel: Status + Troubleshooting ===
        wikiLinkY = -1;
        wikiLinkYEnd = -1;
        int rightY = panelY;

        // Title (centered in right half)
        if (rightY + 12 < this.height) {
            String title = device.isConnected() ? "§a--- 连接状态 ---" : "§c--- 连接失败排查 ---";
            drawCentered(graphics, title, rightCX, rightY, device.isConnected() ? 0x55FF55 : 0xFF5555);
            rightY += 12;
        }

        // Troubleshooting items (centered in right half)
        String[] troubleshooting = {
            "§c• 同一WiFi网络",
            "§c• 检查防火墙",
            "§c• 手动输入IP",
            "§c• 端口占用点更换",
        };
        for (String t : troubleshooting) {
            if (rightY + lineH >= this.height) break;
            drawCentered(graphics, t, rightCX, rightY, 0xFF5555);
            rightY += lineH;
        }

        // Wiki link under the 4 items (one line, centered in right half)
        if (rightY + lineH < this.height) {
            String wikiLine = "§b• 官方 Wiki §e§n点我跳转至浏览器";
            drawCentered(graphics, wikiLine, rightCX, rightY, 0x55FFFF);
            wikiLinkY = rightY;
            wikiLinkYEnd = rightY + lineH;
        }

        // Toast
        if (toastText != null && System.currentTimeMillis() - toastTime < 3000) {
            int toastY = this.height - 24;
            String toast = "§a✓ " + toastText;
            int toastW = this.font.width(toast);
            graphics.fill(this.width / 2 - toastW / 2 - 6, toastY - 2,
                this.width / 2 + toastW / 2 + 6, toastY + 11, 0x80000000);
            drawCentered(graphics, toast, this.width / 2, toastY, 0x55FF55);
        }

        // Port conflict warning
        if (portWarning) {
            drawCentered(graphics, "§c⚠ 当前端口 " + IxteVanConfig.INSTANCE.serverPort +
                    " 已被占用，请切换端口",
                    this.width / 2, this.height - 12, 0xFF5555);
        }

        // Connection log
        if (IxteVanConfig.INSTANCE.showConnectionLog) {
            // 36 px from the bottom leaves room for three 9 px log lines above the port warning
            // line at height minus 12.
            int logStartY = this.height - 36;
            if (logStartY < this.height - 10) {
                List<String> log = DeviceManager.getInstance().getConnectionLog();
                if (!log.isEmpty()) {
                    int logY = logStartY;
                    // (36 minus 2) / 9 gives 3, so at most the last three log entries are shown.
                    int maxLines = Math.min(3, (this.height - logY - 2) / 9);
                    int startIdx = Math.max(0, log.size() - maxLines);
                    for (int i = startIdx; i < log.size() && logY < this.height - 2; i++) {
                        String line = log.get(i);
                        // Long lines are cut to 57 characters plus "...", 60 characters in total.
                        if (line.length() > 60) line = line.substring(0, 57) + "...";
                        drawCentered(graphics, "§8" + line, this.width / 2, logY, 0xFF666666);
                        logY += 9;
                    }
                }
            }
        }
    }

    @Override
    public void onStateChanged(ConnectionState newState) {
        // The update is deferred to the client's main thread through execute, so the status text
        // is only written there; states not listed leave it unchanged.
        Minecraft.getInstance().execute(() -> {
            switch (newState) {
                case CONNECTED -> {
                    statusText = "§a连接成功！";
                    chatMsg("§a郊狼设备连接成功！");
                }
                case CONNECTING -> {
                    statusText = "§7等待 App 扫码连接...";
                }
                case DISCONNECTED -> {
                    statusText = "§c服务器未启动";
                }
                case RECONNECTING -> {
                    statusText = "§e重连中...";
                }
            }
        });
    }

    @Override
    public void onStrengthChanged(int strengthA, int strengthB) {}

    @Override
    public void onClientIdReceived(String clientId) {
        Minecraft.getInstance().execute(() -> {
            // Builds the QR once an ID arrives and none exists yet; the qrGenerated check avoids
            // re-encoding on later IDs.
            if (!this.qrGenerated) generateQr();
        });
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button counts, and only when the last render drew the wiki line.
        if (button == 0 && wikiLinkY >= 0 && wikiLinkYEnd >= 0
            && mouseY >= wikiLinkY && mouseY <= wikiLinkYEnd) {
            int midLine = this.width / 2;
            int rightCX = midLine + 80;
            // The text must match the line in render so this width matches the drawn link; a
            // horizontal miss falls through to the normal click handling.
            String wikiLine = "§b• 官方 Wiki §e§n点我跳转至浏览器";
            int linkWidth = this.font.width(wikiLine);
            if (mouseX >= rightCX - linkWidth / 2 && mouseX <= rightCX + linkWidth / 2) {
                try {
                    Util.getPlatform().openUri(URI.create(OFFICIAL_WIKI_LINK));
                    toastText = "正在打开官方 Wiki 页面";
                    toastTime = System.currentTimeMillis();
                } catch (Exception e) {
                    IxteVanNeoForge.getLogger().error("Failed to open WIKI", e);
                }
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(this.parent);
    }

    @Override
    public void removed() {
        // Pairs with addListener in init, so a closed screen no longer gets state or client-ID
        // callbacks.
        DeviceManager.getInstance().removeListener(this);
        super.removed();
    }
}
