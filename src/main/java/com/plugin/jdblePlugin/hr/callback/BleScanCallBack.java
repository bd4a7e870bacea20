package com.plugin.jdblePlugin.hr.callback;

import android.bluetooth.BluetoothDevice;

/**
 *  扫描设备的回调接口
 */

public interface BleScanCallBack {

    /** 开始扫描 */
    void startScan();

    /** 停止扫描 */
    void stopScan();

    /**
     * 扫描到结果
     * @param device 扫描筛选之后的设备
     * @param rssi
     */
    void scanDevice(BluetoothDevice device, int rssi);
}
