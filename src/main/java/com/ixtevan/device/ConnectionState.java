/*
 * The four states that DeviceManager.getState can report.
 */
package com.ixtevan.device;

/**
 * 连接状态
 */
public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING
}
