/*
 * Holds one device's address, its GATT connection and an integer link state; BleBeanManager keys
 * beans by address, and setNotification stores the GATT here once notifications are requested.
 */
package com.plugin.jdblePlugin.hr.manager;

import android.bluetooth.BluetoothGatt;

public class BleBean  {
	private int linkstata ;
	private String mac;
	private BluetoothGatt mBluetoothGatt;
	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public BluetoothGatt getBluetoothGatt() {
		return mBluetoothGatt;
	}
	
	public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
		this.mBluetoothGatt = bluetoothGatt;
	}

	public int getLinkstata() {
		return linkstata;
	}

	public void setLinkstata(int linkstata) {
		this.linkstata = linkstata;
	}

}
