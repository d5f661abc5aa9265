/* Stand-in for Minecraft (not the real game): only what the mod and the stand-in host call. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/**
 * Lazily created here, whereas the game stores its instance in its own constructor.
 */
public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public final Font font = new Font();
    public Screen screen;
    /** 宿主替身：暂停状态（host 的 pause / resume）。 */
    public boolean paused;
    private final Window window = new Window(427, 240);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Thread clientThread = Thread.currentThread();

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public Window getWindow() { return window; }
    public boolean isPaused() { return paused; }
    public boolean isSameThread() { return Thread.currentThread() == clientThread; }
    /** 宿主替身：调用线程成为客户端线程。 */
    public void setClientThread(Thread thread) { this.clientThread = thread; }

    /** 在客户端线程上立即执行，否则排队到下一 tick。 */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /** 宿主替身：执行本 tick 开始时已排队的任务（之后排入的留到下一 tick）。 */
    public void runTasks() {
        for (int n = tasks.size(); n > 0; n--) tasks.poll().run();
    }

    /**
     * Null just clears the screen here, whereas the game opens the title screen instead when no
     * level is loaded.
     */
    public void setScreen(Screen newScreen) {
        Screen old = this.screen;
        this.screen = newScreen;
        if (old != null) old.removed();
        if (newScreen != null) newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }
}
