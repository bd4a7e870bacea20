/*
 * Callback that receives a byte buffer, a length and the device's MAC.
 */
package com.plugin.jdblePlugin.callback;

/**
 * 接收数据接口
 */
public interface CallBackData {

	public void sockeData(byte[] buffer, int length,String mac);
}
