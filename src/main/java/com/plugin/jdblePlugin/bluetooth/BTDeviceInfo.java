package com.plugin.jdblePlugin.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.Serializable;

/**
 * One T1 device: its connection (status 88 unbonded, 89 dropped, 91 closed, 92 connecting, 93
 * connected), its receive state (80 no task, 81 receiving, 82 paused), the command being sent and
 * the settings of its data start.
 */
public class BTDeviceInfo implements Serializable {

	private String name;
	private String address;
	private volatile int connectStatus;
	private transient BluetoothSocket socket;
	private volatile int receiveState = 80;
	private int command;
	private int sendCommandTime;
	private int commandOutofTime;
	private String derviceVersion;
	private int devIntVesion;
	private int electricity;
	private int stopTime;
	private boolean needBackStop;
	private boolean sendDevVersion;
	private boolean repeat;
	private String originalPath;
	private String originalFileName;
	private int is515;
	private int isRun;
	private int isRe;

	public BTDeviceInfo() {
	}

	public BTDeviceInfo(String address, int connectStatus) {
		this.address = address;
		this.connectStatus = connectStatus;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getConnectStatus() {
		return connectStatus;
	}

	public void setConnectStatus(int connectStatus) {
		this.connectStatus = connectStatus;
	}

	public BluetoothSocket getSocket() {
		return socket;
	}

	public void setSocket(BluetoothSocket socket) {
		this.socket = socket;
	}

	public int getReceiveState() {
		return receiveState;
	}

	public void setReceiveState(int receiveState) {
		this.receiveState = receiveState;
	}

	public int getCommand() {
		return command;
	}

	public void setCommand(int command) {
		this.command = command;
	}

	public int getSendCommandTime() {
		return sendCommandTime;
	}

	public void setSendCommandTime(int sendCommandTime) {
		this.sendCommandTime = sendCommandTime;
	}

	public int getCommandOutofTime() {
		return commandOutofTime;
	}

	public void setCommandOutofTime(int commandOutofTime) {
		this.commandOutofTime = commandOutofTime;
	}

	public String getDerviceVersion() {
		return derviceVersion;
	}

	public void setDerviceVersion(String derviceVersion) {
		this.derviceVersion = derviceVersion;
	}

	public int getDevIntVesion() {
		return devIntVesion;
	}

	public void setDevIntVesion(int devIntVesion) {
		this.devIntVesion = devIntVesion;
	}

	public int getElectricity() {
		return electricity;
	}

	public void setElectricity(int electricity) {
		this.electricity = electricity;
	}

	public int getStopTime() {
		return stopTime;
	}

	public void setStopTime(int stopTime) {
		this.stopTime = stopTime;
	}

	public boolean isNeedBackStop() {
		return needBackStop;
	}

	public void setNeedBackStop(boolean needBackStop) {
		this.needBackStop = needBackStop;
	}

	public boolean isSendDevVersion() {
		return sendDevVersion;
	}

	public void setSendDevVersion(boolean sendDevVersion) {
		this.sendDevVersion = sendDevVersion;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	public String getOriginalPath() {
		return originalPath;
	}

	public void setOriginalPath(String originalPath) {
		this.originalPath = originalPath;
	}

	public String getOriginalFileName() {
		return originalFileName;
	}

	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

	public int getIs515() {
		return is515;
	}

	public void setIs515(int is515) {
		this.is515 = is515;
	}

	public int getIsRun() {
		return isRun;
	}

	public void setIsRun(int isRun) {
		this.isRun = isRun;
	}

	public int getIsRe() {
		return isRe;
	}

	public void setIsRe(int isRe) {
		this.isRe = isRe;
	}
}
