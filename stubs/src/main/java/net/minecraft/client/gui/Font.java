/* Stand-in for Minecraft (not the real game): only what the mod and the stand-in host call. */
package net.minecraft.client.gui;

/** 等宽字体替身：每个可见字符 6 像素，§ 格式码不计宽度。 */
public class Font {
    public int width(String text) {
        return strip(text).length() * 6;
    }

    public static String strip(String text) {
        return text == null ? "" : text.replaceAll("§.", "");
    }
}
