/*
 * Encodes a string as a QR code with medium error correction and UTF-8 text, then paints it pixel
 * by pixel into a square RGB image. The image has a white margin of four modules, and each module
 * is 8 pixels. The image is written as PNG under the working directory. Failures are logged, not
 * thrown, and the file is remembered only after a successful write.
 */
package com.ixtevan.screen;

import com.ixtevan.IxteVanNeoForge;
import com.ixtevan.shadow.com.google.zxing.EncodeHintType;
import com.ixtevan.shadow.com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.ixtevan.shadow.com.google.zxing.qrcode.encoder.ByteMatrix;
import com.ixtevan.shadow.com.google.zxing.qrcode.encoder.Encoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * 二维码图片导出 — 将配对二维码保存为 PNG（白底黑块，带静区），
 * 文件位于 config/ixtevan/qrcode.png，便于手机从「打开文件夹」扫码。
 */
public class QrCodeRenderer {

    // 每个模块的像素大小
    private static final int MODULE_PX = 8;
    // 静区宽度（模块数）
    private static final int QUIET_ZONE = 4;

    // 最近一次保存的文件
    private static File lastQrFile = null;

    /**
     * 编码内容并保存为 PNG
     */
    public static void saveQrCodeToFile(String content) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            ByteMatrix matrix = Encoder.encode(content, ErrorCorrectionLevel.M, hints).getMatrix();

            int modules = matrix.getWidth();
            // For example, a 25-module code gives (25 + 8) × 8 = 264 pixels per side.
            int size = (modules + QUIET_ZONE * 2) * MODULE_PX;
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Maps a pixel to its module. Negative values, or values of modules and above,
                    // fall in the margin and are painted white.
                    int mx = x / MODULE_PX - QUIET_ZONE;
                    int my = y / MODULE_PX - QUIET_ZONE;
                    boolean dark = mx >= 0 && my >= 0 && mx < modules && my < modules && matrix.get(mx, my) == 1;
                    image.setRGB(x, y, dark ? 0x000000 : 0xFFFFFF);
                }
            }

            File dir = new File("config", "ixtevan");
            // The directory is created if missing; if creation fails, nothing is written.
            if (!dir.exists() && !dir.mkdirs()) {
                IxteVanNeoForge.getLogger().error("Failed to create QR folder {}", dir.getAbsolutePath());
                return;
            }
            File file = new File(dir, "qrcode.png");
            ImageIO.write(image, "png", file);
            // Set only after the write call returns without an exception.
            lastQrFile = file;
            IxteVanNeoForge.getLogger().info("QR code saved to {}", file.getAbsolutePath());
        } catch (Exception e) {
            IxteVanNeoForge.getLogger().error("Failed to save QR code", e);
        }
    }

    /**
     * 最近一次保存的二维码文件，尚未保存时为 null
     */
    public static File getLastQrFile() {
        return lastQrFile;
    }
}
