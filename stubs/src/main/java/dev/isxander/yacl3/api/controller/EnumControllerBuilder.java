/* Stand-in for YACL 3 (YetAnotherConfigLib, not the real library): only what the mod calls. */
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;

/** 枚举选择控件：显示文字由 formatValue 给出。 */
public class EnumControllerBuilder<E extends Enum<E>> implements ControllerBuilder<E> {
    private ValueFormatter<E> formatter = v -> net.minecraft.network.chat.Component.literal(v.name());

    public static <E extends Enum<E>> EnumControllerBuilder<E> create(Option<E> option) { return new EnumControllerBuilder<>(); }

    public EnumControllerBuilder<E> enumClass(Class<E> enumClass) { return this; }
    public EnumControllerBuilder<E> formatValue(ValueFormatter<E> formatter) { this.formatter = formatter; return this; }

    @Override public String format(E value) { return formatter.format(value).getString(); }
}
