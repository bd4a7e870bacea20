package com.plugin.jdblePlugin.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * The phone's default Bluetooth adapter; null when the phone has none.
 */
public class BlueToothHelper {

	private static BluetoothAdapter adapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	public static boolean isBluetoothSupported() {
		return adapter() != null;
	}

	public static boolean isBluetoothEnable() {
		BluetoothAdapter adapter = adapter();
		return adapter != null && adapter.isEnabled();
	}

	/** A discovery already running is started again. */
	public static void discoverDevices() {
		BluetoothAdapter adapter = adapter();
		if (adapter != null) {
			if (adapter.isDiscovering()) {
				adapter.cancelDiscovery();
			}
			adapter.startDiscovery();
		}
	}

	public static void stopDiscoverDevices() {
		BluetoothAdapter adapter = adapter();
		if (adapter != null) {
			adapter.cancelDiscovery();
		}
	}

	public static boolean isDiscovering() {
		BluetoothAdapter adapter = adapter();
		return adapter != null && adapter.isDiscovering();
	}

	public static boolean isBonded(String mac) {
		BluetoothDevice device = getDeviceInfo(mac);
		return device != null && device.getBondState() == BluetoothDevice.BOND_BONDED;
	}

	public static void startBond(String mac) {
		BluetoothDevice device = getDeviceInfo(mac);
		if (device != null) {
			device.createBond();
		}
	}

	/** Null without an adapter or for an invalid address. */
	public static BluetoothDevice getDeviceInfo(String mac) {
		BluetoothAdapter adapter = adapter();
		if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
			return null;
		}
		return adapter.getRemoteDevice(mac);
	}
}
