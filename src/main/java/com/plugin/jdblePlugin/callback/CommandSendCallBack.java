/*
 * Result listener for SendCommandManager: two kinds of success, and failure per command.
 */
package com.plugin.jdblePlugin.callback;

public interface CommandSendCallBack {

	public void onSendSucA(String mac);
	public void onSendSucB(String mac);
	public void onSendFail(String mac,int CommandType);  //指令发送失败
}
