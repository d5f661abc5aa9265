/*
 * Lists the preset files from StrengthPreset.loadPresetFiles in a scrollable panel where a row is
 * selected by clicking. Depending on importMode, it offers importing the selected preset or
 * exporting the current config, along with delete, refresh and opening the preset folder. init,
 * render and mouseClicked each recompute the same geometry (x cx - 110, y 36, width 220,
 * getMaxVisible rows of ENTRY_H), so a layout change has to be made in all three. Every action
 * reports through setStatus, which shows a line for five seconds and echoes it to chat.
 */
package com.ixtevan.screen;

import com.ixtevan.IxteVanNeoForge;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.config.StrengthPreset;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 预设管理界面
 * 导入时套用选中预设，导出时使用当前配置创建预设文件
 */
public class PresetListScreen extends Screen {

    private final Screen parent;
    private final boolean importMode; // true=导入, false=导出

    /**
     * Reread from disk by refreshList; selectedIdx and scrollOffset index into it, and -1 means
     * nothing is selected.
     */
    private List<PresetEntry> entries = new ArrayList<>();
    private int selectedIdx = -1;
    private int scrollOffset = 0;

    private String statusMsg = "";
    /**
     * Millisecond time of the last setStatus; render hides the message once 5000 ms have passed.
     */
    private long statusTime = 0;

    private static final int ENTRY_H = 22;
    private static final int SCROLLBAR_W = 6;

    /**
     * One list row: displayName carries a formatting prefix for drawing, while fileName is the
     * bare name used to locate the file on delete.
     */
    private static class PresetEntry {
        String displayName;
        String fileName; // 不含.json后缀
        StrengthPreset preset;
        boolean isBuiltIn;

        PresetEntry(String displayName, String fileName, StrengthPreset preset, boolean isBuiltIn) {
            this.displayName = displayName;
            this.fileName = fileName;
            this.preset = preset;
            this.isBuiltIn = isBuiltIn;
        }
    }

    public PresetListScreen(Screen parent, boolean importMode) {
        super(Component.literal(importMode ? "导入预设" : "导出预设"));
        this.parent = parent;
        this.importMode = importMode;
    }

    /**
     * Counts the rows that fit between the list top and a 100-pixel band kept for buttons, clamped
     * to 3..8. A height of 240 gives (240 - 136) / 22 = 4 rows, while a height of 480 gives 15,
     * which is capped to 8.
     */
    private int getMaxVisible() {
        int listY = 36;
        int availableH = height - listY - 100;
        return Math.max(3, Math.min(8, availableH / ENTRY_H));
    }

    @Override
    protected void init() {
        super.init();
        // Runs on every init, including resizes, so the list is reloaded and selection and scroll
        // start over.
        refreshList();

        int cx = width / 2;
        int btnW = 220, btnH = 20, gap = 5;
        int listX = cx - 110, listW = 220;
        int listY = 36;
        int maxVis = getMaxVisible();
        int listH = maxVis * ENTRY_H;
        // Buttons start 8 pixels below the list; the half-width buttons are 105 wide at listX and
        // listX + 115, splitting the 220 width.
        int btnY = listY + listH + 8;

        if (importMode) {
            addRenderableWidget(Button.builder(Component.literal("导入选中预设"), btn -> importSelected())
                    .bounds(listX, btnY, btnW, btnH).build());
            int btn2Y = btnY + btnH + gap;
            addRenderableWidget(Button.builder(Component.literal("打开预设文件夹"), btn -> openPresetFolder())
                    .bounds(listX, btn2Y, 105, btnH).build());
            addRenderableWidget(Button.builder(Component.literal("刷新列表"), btn -> refreshList())
                    .bounds(listX + 115, btn2Y, 105, btnH).build());
            int btn3Y = btn2Y + btnH + gap;
            addRenderableWidget(Button.builder(Component.literal("返回"), btn -> onClose())
                    .bounds(listX + 55, btn3Y, 110, btnH).build());
        } else {
            addRenderableWidget(Button.builder(Component.literal("导出当前配置"), btn -> exportCurrent())
                    .bounds(listX, btnY, 105, btnH).build());
            addRenderableWidget(Button.builder(Component.literal("打开预设文件夹"), btn -> openPresetFolder())
                    .bounds(listX + 115, btnY, 105, btnH).build());
            int btn2Y = btnY + btnH + gap;
            addRenderableWidget(Button.builder(Component.literal("删除选中"), btn -> deleteSelected())
                    .bounds(listX, btn2Y, 105, btnH).build());
            addRenderableWidget(Button.builder(Component.literal("刷新列表"), btn -> refreshList())
                    .bounds(listX + 115, btn2Y, 105, btnH).build());
            int btn3Y = btn2Y + btnH + gap;
            addRenderableWidget(Button.builder(Component.literal("返回"), btn -> onClose())
                    .bounds(listX + 55, btn3Y, 110, btnH).build());
        }
    }

