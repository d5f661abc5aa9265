/* Stand-in for NeoForge (not the real loader): only what the mod and the stand-in host call. Events extend the real bus's Event. */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    public static class Post extends ClientTickEvent {}
}
