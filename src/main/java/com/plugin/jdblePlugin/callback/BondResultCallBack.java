package com.plugin.jdblePlugin.callback;

/**
 * Result 2 is given at once when already bonded, and then no bond receiver is registered.
 */
public interface BondResultCallBack {

	/**
	 * 0：取消 1：成功 2 :已绑定
	 * @param mac
	 * @param result
	 */
	public void bondresult(String mac,int result);
}