    /**
     * Resetting selection and scroll together keeps both valid for a new, possibly shorter list.
     */
    private void refreshList() {
        entries.clear();
        selectedIdx = -1;
        scrollOffset = 0;

        for (StrengthPreset p : StrengthPreset.loadPresetFiles()) {
            entries.add(new PresetEntry("\u00a7f" + p.name, p.name, p, false));
        }
    }

    private void setStatus(String msg) {
        this.statusMsg = msg;
        this.statusTime = System.currentTimeMillis();
        // The chat echo keeps the result visible after the screen has closed.
        chatMsg(msg);
    }

    private void importSelected() {
        if (selectedIdx < 0 || selectedIdx >= entries.size()) {
            setStatus("§c请先选择一个预设");
            return;
        }
        StrengthPreset preset = entries.get(selectedIdx).preset;
        // When applyImportedPreset returns false, the preset is applied through applyToConfig, and
        // the message asks to reopen the config screen. The screen closes either way, so the
        // outcome stays visible only in chat.
        if (IxteVanConfig.applyImportedPreset(preset)) {
            setStatus("§a预设已导入！配置已同步更新");
        } else {
            preset.applyToConfig();
            setStatus("§a预设已导入！请重新打开模组配置查看");
        }
        onClose();
    }

    /**
     * 导出当前配置为预设文件
     * 预设名为 custom_<秒级时间戳>
     */
    private void exportCurrent() {
        try {
            IxteVanConfig cfg = IxteVanConfig.INSTANCE;
            // The name is the current epoch time in whole seconds.
            String presetName = "custom_" + (System.currentTimeMillis() / 1000);
            StrengthPreset preset = StrengthPreset.createFromConfig(presetName, cfg.maxStrength);
            StrengthPreset.savePresetFile(preset);
            setStatus("§a当前配置已导出到 config/ixtevan-presets/");
            // Reloading shows the new file but also clears selection and scroll.
            refreshList();
            // 导出后自动打开预设文件夹
            openPresetFolder();
        } catch (Exception e) {
            // Any failure while building or saving shows its message in the status line, and the
            // full trace goes to the log.
            setStatus("§c导出失败: " + e.getMessage());
            IxteVanNeoForge.getLogger().error("Export preset failed", e);
        }
    }

    private void deleteSelected() {
        // With no valid selection, the click does nothing and sets no status.
        if (selectedIdx < 0 || selectedIdx >= entries.size()) return;
        PresetEntry entry = entries.get(selectedIdx);
        if (entry.isBuiltIn) {
            setStatus("§c内置预设不可删除");
            return;
        }
        try {
            Path dir = StrengthPreset.getPresetDir();
            // If the preset name plus .json no longer exists in the directory, nothing is deleted
            // and no status is set.
            Path file = dir.resolve(entry.fileName + ".json");
            if (Files.exists(file)) {
                Files.delete(file);
                setStatus("§a已删除: " + entry.fileName);
            }
        } catch (Exception e) {
            setStatus("§c删除失败");
        }
        // Reloads whether or not the delete succeeded, so the list matches the directory.
        refreshList();
    }

    private void openPresetFolder() {
        try {
            Path dir = StrengthPreset.getPresetDir();
            // Creating the directory first lets it open before any preset has been saved; failures
            // are only logged.
            Files.createDirectories(dir);
            IxteVanNeoForge.getLogger().info("Opening preset folder: {}", dir);
            Util.getPlatform().openFile(dir.toFile());
        } catch (Exception e) {
            IxteVanNeoForge.getLogger().error("Failed to open preset folder", e);
        }
    }

