/*
 * Receives Bluetooth adapter changes: 1 when turned on, 0 when turned off.
 */
package com.plugin.jdblePlugin.callback;

public interface BlueStateCallBack {

	public void resultstate(int result);
}
