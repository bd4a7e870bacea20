package com.plugin.jdblePlugin.callback;

import com.plugin.jdblePlugin.bluetooth.BTDeviceInfo;

/**
 * 连接状态变更回调接口
 */
public interface BTDeviceConnectStateCallback {
	/**
	 * 当状态发生变更时调用
	 * @param deviceInfo 此设备信息
	 * @param status 此设备当前状态
	 * @param e 出错信息，可为null
	 */
	public void onConnectStateChange(BTDeviceInfo deviceInfo, int status, Exception e);
}
