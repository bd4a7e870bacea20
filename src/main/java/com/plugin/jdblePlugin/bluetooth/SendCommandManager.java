/*
 * Resends one command at a time to each Bluetooth device on a pool thread, until a success report
 * stops it or its retry limit runs out. startCommand stores the command, a count of 0 and a limit
 * of 3 in the device info, keys a SendComRunable by MAC in the map and submits it to the thread
 * pool. Each pass of the task sends the command, raises the count, writes the info back to
 * BTDeviceManager and sleeps. conmmandSuc stops the current task and then either reports success
 * through the callback or starts the next command of a chain chosen by device version. When the
 * limit is reached, the task reports onSendFail. The map entry doubles as a stop signal, because
 * the task checks it at the top of every pass.
 */
package com.plugin.jdblePlugin.bluetooth;

import com.jd.hd_deal.HdDataDeal;
import com.plugin.jdblePlugin.LogUtils;
import com.plugin.jdblePlugin.callback.CommandSendCallBack;
import com.plugin.jdblePlugin.datadeal.DateHelp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 发送命令管理类
 */
public class SendCommandManager {

	private String TAG = "SendCommandManager";
	/**
	 * Holds one task per MAC. startCommand and the success chain stop or remove the old entry
	 * before putting a new one, and pool threads and callers both touch the map, hence the
	 * synchronized wrapper.
	 */
	private Map<String,SendComRunable> maps = null;//按mac记录发送任务
	
	private SendCommandManager(){
		maps = Collections.synchronizedMap(new HashMap<String, SendComRunable>());//线程安全
	}
	
	/**
	 * The holder class is only initialised on the first getInstance call, and JVM class
	 * initialisation creates the single instance exactly once.
	 */
	private static class SingletonFactory{
		static SendCommandManager instance = new SendCommandManager();
	}
	
	public static SendCommandManager getInstance() {
		return SingletonFactory.instance;
    }
	
	/**
	 * One listener shared by every device; each setCallBack call replaces it.
	 */
	private CommandSendCallBack commandSendCallBack = null;
	
	public void setCallBack(CommandSendCallBack ck){
		this.commandSendCallBack = ck;
	}
	
	private class SendComRunable implements Runnable {

		private BTDeviceInfo deviceInfo = null;
		private String mac = null;
		/**
		 * Volatile so that a setSendEnd call from another thread is seen by the loop at its next
		 * check.
		 */
		private volatile boolean isStop = false;

		public SendComRunable(BTDeviceInfo info) {
			deviceInfo = info;
			mac = deviceInfo.getAddress();
		}
		
		/**
		 * 停止线程
		 */
		public void setSendEnd(){
			isStop = true;
		}

		@Override
		public void run() {
			while(!isStop) {
				
				int commandType = deviceInfo.getCommand();				
				// A task whose MAC was removed from the map, for example by removeCommand, ends
				// here even if nobody called setSendEnd.
				if(!maps.containsKey(mac)){
					isStop = true;
					break;
				}
                LogUtils.edd(TAG,"==="+Thread.currentThread().getId()+"==commandType="+ commandType
                		+"==getSendCommandTime="+deviceInfo.getSendCommandTime()
                		+"==getCommandOutofTime="+deviceInfo.getCommandOutofTime());
				// With a limit of 3 the command is sent at counts 0, 1 and 2, and the pass at
				// count 3 takes the timeout branch, so there are three sends before a failure.
				if (deviceInfo.getSendCommandTime() < deviceInfo.getCommandOutofTime()) {					
					// 这两类指令交给数据处理类发送
					if (commandType == CommandHelp.COMMAND_736215206) {
						// 数据处理类初始化	
						HdDataDeal.initIntegerCmd(DateHelp.judgeTimeDivide(),mac);
					}else if (commandType == CommandHelp.COMMAND_736215207) {
						HdDataDeal.startReceiveDataIntegerCmd(mac);
					}else {
						// An unknown type yields null, which is only logged, but the count below
						// still rises, so an unknown command also times out after three passes.
						byte[] commandByte = CommandHelp.getInstance().getCommandByte(commandType);					
						if (commandByte != null) {							
							BlueToothUtil.getInstance().sendCommand(deviceInfo,commandByte);
						}else {
							LogUtils.edd(TAG,"\u8be5\u6307\u4ee4\u4e0d\u5b58\u5728==="+commandType);									
						}
					}
					deviceInfo.setSendCommandTime(deviceInfo.getSendCommandTime()+1);
					// Writes the new count back so that readers of BTDeviceManager see the
					// progress.
					BTDeviceManager.getInstances().upDeviceInfo(mac, deviceInfo);
					// The wait between sends depends on the command: 3 s, 2 s, 4 s, otherwise 1 s.
					// A default command with a limit of 3 therefore reaches its timeout about 3 s
					// after the start.
					try {
						if (commandType == CommandHelp.COMMAND_736215) {
							Thread.sleep(3000);
						}else if(commandType == CommandHelp.COMMAND_736215206){
							Thread.sleep(2000);
						}else if(commandType == CommandHelp.COMMAND_736215207){
							Thread.sleep(4000);
						}else {
							Thread.sleep(1000);
						}
					} catch (InterruptedException e) {
						// An interruption is only printed, and the loop then re-checks isStop and
						// the map before sending again.
						e.printStackTrace();
					}
				}else {
					LogUtils.edd(TAG,"\u53d1\u9001\u6307\u4ee4\u8d85\u65f6==="+deviceInfo.getAddress()+"===="+commandType);
					isStop = true;
					String version = deviceInfo.getDerviceVersion();
					// On a low-version device a timeout of COMMAND_736410 counts as success, so
					// the chain moves on. conmmandSuc gives this command a limit of 1, so a single
					// unanswered send is enough.
					if (DateHelp.isLowVersion(version) && commandType == CommandHelp.COMMAND_736410) {
						conmmandSuc(mac, commandType);
					}else {
						// Every other timeout removes the entry and reports the failing command to
						// the listener.
						removeCommand(deviceInfo.getAddress(), commandType);
						if (commandSendCallBack != null) {							
							commandSendCallBack.onSendFail(deviceInfo.getAddress(), commandType);
						}
					}
					
					
				}
			}
		}

	}
	
