/* Stand-in for YACL 3 (YetAnotherConfigLib, not the real library): only what the mod calls. */
package dev.isxander.yacl3.api;

import dev.isxander.yacl3.config.v2.api.ConfigClassHandler;
import dev.isxander.yacl3.gui.YACLScreen;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class YetAnotherConfigLib {
    private final Builder builder;

    private YetAnotherConfigLib(Builder builder) { this.builder = builder; }

    public interface ConfigBackedBuilder<T> {
        Builder build(T defaults, T config, Builder builder);
    }

    public static <T> YetAnotherConfigLib create(ConfigClassHandler<T> handler, ConfigBackedBuilder<T> fn) {
        Builder b = fn.build(handler.defaults(), handler.instance(), new Builder().save(handler::save));
        return new YetAnotherConfigLib(b);
    }

    /**
     * This stub shows an empty text when no title is set, where YACL refuses to build without one.
     */
    public Component title() { return builder.title != null ? builder.title : Component.literal(""); }
    public List<ConfigCategory> categories() { return builder.categories; }
    public Runnable saveFunction() { return builder.saveFunction; }

    public Screen generateScreen(Screen parent) { return new YACLScreen(this, parent); }

    public static class Builder {
        private Component title;
        private Runnable saveFunction;
        private final List<ConfigCategory> categories = new ArrayList<>();

        public Builder title(Component title) { this.title = title; return this; }
        public Builder category(ConfigCategory category) { categories.add(category); return this; }
        public Builder save(Runnable saveFunction) { this.saveFunction = saveFunction; return this; }
    }
}
