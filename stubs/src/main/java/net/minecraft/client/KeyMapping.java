/* Stand-in for Minecraft (not the real game): only what the mod and the stand-in host call. */
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KeyMapping {
    /** 宿主替身：所有已注册的按键映射。 */
    public static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();
    private final int key;
    private int clickCount;

    public KeyMapping(String name, int key, String category) {
        this.key = key;
    }

    public int getKey() { return key; }
    /** 按下一次（宿主的 key 动作）。 */
    public void click() { clickCount++; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
