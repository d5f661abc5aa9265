/* Stand-in for YACL 3 (YetAnotherConfigLib, not the real library): only what the mod calls. */
package dev.isxander.yacl3.api;

import dev.isxander.yacl3.api.controller.ControllerBuilder;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

public class Option<T> {
    private Component name;
    private OptionDescription description;
    private T defaultValue;
    private Supplier<T> getter;
    private Consumer<T> setter;
    private ControllerBuilder<T> controller;
    private T pendingValue;

    public static <T> Builder<T> createBuilder() { return new Builder<>(); }

    public Component name() { return name; }
    public T pendingValue() { return pendingValue; }
    public void requestSet(T value) { pendingValue = value; }
    public ControllerBuilder<T> controller() { return controller; }
    public void applyValue() { setter.accept(pendingValue); }

    public static class Builder<T> {
        private final Option<T> option = new Option<>();
        private Function<Option<T>, ControllerBuilder<T>> controller;

        public Builder<T> name(Component name) { option.name = name; return this; }
        public Builder<T> description(OptionDescription d) { option.description = d; return this; }

        public Builder<T> binding(T def, Supplier<T> getter, Consumer<T> setter) {
            option.defaultValue = def;
            option.getter = getter;
            option.setter = setter;
            return this;
        }

        public Builder<T> controller(Function<Option<T>, ControllerBuilder<T>> controller) { this.controller = controller; return this; }

        public Option<T> build() {
            option.controller = controller.apply(option);
            option.pendingValue = option.getter.get();
            return option;
        }
    }
}
