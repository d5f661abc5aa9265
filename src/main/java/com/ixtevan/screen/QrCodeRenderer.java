package com.ixtevan.screen;
// TEMP-PLACEHOLDER (issue 4 replaces)
public class QrCodeRenderer {
    public static void saveQrCodeToFile(String content) {}
    public static java.io.File getLastQrFile() { return null; }
}
