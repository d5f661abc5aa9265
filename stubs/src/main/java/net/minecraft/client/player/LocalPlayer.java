/* Stand-in for Minecraft (not the real game): only what the mod and the stand-in host call. */
package net.minecraft.client.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    /** 宿主替身：收到的聊天消息，同时打印到标准输出。 */
    public final List<String> chat = new CopyOnWriteArrayList<>();

    public LocalPlayer(ClientLevel level) { super(level); }

    /**
     * Writes text and sibling links to chat and stdout; the game shows the chat hud instead.
     */
    @Override
    public void sendSystemMessage(Component message) {
        StringBuilder line = new StringBuilder(message.getString());
        if (message instanceof MutableComponent m) {
            for (Component c : m.getSiblings()) {
                if (c.getStyle().getClickEvent() != null) line.append(" <").append(c.getStyle().getClickEvent().getValue()).append(">");
            }
        }
        chat.add(line.toString());
        System.out.println("[chat] " + line);
    }
}