	/**
	 * 停止任务
	 * @param mac
	 */
	public void removeRunable(String mac){
		// Does nothing when no task is registered for the MAC.
		SendComRunable runable = maps.get(mac);
		if(runable != null){
			
            runable.setSendEnd();
            ThreadManager.getThreadProxyPool().cancel(runable);
        	maps.remove(mac);
		}
	}
	
	/**
	 * 开始指令,启动发送指令线程
	 * @param info
	 * @param commandType
	 */
	public void startCommand(BTDeviceInfo info,int commandType){
		// Null info does nothing. Otherwise a task still sending for the device is stopped, and
		// the count is reset to 0 and the limit to 3 and stored before the new task is
		// registered and started.
		if (info != null) {
			String mac = info.getAddress();
			removeRunable(mac);
			info.setCommand(commandType);
			info.setSendCommandTime(0);
			info.setCommandOutofTime(3);
			BTDeviceManager.getInstances().upDeviceInfo(mac, info);
			SendComRunable sendTask = new SendComRunable(info);
			maps.put(mac, sendTask);
			ThreadManager.getThreadProxyPool().execute(sendTask);
		}
	}

	/**
	 * 移除发送指令线程
	 * @param mac
	 * @param commandType
	 */
	public void removeCommand(String mac,int commandType){
		// The task is stopped only when commandType matches the device's current command, but the
		// map entry is removed either way, so a task left running exits at its next map check.
		if(maps.containsKey(mac)){
			BTDeviceInfo info = BTDeviceManager.getInstances().getDevice(mac);
			if (info != null) {
				if (commandType == info.getCommand()) {
					SendComRunable runable = maps.get(mac);
					LogUtils.edd(TAG,"\u79fb\u9664\u6307\u4ee4\u91cd\u53d1==="+mac);
					if (runable != null) {
						runable.setSendEnd();
						ThreadManager.getThreadProxyPool().cancel(runable);
					}
				}				
			}
			maps.remove(mac);			
		}
	}
	
