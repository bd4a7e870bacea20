/*
 * Reacts to system ACL broadcasts, and only a disconnection leads to any action. The disconnected
 * device is looked up by address in BTDeviceManager. A known device is marked with status 89 and
 * passed to the connect-state listeners. The address is then handed to BleUtil whether or not the
 * device was known.
 */
package com.plugin.jdblePlugin.callback;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.plugin.jdblePlugin.LogUtils;
import com.plugin.jdblePlugin.bluetooth.BTConnectCallbackManager;
import com.plugin.jdblePlugin.bluetooth.BTDeviceInfo;
import com.plugin.jdblePlugin.bluetooth.BTDeviceManager;
import com.plugin.jdblePlugin.hr.BleUtil;

public class BlueToothBroadCast extends BroadcastReceiver {

	private String TAG = "BlueToothBroadCast";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Connection events are received but ignored.
		if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) { //蓝牙设备连接广播
			
		}else if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) { //蓝牙设备断开连接
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			
			LogUtils.edd(TAG,"\u6536\u5230\u8bbe\u5907\u65ad\u5f00\u5e7f\u64ad===="+device.getName());	
			BTDeviceInfo deviceInfo = BTDeviceManager.getInstances().getDevice(device.getAddress());
			if (deviceInfo != null) {
				deviceInfo.setConnectStatus(89);
				BTConnectCallbackManager.getInstance().notifyOnDeviceConnectStateChange(deviceInfo, null);
				LogUtils.edd(TAG,"\u65ad\u5f00\u8bbe\u5907\u8fde\u63a5===="+device.getName());
			}
			BleUtil.getInstance().broadCastDisconnect(device.getAddress());	
		}	
	}

}
