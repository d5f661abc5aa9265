/* Stand-in for YACL 3 (YetAnotherConfigLib, not the real library): only what the mod calls. */
package dev.isxander.yacl3.api;

import dev.isxander.yacl3.api.controller.ControllerBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

public interface Option<T> {
    Component name();
    ControllerBuilder<T> controller();
    T pendingValue();
    /** 设置待定值；值变了就通知监听器。 */
    void requestSet(T value);
    /** 把待定值写回绑定（保存时）。 */
    void applyValue();
    void addListener(BiConsumer<Option<T>, T> listener);

    static <T> Builder<T> createBuilder() { return new Builder<>(); }

    class Builder<T> {
        private Component name;
        private Supplier<T> getter;
        private Consumer<T> setter;
        private Function<Option<T>, ControllerBuilder<T>> controller;

        public Builder<T> name(Component name) { this.name = name; return this; }
        /**
         * This stub drops the description; YACL shows it with the option.
         */
        public Builder<T> description(OptionDescription d) { return this; }

        /**
         * This stub never uses the default, so it offers no reset to it, unlike YACL, which keeps
         * the default for resetting.
         */
        public Builder<T> binding(T def, Supplier<T> getter, Consumer<T> setter) {
            this.getter = getter;
            this.setter = setter;
            return this;
        }

        public Builder<T> controller(Function<Option<T>, ControllerBuilder<T>> controller) { this.controller = controller; return this; }

        public Option<T> build() {
            BoundOption<T> option = new BoundOption<>(name, getter.get(), setter);
            option.controller = controller.apply(option);
            return option;
        }
    }
}

/** 绑定到配置字段的选项：待定值在保存前不写回。 */
final class BoundOption<T> implements Option<T> {
    private final Component name;
    private final Consumer<T> setter;
    private final List<BiConsumer<Option<T>, T>> listeners = new ArrayList<>();
    ControllerBuilder<T> controller;
    private T pendingValue;

    BoundOption(Component name, T value, Consumer<T> setter) {
        this.name = name;
        this.pendingValue = value;
        this.setter = setter;
    }

    @Override public Component name() { return name; }
    @Override public ControllerBuilder<T> controller() { return controller; }
    @Override public T pendingValue() { return pendingValue; }
    @Override public void applyValue() { setter.accept(pendingValue); }
    @Override public void addListener(BiConsumer<Option<T>, T> listener) { listeners.add(listener); }

    @Override
    public void requestSet(T value) {
        if (Objects.equals(value, pendingValue)) return;
        pendingValue = value;
        for (BiConsumer<Option<T>, T> l : List.copyOf(listeners)) l.accept(this, value);
    }
}