    private void chatMsg(String msg) {
        try {
            Minecraft mc = Minecraft.getInstance();
            // The chat echo needs a player, so outside a world only the on-screen status appears;
            // exceptions are dropped so that a status message cannot break the action.
            if (mc != null && mc.player != null) {
                mc.player.sendSystemMessage(Component.literal("\u00a77[DGLab] " + msg));
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        super.render(g, mouseX, mouseY, pt);
        int cx = width / 2;
        int listX = cx - 110, listW = 220;
        int listY = 36;
        int maxVis = getMaxVisible();
        int listH = maxVis * ENTRY_H;

        // 标题
        String title = importMode ? "§f§l导入预设" : "§f§l导出预设";
        g.drawCenteredString(font, title, cx, 8, 0xFFFFFFFF);

        // 模式提示
        if (importMode) {
            g.drawCenteredString(font, "§7选择预设文件后点击「导入选中预设」", cx, 22, 0xFFAAAAAA);
        } else {
            g.drawCenteredString(font, "§7管理已导出的预设文件", cx, 22, 0xFFAAAAAA);
        }

        // 列表
        g.fill(listX - 2, listY - 2, listX + listW + 2, listY + listH + 2, 0xFF444444);
        g.fill(listX, listY, listX + listW, listY + listH, 0xFF1A1A1A);

        // Draws at most maxVis rows starting from scrollOffset; an empty list gives a count of
        // zero.
        int visibleCount = Math.min(entries.size() - scrollOffset, maxVis);
        for (int i = 0; i < visibleCount; i++) {
            int idx = i + scrollOffset;
            int entryY = listY + i * ENTRY_H;
            PresetEntry entry = entries.get(idx);

            boolean hovered = mouseX >= listX && mouseX <= listX + listW && mouseY >= entryY && mouseY <= entryY + ENTRY_H;
            boolean selected = idx == selectedIdx;

            // The selection highlight takes precedence over hover, and every row gets a one-pixel
            // divider at its bottom.
            if (selected) {
                g.fill(listX, entryY, listX + listW, entryY + ENTRY_H, 0xFF336699);
            } else if (hovered) {
                g.fill(listX, entryY, listX + listW, entryY + ENTRY_H, 0xFF333333);
            }
            g.fill(listX, entryY + ENTRY_H - 1, listX + listW, entryY + ENTRY_H, 0xFF333333);

            String name = entry.displayName;
            g.drawString(font, name, listX + 6, entryY + 6, 0xFFFFFFFF, false);

            String info = "\u00a78上限" + entry.preset.maxStrength;
            g.drawString(font, info, listX + listW - font.width(info) - 6, entryY + 6, 0xFF888888, false);
        }

        if (entries.isEmpty()) {
            String emptyMsg = importMode ? "§7无可导入的预设文件" : "§7无预设文件";
            g.drawCenteredString(font, emptyMsg, cx, listY + listH / 2 - 4, 0xFF888888);
        }

        // 滚动条
        if (entries.size() > maxVis) {
            int sbX = listX + listW + 3;
            int sbH = listH;
            // The thumb is the visible share of the bar, at least 12 pixels, and its top moves in
            // proportion to scrollOffset / maxScroll. For example, with 10 entries, 4 visible and
            // listH 88, thumbH is 35 and maxScroll is 6. A scrollOffset of 3 then puts the thumb
            // at listY + 53 * 3 / 6 = listY + 26.
            int thumbH = Math.max(12, sbH * maxVis / entries.size());
            int maxScroll = entries.size() - maxVis;
            int thumbY = listY + (maxScroll > 0 ? (sbH - thumbH) * scrollOffset / maxScroll : 0);
            g.fill(sbX, listY, sbX + SCROLLBAR_W, listY + sbH, 0xFF333333);
            g.fill(sbX, thumbY, sbX + SCROLLBAR_W, thumbY + thumbH, 0xFF888888);
        }

        // 状态消息
        if (!statusMsg.isEmpty() && System.currentTimeMillis() - statusTime < 5000) {
            g.drawCenteredString(font, statusMsg, cx, height - 14, 0xFFFFFFFF);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int cx = width / 2;
            int listX = cx - 110, listW = 220;
            int listY = 36;
            int maxVis = getMaxVisible();
            // The click's offset from the list top, divided by ENTRY_H plus scrollOffset, picks
            // the row. An index past the entries leaves the selection as it was, and the click
            // still passes to super so the buttons receive it.
            if (mouseX >= listX && mouseX <= listX + listW && mouseY >= listY && mouseY <= listY + maxVis * ENTRY_H) {
                int relY = (int) (mouseY - listY);
                int idx = relY / ENTRY_H + scrollOffset;
                if (idx >= 0 && idx < entries.size()) {
                    selectedIdx = idx;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        int maxVis = getMaxVisible();
        // A negative deltaY moves down one row per event until the last entry is visible; a
        // positive deltaY moves up, stopping at zero.
        if (deltaY < 0 && scrollOffset + maxVis < entries.size()) scrollOffset++;
        else if (deltaY > 0 && scrollOffset > 0) scrollOffset--;
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean shouldCloseOnEsc() { return true; }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }
}
