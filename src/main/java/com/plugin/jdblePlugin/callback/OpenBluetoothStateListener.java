package com.plugin.jdblePlugin.callback;

public interface OpenBluetoothStateListener {

	/**
	 * @param isSupported 是否支持Bluetooth
	 */
	void onSupporedState(boolean isSupported);

	/**
	 * @param isEnabled Bluetooth是否已开启
	 */
	void onEnableState(boolean isEnabled);

	void goChooseDevice();
}
