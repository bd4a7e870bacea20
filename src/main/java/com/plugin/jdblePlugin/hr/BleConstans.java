/*
 * Constants for the heart-rate Bluetooth LE code: disconnect-source codes, a request code, the
 * scan length in milliseconds, and the standard Bluetooth SIG UUIDs. These are the heart-rate
 * service 180D, the measurement characteristic 2A37, the battery service 180F, battery level 2A19,
 * and the client configuration descriptor 2902.
 */
package com.plugin.jdblePlugin.hr;

import java.util.UUID;

public class BleConstans {
	//连接来源
	public static final int DISCONNECT_SOURCE_DEV = 0x0996;
	public static final int DISCONNECT_SOURCE_HR_BELT = 0x0997;
	
	public static final int REQUEST_ENABLE_BT = 0x111;
	/**
	 * 10000 ms, which is 10 seconds. `BleUtil.scanDev` stops each scan after this delay.
	 */
	public static final long SCAN_PERIOD = 10000;
	
	private static final String HR_SERVICE_UUID = "0000180d-0000-1000-8000-00805f9b34fb";
	public static final String HR_CHARICTERISTIC_UUID = "00002a37-0000-1000-8000-00805f9b34fb";

	public static final String HR_BATTERY_CHARICTERISTIC_UUID = "00002a19-0000-1000-8000-00805f9b34fb";
	
	private static final String HR_BATTERY_SERVICE_UUID = "0000180f-0000-1000-8000-00805f9b34fb";
	
	public static final UUID HR_SERVICE_UUID_FORMAT = UUID.fromString(BleConstans.HR_SERVICE_UUID);
	public static final UUID HR_SERVICE_BATTERY_UUID_FORMAT = UUID.fromString(HR_BATTERY_SERVICE_UUID);

	/**
	 * Writing to this standard descriptor turns notifications on or off for a characteristic.
	 */
	public final static UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
}
