/*
 * Receives battery reports: type 1 with a level, 0 without one.
 */
package com.plugin.jdblePlugin.hr.callback;

public interface BleElcCallBack {
    void result(int type, String mac,int elcData);
}
