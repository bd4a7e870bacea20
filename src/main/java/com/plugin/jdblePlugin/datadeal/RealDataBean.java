package com.plugin.jdblePlugin.datadeal;

/**
 * One real-time recording: an SmO2 device paired with a heart-rate strap, written as "hr,smo2"
 * lines to filePath/finleName from startTime until stopTime.
 */
public class RealDataBean {

	private String smoMac;
	private String hrMac;
	private String filePath;
	private String finleName;
	private String startTime;
	private String stopTime;
	private boolean stopWrite;
	private int hr;
	private int smo;
	private int count;

	public String getSmoMac() {
		return smoMac;
	}

	public void setSmoMac(String smoMac) {
		this.smoMac = smoMac;
	}

	public String getHrMac() {
		return hrMac;
	}

	public void setHrMac(String hrMac) {
		this.hrMac = hrMac;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFinleName() {
		return finleName;
	}

	public void setFinleName(String finleName) {
		this.finleName = finleName;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setStopTime(String stopTime) {
		this.stopTime = stopTime;
	}

	public boolean isStopWrite() {
		return stopWrite;
	}

	public void setStopWrite(boolean stopWrite) {
		this.stopWrite = stopWrite;
	}

	public int getHr() {
		return hr;
	}

	public void setHr(int hr) {
		this.hr = hr;
	}

	public int getSmo() {
		return smo;
	}

	public void setSmo(int smo) {
		this.smo = smo;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
