package com.plugin.jdblePlugin.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Answers a pairing request without the system dialog, through the device class's own methods.
 */
public class AutoBondUtil {

	public static boolean setPairingConfirmation(Class<?> btClass, BluetoothDevice device, boolean isConfirm) throws Exception {
		Method method = btClass.getMethod("setPairingConfirmation", boolean.class);
		return (Boolean) method.invoke(device, isConfirm);
	}

	public static boolean setPin(Class<?> btClass, BluetoothDevice device, String pin) throws Exception {
		Method method = btClass.getMethod("setPin", byte[].class);
		return (Boolean) method.invoke(device, pin.getBytes());
	}
}
