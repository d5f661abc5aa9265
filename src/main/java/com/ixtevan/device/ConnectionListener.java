/*
 * Receives connection state changes, new A and B channel strengths, and a received client id.
 */
package com.ixtevan.device;

/**
 * 连接状态监听器 - DeviceManager 回调
 */
public interface ConnectionListener {
    void onStateChanged(ConnectionState newState);

    void onStrengthChanged(int strengthA, int strengthB);

    void onClientIdReceived(String clientId);
}
