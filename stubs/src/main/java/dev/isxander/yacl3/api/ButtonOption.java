/* Stand-in for YACL 3 (YetAnotherConfigLib, not the real library): only what the mod calls. */
package dev.isxander.yacl3.api;

import dev.isxander.yacl3.api.controller.ControllerBuilder;
import dev.isxander.yacl3.gui.YACLScreen;
import java.util.function.BiConsumer;
import net.minecraft.network.chat.Component;

/** 按钮选项：界面上是一个按钮，按下执行 action。 */
public interface ButtonOption extends Option<BiConsumer<YACLScreen, ButtonOption>> {
    BiConsumer<YACLScreen, ButtonOption> action();

    static Builder createBuilder() { return new Builder(); }

    class Builder {
        private Component name;
        private BiConsumer<YACLScreen, ButtonOption> action;

        public Builder name(Component name) { this.name = name; return this; }
        /**
         * This stub drops the description; YACL keeps it and shows it with the option.
         */
        public Builder description(OptionDescription d) { return this; }
        public Builder action(BiConsumer<YACLScreen, ButtonOption> action) { this.action = action; return this; }

        public ButtonOption build() {
            Component n = name;
            BiConsumer<YACLScreen, ButtonOption> a = action;
            return new ButtonOption() {
                @Override public Component name() { return n; }
                @Override public BiConsumer<YACLScreen, ButtonOption> action() { return a; }
                // This stub gives null, whereas a YACL button option has a controller that draws
                // the button.
                @Override public ControllerBuilder<BiConsumer<YACLScreen, ButtonOption>> controller() { return null; }
                @Override public BiConsumer<YACLScreen, ButtonOption> pendingValue() { return a; }
                @Override public void requestSet(BiConsumer<YACLScreen, ButtonOption> value) {}
                @Override public void applyValue() {}
                @Override public void addListener(BiConsumer<Option<BiConsumer<YACLScreen, ButtonOption>>, BiConsumer<YACLScreen, ButtonOption>> listener) {}
            };
        }
    }
}
