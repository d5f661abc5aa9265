/* Stand-in for YACL 3 (YetAnotherConfigLib, not the real library): only what the mod calls. */
package dev.isxander.yacl3.gui;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 生成的配置界面替身：每个选项一个输入框（提示 = 选项名，内容 = 待定值；输入即设待定值（数值保持在控件的范围内），
 * 枚举按名称或显示文字，布尔为 true/false），按钮选项一个按钮，另有「保存」（写回并保存）与「返回」（放弃待定值）。
 */
public class YACLScreen extends Screen {
    public final YetAnotherConfigLib config;
    private final Screen parent;

    public YACLScreen(YetAnotherConfigLib config, Screen parent) {
        super(config.title());
        this.config = config;
        this.parent = parent;
    }

    /**
     * Minecraft's real YACL screen shows categories as tabs with scrolling option lists; this stub
     * puts every category's options in one unscrolled column, with a 12-pixel header and a
     * 22-pixel row per option, and render repeats that arithmetic for the headers.
     */
    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("保存"), b -> save()).bounds(width - 105, 5, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("返回"), b -> onClose()).bounds(width - 105, 30, 100, 20).build());
        int y = 20;
        for (ConfigCategory category : config.categories()) {
            y += 12;
            for (Option<?> option : category.options()) {
                addRenderableWidget(option instanceof ButtonOption button
                        ? Button.builder(button.name(), b -> button.action().accept(this, button)).bounds(10, y, 300, 20).build()
                        : optionBox(option, y));
                y += 22;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private EditBox optionBox(Option<?> opt, int y) {
        Option<Object> option = (Option<Object>) opt;
        EditBox box = new EditBox(font, 10, y, 300, 20, option.name()) {
            @Override public String getValue() { return option.controller().format(option.pendingValue()); }
        };
        box.setHint(option.name());
        box.setResponder(text -> {
            Object value = parse(option, text.trim());
            if (value != null) option.requestSet(option.controller().constrain(value));
        });
        return box;
    }

    private static Object parse(Option<Object> option, String text) {
        Object current = option.pendingValue();
        try {
            if (current instanceof Integer) return Integer.valueOf(text);
            if (current instanceof Float) return Float.valueOf(text);
            if (current instanceof Boolean) return text.equals("true") ? Boolean.TRUE : text.equals("false") ? Boolean.FALSE : null;
            if (current instanceof Enum<?> e) {
                for (Object c : e.getDeclaringClass().getEnumConstants()) {
                    if (((Enum<?>) c).name().equals(text) || option.controller().format(c).equals(text)) return c;
                }
                return null;
            }
            return text;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private void save() {
        for (ConfigCategory category : config.categories()) category.options().forEach(Option::applyValue);
        config.saveFunction().run();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawString(font, title.getString(), 10, 6, 0xFFFFFFFF);
        int y = 20;
        for (ConfigCategory category : config.categories()) {
            g.drawString(font, "[" + category.name().getString() + "]", 10, y + 2, 0xFFFFFF55);
            y += 12 + 22 * category.options().size();
        }
    }

    @Override
    public void onClose() { minecraft.setScreen(parent); }
}
