/* Stand-in for NeoForge (not the real loader): only what the mod and the stand-in host call. Events extend the real bus's Event. */
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
