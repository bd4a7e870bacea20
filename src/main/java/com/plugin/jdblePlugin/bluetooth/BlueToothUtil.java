/*
 * Manages classic Bluetooth socket connections to devices keyed by MAC address, through one shared
 * instance. connectDevice checks the address, any existing connection and bonding, then hands a
 * ConnectTask to the thread pool. That task records the device in BTDeviceManager with a status
 * code and reports each change through BTConnectCallbackManager. Once a device reaches status 93,
 * startReceiveCommand runs a ReceiveCommandTask that reads the socket in a loop and passes each
 * chunk to HdDataDeal, while sendCommand writes bytes to the same socket. stopReceiveCommand and
 * startReceiveCommand switch the receive state to pause or resume that loop, and closeSocket or
 * cleanr cancel the tasks and close the sockets.
 */
package com.plugin.jdblePlugin.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import com.jd.hd_deal.HdDataDeal;
import com.plugin.jdblePlugin.LogUtils;
import com.plugin.jdblePlugin.callback.OpenBluetoothStateListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BlueToothUtil {

	/**
	 * Single shared instance, built on first use by getInstance.
	 */
	private static BlueToothUtil mBTUtil;
	private OpenBluetoothStateListener mOpenBluetoothStateListener;

	private String TAG = "BlueToothUtil";

	/**
	 * Tasks are keyed by device address so closeSocket can cancel the connect and receive work of
	 * one device; put replaces any earlier entry for the same address.
	 */
	private Map<String, ConnectTask> mConnectTaskMap;
	private Map<String, ReceiveCommandTask> mReceiveCommandTaskMap;

	/**
	 * Set by closeSocket before the socket is closed, so the receiving task treats its resulting
	 * IOException as a deliberate close rather than a failure. The task resets it afterwards. A
	 * read failure on a device that closeSocket has not marked closed (91) is a failure either way.
	 */
	private boolean isCloseByInitiative;// 是主动关闭Socket,还是异常关闭！

	private final BTDeviceManager mDeviceManager;
	/**
	 * Reused by withdrawResult for every conversion and only touched inside that synchronized
	 * method.
	 */
	private StringBuilder tempSb = null;// 内容部分

	private BlueToothUtil() {
		mConnectTaskMap = new ConcurrentHashMap<String, ConnectTask>();
		mReceiveCommandTaskMap = new ConcurrentHashMap<String, ReceiveCommandTask>();

		mDeviceManager = BTDeviceManager.getInstances();

	}

	/**
	 * The check outside the lock skips locking once the instance exists; the check inside stops
	 * two threads that both saw null from building two instances.
	 */
	public static BlueToothUtil getInstance() {

		if (mBTUtil == null) {
			synchronized (BlueToothUtil.class) {
				if (mBTUtil == null) {
					mBTUtil = new BlueToothUtil();
				}
			}
		}

		return mBTUtil;
	}

	/**
	 * 打开蓝牙
	 */
	public void openBluetooth() {
		// Tells the listener one of three outcomes: no Bluetooth support, Bluetooth off, or
		// Bluetooth on followed by goChooseDevice. Without a listener nothing is reported.
		boolean mIsSupport = BlueToothHelper.isBluetoothSupported();
		if (!mIsSupport) {// 手机不支持蓝牙
			if (mOpenBluetoothStateListener != null) {
				mOpenBluetoothStateListener.onSupporedState(mIsSupport);
			}

		} else {// 手机支持蓝牙
			// 检查蓝牙是否已启用
			boolean isEnable = BlueToothHelper.isBluetoothEnable();

			if (!isEnable) {// 蓝牙未启用
				if (mOpenBluetoothStateListener != null) {
					mOpenBluetoothStateListener.onEnableState(isEnable);
				}
			} else {// 手机蓝牙已启用
				if (mOpenBluetoothStateListener != null) {
					mOpenBluetoothStateListener.onEnableState(isEnable);
					mOpenBluetoothStateListener.goChooseDevice();
				}
			}
		}
	}

	/** 设置蓝牙状态监听 */
	public void setOnOpenBluetoothStateListener(
			OpenBluetoothStateListener onOpenBluetoothStateListener) {
		this.mOpenBluetoothStateListener = onOpenBluetoothStateListener;
	}

	/**
	 * Synchronized, so the checks and the map update of one call finish before another call
	 * starts. An empty address or an address already reported as connected is ignored. An unbonded
	 * device gets a callback with status 88 and no connection attempt; otherwise the attempt runs
	 * on the pool and this method returns at once.
	 */
	public synchronized void connectDevice(String address) {

		if (TextUtils.isEmpty(address)) {
			return;
		}

		if (mDeviceManager != null && mDeviceManager.isDeviceConnection(address)) {
			LogUtils.e("当前设备已经连接");
			return;
		}

		boolean isBounded = BlueToothHelper.isBonded(address);
		if (!isBounded) {// 设备蓝牙没有配对
			BTDeviceInfo mTempDeviceInfo = new BTDeviceInfo(address, 88);
			BTConnectCallbackManager.getInstance().notifyOnDeviceConnectStateChange(mTempDeviceInfo, null);
			return;
		}

		// 异步连接设备
		ConnectTask mTask = new ConnectTask(address);
		ThreadManager.getThreadProxyPool().execute(mTask);
		// Stored by address so closeSocket can find the task and cancel it.
		mConnectTaskMap.put(address, mTask);

	}

	/**
	 * Writes only when the manager sees the address as connected and the passed info has status 93
	 * and a socket; otherwise it logs and returns. A write failure is only logged, so the caller
	 * gets no signal of it.
	 */
	public synchronized void sendCommand(BTDeviceInfo deviceInfo, byte[] data) {

		if (deviceInfo == null)
			return;
		String address = deviceInfo.getAddress();
		boolean isConnected = mDeviceManager.isDeviceConnection(address);
		// 93: 已连接
		if (!isConnected || deviceInfo.getConnectStatus() != 93 || deviceInfo.getSocket() == null) {
			LogUtils.e("请先连接设备啦，亲");
			return;
		}
		BluetoothSocket mClientSocket = deviceInfo.getSocket();
		try {
			OutputStream os = mClientSocket.getOutputStream();
			os.write(data);
			os.flush();
		} catch (IOException e) {
			LogUtils.e("---发送指令异常");
		}

	}

	/*
	 * 停止接收蓝牙数据
	 */
	public boolean stopReceiveCommand(String address) {
		// Pauses rather than ends the receive loop: 82 makes the inner read loop exit after its
		// current read returns, while the outer loop keeps the task alive as long as the status
		// stays 93. Returns true only when the state was 81.
		boolean isStop = false;
		BTDeviceInfo mDeviceInfo = mDeviceManager.getDevice(address);
		// 81: 接收中, 82: 暂停接收
		if (mDeviceInfo != null
				&& mDeviceInfo.getReceiveState() == 81) {
			mDeviceInfo.setReceiveState(82);
			isStop = true;
		} else if (mDeviceInfo != null
				&& mDeviceInfo.getConnectStatus() == 91) {
			LogUtils.e("请先连接设备");
		}

		return isStop;
	}

	/*
	 * 开始接收蓝牙
	 */
	public int startReceiveCommand(String address) {

		// 80 starts a new receive task (also after a read failure ended the loop), 82 resumes the
		// existing loop by switching back to 81 without a new thread, and 81 leaves it as is.
		// Nothing happens unless the status is 93.
		int code = 0;
		BTDeviceInfo mDeviceInfo = mDeviceManager.getDevice(address);
		if (mDeviceInfo != null) {
			if (mDeviceInfo.getConnectStatus() == 93) {
				if (mDeviceInfo.getReceiveState() == 80) {// 第一次接受指令
					LogUtils.e("第一次开启接收线程");
					ReceiveCommandTask mReceiveCommandTask = new ReceiveCommandTask(address);
					// Stored before execution so a closeSocket right after this call can already
					// find and cancel the task.
					mReceiveCommandTaskMap.put(address, mReceiveCommandTask);
					ThreadManager.getThreadProxyPool().execute(mReceiveCommandTask);

				} else if (mDeviceInfo.getReceiveState() == 82) {
					LogUtils.e("暂停接收线程时，需要继续接收线程内容");
					mDeviceInfo.setReceiveState(81);
				} else if (mDeviceInfo.getReceiveState() == 81) {
					LogUtils.e("当前接收线线程已开启");
				}
			} else {
				LogUtils.e("设备尚未连接成功");
			}
		}
		return code;
	}

	/**
	 * Sets 91 and receive state 80 first, so both loops in ReceiveCommandTask stop, then cancels
	 * both tasks. If the socket is still connected, listeners are told and the socket is closed;
	 * the method then returns true, and the device stays in the manager with status 91 and its
	 * callback registered. On every other path it unregisters the callback if the device existed,
	 * removes the device and returns false.
	 */
	public boolean closeSocket(String address) {
		LogUtils.e("closeSocket");
		BTDeviceInfo mDeviceInfo = mDeviceManager.getDevice(address);
		if (mDeviceInfo != null) {
			isCloseByInitiative = true;
			mDeviceInfo.setConnectStatus(91);// 关闭
			mDeviceInfo.setReceiveState(80);// 关闭
			mDeviceManager.upDeviceInfo(address, mDeviceInfo);

			ReceiveCommandTask mReceiveCommandTask = mReceiveCommandTaskMap.get(mDeviceInfo.getAddress());
			if (mReceiveCommandTask != null) {
				ThreadManager.getThreadProxyPool().cancel(mReceiveCommandTask);
				mReceiveCommandTaskMap.remove(mDeviceInfo.getAddress());
			}

			ConnectTask mConnectTask = mConnectTaskMap.get(mDeviceInfo.getAddress());
			if (mConnectTask != null) {
				ThreadManager.getThreadProxyPool().cancel(mConnectTask);
				mConnectTaskMap.remove(mDeviceInfo.getAddress());
			}

			BluetoothSocket mClientSocket = mDeviceInfo.getSocket();
			if (mClientSocket != null && mClientSocket.isConnected()) {
				try {
					// Listeners are notified with status 91 before the socket is closed.
					BTConnectCallbackManager.getInstance().notifyOnDeviceConnectStateChange(mDeviceInfo, null);
					mClientSocket.close();
					mDeviceInfo.setSocket(null);
					return true;
				} catch (IOException e) {
					LogUtils.e("IOException=="+ e.getMessage());
					e.printStackTrace();
				}
			}
			BTConnectCallbackManager.getInstance().unRegisterBTDeviceConnectCallback(address);
		}else if (mDeviceInfo != null && mDeviceInfo.getConnectStatus() == 91) {
			LogUtils.e("设备未连接");
		}
		// Reached when there is no device info, no live socket, or close failed; the device is
		// dropped in each case.
		mDeviceManager.removeDevice(address);
		return false;
	}

	// 用于程序退出时清楚所有占用的资源

	public void cleanr() {

		// Intended for shutdown: clears both task maps, then closes every device socket, printing
		// any close failure and moving to the next device. Devices are removed only when at least
		// one existed, then every pooled task is cleared.
		mConnectTaskMap.clear();
		mReceiveCommandTaskMap.clear();
		ArrayList<BTDeviceInfo> mDeviceInfos = mDeviceManager.getAllDevice();
		if (mDeviceInfos != null && mDeviceInfos.size() > 0) {
			for (BTDeviceInfo mDeviceInfo : mDeviceInfos) {
				try {
					if (mDeviceInfo.getSocket() != null) {
						mDeviceInfo.getSocket().close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			mDeviceManager.removeAllDevice();
		}
		ThreadManager.getThreadProxyPool().clearAllTask();// 关闭所有线程
	}

	/** 蓝牙连接的线程 */
	private class ConnectTask implements Runnable {
		/**
		 * One connection attempt for macAddress: register the device as 92, get a socket from the
		 * manager, connect, and on failure retry once with a channel-1 RFCOMM socket built by
		 * reflection. Each outcome ends in status 93 or 91 and a callback; a deviceSocket failure
		 * and a failed retry also pass the exception.
		 */
		private String macAddress;
		private BluetoothSocket bluetoothSocket;

		public ConnectTask(String macAddress) {
			this.macAddress = macAddress;
		}

		@Override
		public void run() {
			// 创建该蓝牙设备并通知正在连接 (92)
			BTDeviceInfo mDeviceInfo = new BTDeviceInfo(macAddress, 92);
			// Registered before connecting, so the manager and listeners hold the 92 state during
			// the attempt.
			mDeviceManager.addDeviceInfo(mDeviceInfo);
			BTConnectCallbackManager.getInstance().notifyOnDeviceConnectStateChange(mDeviceInfo, null);
			BluetoothDevice mBTDevice = BlueToothHelper.getDeviceInfo(macAddress);
			try {
				bluetoothSocket = mDeviceManager.deviceSocket(macAddress);
			} catch (IOException e) {
				e.printStackTrace();
				mDeviceInfo.setConnectStatus(91);
				LogUtils.e("exception==1==BLUETOOTH_DEVICE_IS_UN_CONNECT");
				BTConnectCallbackManager.getInstance().notifyOnDeviceConnectStateChange(mDeviceInfo, e);
				return;
			}
			if (bluetoothSocket != null) {
				try {
					bluetoothSocket.connect();
					mDeviceInfo.setSocket(bluetoothSocket);

					mDeviceInfo.setConnectStatus(93);
					// 更新设备信息，将socket实例对象保存
					mDeviceManager.upDeviceInfo(macAddress, mDeviceInfo);
					// 回调在这里

					BTConnectCallbackManager.getInstance().notifyOnDeviceConnectStateChange(mDeviceInfo, null);
					LogUtils.e("连接成功.." + macAddress);
				} catch (Exception e) {
					e.printStackTrace();
					// 普通连接失败，通过反射创建 RFCOMM 通道1 的socket重试
					try {
						// The failed socket is closed before the fallback socket is built.
						bluetoothSocket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					boolean sucess = false;
					try {
						// createRfcommSocket is looked up by reflection with one int parameter and
						// invoked with channel 1. Any failure in this block, including a null
						// mBTDevice or a failed connect, only leaves sucess false.
						Class<?> clazz = mBTDevice.getClass();
						Class<?>[] paramTypes = new Class<?>[] { Integer.TYPE };
						Method m = clazz.getMethod("createRfcommSocket", paramTypes);
						Object[] params = new Object[] { Integer.valueOf(1) };
						bluetoothSocket = (BluetoothSocket) m.invoke(mBTDevice, params);
						// Waits 800 ms between creating and connecting the fallback socket; an
						// interrupt during the wait counts as a failure.
						Thread.sleep(800);
						bluetoothSocket.connect();
						sucess = true;
					} catch (Exception ex) {
						LogUtils.edd(TAG, "通过反射连接方式失败");
					}
					if (sucess) {
						// 回调在这里
						mDeviceInfo.setSocket(bluetoothSocket);
						mDeviceInfo.setConnectStatus(93);
						// 更新设备信息，将socket实例对象保存
						mDeviceManager.upDeviceInfo(macAddress, mDeviceInfo);

						BTConnectCallbackManager.getInstance().notifyOnDeviceConnectStateChange(mDeviceInfo, null);
					} else {
						mDeviceInfo.setConnectStatus(91);
						mDeviceManager.upDeviceInfo(macAddress, mDeviceInfo);
						LogUtils.e("连接失败");
						// 回调在这里
						BTConnectCallbackManager.getInstance().notifyOnDeviceConnectStateChange(mDeviceInfo, e);
					}

					// Closes the fallback socket when the retry failed, so no unconnected socket
					// stays referenced by the task.
					if (!sucess && bluetoothSocket != null) {
						try {
							bluetoothSocket.close();
							bluetoothSocket = null;
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}

				}
			} else {
				// deviceSocket returned null without throwing; this is reported as status 91 with
				// no exception.
				mDeviceInfo.setConnectStatus(91);
				mDeviceManager.upDeviceInfo(macAddress, mDeviceInfo);
				LogUtils.e("socke 断开");
				// 回调在这里
				BTConnectCallbackManager.getInstance().notifyOnDeviceConnectStateChange(mDeviceInfo, null);
			}
		}

	}

	private class ReceiveCommandTask implements Runnable {

		/**
		 * Reads the device socket until its status leaves 93. The outer loop keeps the task alive
		 * while receiving is paused (82), and the inner loop reads only while the state is 81.
		 */
		private String macAddress;

		public ReceiveCommandTask(String macAddress) {
			this.macAddress = macAddress;
		}

		@Override
		public void run() {
			BTDeviceInfo mDeviceInfo = mDeviceManager.getDevice(macAddress);
			if (mDeviceInfo == null) {
				LogUtils.e("deviceInfo == null");
				return;
			}
			boolean isConnected = mDeviceManager.isDeviceConnection(macAddress);
			// Without a connected device, a status of 93 and a socket, nothing is read and the
			// info is only written back.
			if (!isConnected || mDeviceInfo.getConnectStatus() != 93 || mDeviceInfo.getSocket() == null) {
			} else {
				// 获取流，循环获取外设发送的数据

				BluetoothSocket mClientSocket = mDeviceInfo.getSocket();

				InputStream is;
				try {
					is = mClientSocket.getInputStream();
					byte[] buffer = new byte[1024];
					// Set only after the input stream is obtained, so the state reads 81 only once
					// there is a stream to read from.
					mDeviceInfo.setReceiveState(81);
					// is.read(buffer)会暂时阻塞线程，所以在外层加上了一个循环不停地接收
					while (mDeviceInfo.getConnectStatus() == 93) {
						while (mDeviceInfo.getReceiveState() == 81) {
							// Blocks until data arrives. num is the count of bytes filled in the
							// reused buffer, so only the first num bytes are current; at end of
							// stream it is -1.
							int num = is.read(buffer);
							withdrawResult(buffer, num);

							HdDataDeal.sendData(buffer, num,macAddress);

						}
					}
				} catch (IOException e) {
					// An IOException ends both loops. Unless this is a deliberate close of a
					// device now at 91, the state returns to 80 so startReceiveCommand can start a
					// fresh task.
					if (!isCloseByInitiative || mDeviceInfo.getConnectStatus() != 91) {// 并不是主动关闭Socket，则说明发生异常通信失败！
						LogUtils.e("Exception--BLUETOOTH_DEVICE_SOCKET_UNRECEIVE");
						mDeviceInfo.setReceiveState(80);
					} else {
						isCloseByInitiative = false;
					}
				}
			}

			// 更新设备信息，将socket实例对象保存
			mDeviceManager.upDeviceInfo(macAddress, mDeviceInfo);
		}

	}

	/**
	 * Returns the first num bytes as lowercase two-digit hex with no separators: bytes 0x0A and
	 * 0xFF give "0aff", since & 0xFF turns the signed -1 into 255 and a single digit gets a
	 * leading zero. A num of zero or less gives an empty string.
	 */
	public synchronized String withdrawResult(byte[] buffer, int num) {
		if (tempSb == null) {
			tempSb = new StringBuilder();
		}
		tempSb.setLength(0);
		for (int i = 0; i < num; i++) {

			String s = Integer.toHexString(buffer[i] & 0xFF);
			tempSb.append(s.length() == 1 ? "0" + s : s);

		}
		return tempSb.toString();
	}

}
