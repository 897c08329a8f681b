/*
 * Receives the CMDs registered under one key, on the main thread.
 */
package com.lorvevan.wukongim.interfaces;

import com.lorvevan.wukongim.entity.WKCMD;

public interface ICMDListener {
    void onMsg(WKCMD cmd);
}
