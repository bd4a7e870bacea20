package com.plugin.jdblePlugin.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The known T1 devices, by address.
 */
public class BTDeviceManager {

	/** Serial Port Profile, the service the T1 answers on. */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Map<String, BTDeviceInfo> mDevices = new ConcurrentHashMap<String, BTDeviceInfo>();

	private static class SingletonFactory {
		static BTDeviceManager instance = new BTDeviceManager();
	}

	public static BTDeviceManager getInstances() {
		return SingletonFactory.instance;
	}

	public BTDeviceInfo getDevice(String mac) {
		return mac == null ? null : mDevices.get(mac);
	}

	public void addDeviceInfo(BTDeviceInfo info) {
		mDevices.put(info.getAddress(), info);
	}

	/**
	 * Updates a device that is still known; a removed device stays removed.
	 */
	public void upDeviceInfo(String mac, BTDeviceInfo info) {
		mDevices.replace(mac, info);
	}

	public void removeDevice(String mac) {
		mDevices.remove(mac);
	}

	public void removeAllDevice() {
		mDevices.clear();
	}

	public ArrayList<BTDeviceInfo> getAllDevice() {
		return new ArrayList<BTDeviceInfo>(mDevices.values());
	}

	/** Known and connected (93). */
	public boolean isDeviceConnection(String mac) {
		BTDeviceInfo info = getDevice(mac);
		return info != null && info.getConnectStatus() == 93;
	}

	public BluetoothSocket deviceSocket(String mac) throws IOException {
		BluetoothDevice device = BlueToothHelper.getDeviceInfo(mac);
		return device == null ? null : device.createRfcommSocketToServiceRecord(SPP_UUID);
	}
}
