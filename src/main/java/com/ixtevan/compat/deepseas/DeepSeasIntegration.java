package com.ixtevan.compat.deepseas;
// TEMP-PLACEHOLDER (issue 9 replaces)
public class DeepSeasIntegration {
    private static DeepSeasIntegration instance;
    public static synchronized DeepSeasIntegration getInstance() { if (instance == null) instance = new DeepSeasIntegration(); return instance; }
    public void onClientTick() {}
}
