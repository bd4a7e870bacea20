/*
 * Listener for connection outcomes and parsed readings, each keyed by the device's address string.
 */
package com.plugin.jdblePlugin.hr.callback;

import android.bluetooth.BluetoothGatt;

public interface BleConnectCallBack {

	void connectServiceSuccess(String mac,BluetoothGatt gatt);

	void connectDeviceFail(String mac);

	void connectStop(String mac);

	void receiveData(String mac,int data,int isToothSkin);
}
