/*
 * Single-method listener that receives one integer result.
 */
package com.plugin.jdblePlugin.callback;

public interface CompressFileCallBack {

	/**
	 * @param result
	 */
	public void onResult(int result);
}
