package com.lorvevan.wukongim.interfaces;

/// Status: 0 failed, 1 connected, 2 kicked, 4 connecting (see ConnectionManager).
public interface IConnectionStatus {
    void onStatus(int status, String reason);
}
