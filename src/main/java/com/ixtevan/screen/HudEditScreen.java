package com.ixtevan.screen;
// TEMP-PLACEHOLDER (issue 5 replaces)
public class HudEditScreen extends net.minecraft.client.gui.screens.Screen {
    public HudEditScreen(net.minecraft.client.gui.screens.Screen parent) { super(net.minecraft.network.chat.Component.literal("HUD")); }
}
