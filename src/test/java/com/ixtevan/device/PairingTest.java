/*
 * Walks pairing end to end in a fixed order. Opening the scan screen writes a QR image, which is
 * decoded and must equal the manager's QR content; an app then connects with that content,
 * receives pulses, and a second app is refused. Later tests build on that connection: closing it
 * puts the manager back to CONNECTING, a QR with an altered tid is rejected, a V3 style connection
 * binds and reports limits, and a typed port is used when the QR is regenerated. @Order keeps this
 * sequence, because each test relies on state the one before left in DeviceManager and
 * TestHost.app.
 */
package com.ixtevan.device;

import static org.junit.jupiter.api.Assertions.*;

import com.ixtevan.TestHost;
import com.ixtevan.screen.QrCodeRenderer;
import com.ixtevan.screen.QrCodeScreen;
import com.ixtevan.shadow.com.google.zxing.BinaryBitmap;
import com.ixtevan.shadow.com.google.zxing.RGBLuminanceSource;
import com.ixtevan.shadow.com.google.zxing.common.HybridBinarizer;
import com.ixtevan.shadow.com.google.zxing.qrcode.QRCodeReader;
import dglab.AppStandIn;
import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.*;

/** 扫码界面 → 二维码文件 → APP 替身经回环连接（V4、错误 tid、V3），手动输入端口。 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PairingTest {
    static final DeviceManager dm = DeviceManager.getInstance();

    @BeforeAll
    static void start() throws Exception { TestHost.start(); }

    @Test @Order(1)
    void qrFilePairsV4AndPulseArrives() throws Exception {
        TestHost.run("key B");
        // Idles 100 ms so the menu the key opens is up before the click.
        TestHost.until(() -> false, 100);
        TestHost.run("click 扫码连接");
        assertTrue(TestHost.until(() -> QrCodeRenderer.getLastQrFile() != null, 5000));
        BufferedImage img = ImageIO.read(QrCodeRenderer.getLastQrFile());
        // Reads every pixel row by row as ARGB ints, the layout RGBLuminanceSource takes, so the
        // QR reader can decode the text.
        int[] px = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(img.getWidth(), img.getHeight(), px)))).getText();
        assertEquals(dm.getQrCodeContent(), text);

        // Connects with the decoded text; 30 and 35 come back as app limits A and B. The flag is
        // false here and true in v3BindAndLimitCategories.
        TestHost.app = AppStandIn.connect(text, false, 30, 35);
        // Connected alone is not enough: the limits must also have arrived before pulses are
        // checked.
        assertTrue(TestHost.until(() -> dm.getState() == ConnectionState.CONNECTED && dm.isAppLimitReceived(), 5000));
        assertEquals(30, dm.getAppLimitA());
        assertEquals(35, dm.getAppLimitB());
        assertNotNull(TestHost.awaitChat(c -> c.contains("郊狼APP已连接"), 2000));

        dm.sendPulse(20, 12, 600);
        assertNotNull(TestHost.awaitApp(l -> l.equals("device.op ch=A t=4 v=20 d=600"), 2000));
        // B asked for 12 but gets 20, the same result sync mode gives in OutputRulesTest.
        assertNotNull(TestHost.awaitApp(l -> l.equals("device.op ch=B t=4 v=20 d=600"), 2000));
        // After the 600 ms pulse the manager sends t=7 v=0 on its own.
        assertNotNull(TestHost.awaitApp(l -> l.equals("device.op ch=B t=7 v=0"), 3000), "自动归零");

        AppStandIn second = AppStandIn.connect(text, false, 40, 40);
        // The second app is closed while the first stays bound.
        assertNotNull(second.await(l -> l.startsWith("close"), 3000), "已绑定时拒绝第二个连接");
        // until must time out here, meaning the state stayed CONNECTED for the whole second.
        assertFalse(TestHost.until(() -> dm.getState() != ConnectionState.CONNECTED, 1000), "已连接的 APP 不受影响");
        dm.sendPulse(16, 16, 600);
        assertNotNull(TestHost.awaitApp(l -> l.equals("device.op ch=A t=4 v=16 d=600"), 2000));
    }

    @Test @Order(2)
    void wrongTidIsRejected() throws Exception {
        // Swaps the tid inside the URL-encoded QR text so it no longer names this controller.
        String bad = dm.getQrCodeContent().replaceAll("tid%3D[0-9a-f]+", "tid%3D00000000");
        TestHost.app.close();
        // Closing the paired app should put the manager back to CONNECTING so a new app can try;
        // this wait is not asserted.
        TestHost.until(() -> dm.getState() == ConnectionState.CONNECTING, 3000);
        AppStandIn intruder = AppStandIn.connect(bad, false, 40, 40);
        // Rejection is an error line followed by close code 4001, and no hello line may ever
        // arrive.
        assertNotNull(intruder.await(l -> l.equals("error code=controller_not_found"), 3000));
        assertNotNull(intruder.await(l -> l.startsWith("close code=4001"), 3000));
        assertFalse(intruder.lines.stream().anyMatch(l -> l.startsWith("hello")));
    }

    @Test @Order(3)
    void v3BindAndLimitCategories() throws Exception {
        // Takes the url= parameter from the QR text and URL-decodes it into the socket address.
        String ws = URLDecoder.decode(dm.getQrCodeContent().replaceAll(".*url=", ""), StandardCharsets.UTF_8);
        // Drops /v4/ and everything after it, keeping the root path, and connects with limits 0
        // and 0.
        TestHost.app = AppStandIn.connect(ws.replaceAll("/v4/.*", "/"), true, 0, 0);
        assertTrue(TestHost.until(() -> dm.getState() == ConnectionState.CONNECTED, 5000));
        assertNotNull(TestHost.awaitApp(l -> l.equals("bind 200"), 2000));
        // The last two report values are the A and B limits, judged against the game's 40; both at
        // 0 give one combined warning.
        TestHost.app.report(5, 5, 0, 0);
        assertNotNull(TestHost.awaitChat(c -> c.contains("A/B通道上限均为0"), 2000));
        TestHost.app.report(5, 5, 10, 40);
        assertNotNull(TestHost.awaitChat(c -> c.contains("A通道上限:10 低于游戏配置(40)"), 2000));
        assertNotNull(TestHost.awaitChat(c -> c.contains("B通道上限:40 已满足"), 2000));
        TestHost.app.report(5, 5, 80, 80);
        assertNotNull(TestHost.awaitChat(c -> c.contains("A通道上限:80 已满足"), 2000));
        // B stayed at 40 across the last two reports, so its message appears only once.
        assertEquals(1, TestHost.chat().stream().filter(c -> c.contains("B通道上限:40")).count(), "B 未变不重复提示");
        dm.sendPulse(15, 0, 600);
        // On this connection a pulse becomes a strength message that ends with the A value 15.
        assertNotNull(TestHost.awaitApp(l -> l.equals("msg strength-1+2+15"), 2000));
    }

    @Test @Order(4)
    void typedPortIsUsedOnRegenerate() throws Exception {
        int port;
        // Binding port 0 makes the system pick a free port, which is released at once so the
        // manager can take it.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        // Opens the QR screen directly, with no parent screen.
        Minecraft.getInstance().setScreen(new QrCodeScreen(null));
        TestHost.run("type 服务器端口 " + port);
        TestHost.run("click 重新生成");
        // %3A and %2F are the URL encodings of ':' and '/', so the typed port must appear inside
        // the encoded address.
        assertTrue(TestHost.until(() -> dm.isServerRunning() && dm.getQrCodeContent().contains("%3A" + port + "%2F"), 5000), dm.getQrCodeContent());
        // Regenerating also writes the port to the config file.
        assertTrue(TestHost.read(Path.of("config", "ixtevan.json")).contains("\"serverPort\": " + port));
    }
}