	/**
	 * 指令发送成功，根据当前发送的指令，处理下一次发送指令还是结束发送
	 * @param mac
	 * @param commandType
	 */
	public void conmmandSuc(String mac,int commandType){
		// A success report for a MAC without a registered task is ignored.
		SendComRunable runable = maps.get(mac);
		if(runable != null){
			BTDeviceInfo info = BTDeviceManager.getInstances().getDevice(mac);
			if (info!= null) {
				// Devices with getDevIntVesion at or above 0xCE follow the first chain, all others
				// the low-version chain.
				if (info.getDevIntVesion() >= 0xCE) {
					// A success report for a command other than the one in progress is ignored and
					// leaves the task running.
					if (commandType == info.getCommand()) {
						runable.setSendEnd();
						ThreadManager.getThreadProxyPool().cancel(runable);
						maps.remove(mac);
						
						// COMMAND_736215206 reports onSendSucA and COMMAND_736215207 reports
						// onSendSucB. COMMAND_736102 continues with COMMAND_732101, and any other
						// nonzero command continues with COMMAND_736215206, whose own success
						// later reports onSendSucA.
						if (commandType == CommandHelp.COMMAND_736215206) {
							
							if (commandSendCallBack != null) {
								commandSendCallBack.onSendSucA(mac);
							}
						}else if(commandType == CommandHelp.COMMAND_736215207){
							
							if (commandSendCallBack != null) {
								commandSendCallBack.onSendSucB(mac);
							}
						}else if(commandType == CommandHelp.COMMAND_736102){
							// The new task reuses the same info object and writes it back to
							// BTDeviceManager after its first send.
							info.setCommandOutofTime(3);
							info.setCommand(CommandHelp.COMMAND_732101);
							info.setSendCommandTime(0);
							SendComRunable sendTask = new SendComRunable(info);
							maps.put(mac, sendTask);
							ThreadManager.getThreadProxyPool().execute(sendTask);
						}else if (commandType != 0) {
							
							info.setCommandOutofTime(3);
							info.setCommand(CommandHelp.COMMAND_736215206);
							info.setSendCommandTime(0);
							SendComRunable sendTask = new SendComRunable(info);
							maps.put(mac, sendTask);
							ThreadManager.getThreadProxyPool().execute(sendTask);
						}
					}
				}else { //低版本处理
					String version = info.getDerviceVersion();
					if (commandType == info.getCommand()) {
						runable.setSendEnd();
						ThreadManager.getThreadProxyPool().cancel(runable);
						maps.remove(mac);
						
						// In this chain COMMAND_732101 ends with onSendSucA and COMMAND_736215
						// ends with onSendSucB. Other commands move on to the command given by
						// getNewCommandType.
						if (commandType == CommandHelp.COMMAND_732101) {
							
							if (commandSendCallBack != null) {
								commandSendCallBack.onSendSucA(mac);
							}
						}else if ((commandType != CommandHelp.COMMAND_732200) && (commandType != CommandHelp.COMMAND_732100)
								&&(commandType != CommandHelp.COMMAND_736215)) {
							info.setCommandOutofTime(3);
							
							int newCommType = CommandHelp.getInstance().getNewCommandType(commandType);
							//低版本时该指令超时次数改为1次
							if (DateHelp.isLowVersion(version) && (newCommType == CommandHelp.COMMAND_736410)) {
								info.setCommandOutofTime(1);
							}else if((version.startsWith("197")) && (commandType == CommandHelp.COMMAND_738216)){
								if (commandSendCallBack != null) {
									commandSendCallBack.onSendSucA(mac);
								}
								return;
							}							
							if (newCommType == CommandHelp.COMMAND_736410) {
								info.setNeedBackStop(true);//设置需要回传停止包
							}
							LogUtils.edd(TAG,"commandType===="+newCommType+"==="+mac);
							info.setCommand(newCommType);
							info.setSendCommandTime(0);
							SendComRunable sendTask = new SendComRunable(info);
							maps.put(mac, sendTask);
							ThreadManager.getThreadProxyPool().execute(sendTask);
						}else if(commandType == CommandHelp.COMMAND_736215){
							
							if (commandSendCallBack != null) {
								commandSendCallBack.onSendSucB(mac);
							}
						}else {					
							int newCommType = CommandHelp.getInstance().getNewCommandType(commandType);
					
							info.setCommandOutofTime(3);						
							if (newCommType == CommandHelp.COMMAND_736215) {
								info.setCommandOutofTime(2);
							}
						
							LogUtils.edd(TAG,"commandType===="+newCommType+"==="+mac);
							info.setCommand(newCommType);
							info.setSendCommandTime(0);
							SendComRunable sendTask = new SendComRunable(info);
							maps.put(mac, sendTask);
							ThreadManager.getThreadProxyPool().execute(sendTask);
						}
					}else if (DateHelp.isLowVersion(version) && (commandType == CommandHelp.COMMAND_732101)
							&& ( info.getCommand() == CommandHelp.COMMAND_73281312)) {
						runable.setSendEnd();
						ThreadManager.getThreadProxyPool().cancel(runable);
						maps.remove(mac);
						
						if (commandSendCallBack != null) {							
							commandSendCallBack.onSendSucA(mac);
						}
					}					
				}
				
			}
		}
	}
	

}
