package com.ixtevan.compat.create;
// TEMP-PLACEHOLDER (issue 7 replaces)
public class CreateIntegration {
    private static CreateIntegration instance;
    public static synchronized CreateIntegration getInstance() { if (instance == null) instance = new CreateIntegration(); return instance; }
    public void onClientTick() {}
    public void onEntityJoinLevel(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event) {}
    public void onEntityLeaveLevel(net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent event) {}
}
