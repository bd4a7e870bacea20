/*
 * Bridges JavaScript actions, dispatched by name in execute, to two kinds of Bluetooth hardware:
 * T1 devices, driven through BlueToothUtil, BTDeviceManager, SendCommandManager and the HdDataDeal
 * listener, and heart-rate straps, driven through BleUtil. Events from those helpers come back on
 * other threads and are moved onto mHandler messages or cordova thread-pool tasks. They are
 * answered as JSON objects through callBackResult or callBackMapString, always with keepCallback
 * set, so each stored CallbackContext can receive many replies. The maps macList, sucTMacList,
 * repeatDataMacList, sucNotifyList and tempOriginalSbMaps hold per-address progress shared by
 * those paths. A T1 device must be connected, which registers it in BTDeviceManager, before
 * startData, getT1DeviceVersion or upgradeFirmware can act on it.
 */
package com.plugin.jdblePlugin;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.util.ArrayMap;

import com.jd.hd_deal.HdDataDeal;
import com.plugin.jdblePlugin.bluetooth.BTConnectCallbackManager;
import com.plugin.jdblePlugin.bluetooth.BTDeviceInfo;
import com.plugin.jdblePlugin.bluetooth.BTDeviceManager;
import com.plugin.jdblePlugin.bluetooth.BlueToothHelper;
import com.plugin.jdblePlugin.bluetooth.BlueToothUtil;
import com.plugin.jdblePlugin.bluetooth.CommandHelp;
import com.plugin.jdblePlugin.bluetooth.SendCommandManager;
import com.plugin.jdblePlugin.callback.BTDeviceConnectStateCallback;
import com.plugin.jdblePlugin.callback.BlueStateCallBack;
import com.plugin.jdblePlugin.callback.BondResultCallBack;
import com.plugin.jdblePlugin.callback.BroadcastCallBack;
import com.plugin.jdblePlugin.callback.CommandSendCallBack;
import com.plugin.jdblePlugin.callback.CompressFileCallBack;
import com.plugin.jdblePlugin.callback.SearchDevListCallBack;
import com.plugin.jdblePlugin.datadeal.AppManager;
import com.plugin.jdblePlugin.datadeal.DateHelp;
import com.plugin.jdblePlugin.datadeal.RealDataBean;
import com.plugin.jdblePlugin.datadeal.RealDataManager;
import com.plugin.jdblePlugin.datadeal.WriteFileHelp;
import com.plugin.jdblePlugin.hr.BleUtil;
import com.plugin.jdblePlugin.hr.callback.BleConnectCallBack;
import com.plugin.jdblePlugin.hr.callback.BleElcCallBack;
import com.plugin.jdblePlugin.hr.callback.BleScanCallBack;
import com.plugin.jdblePlugin.hr.manager.BleBean;
import com.plugin.jdblePlugin.hr.manager.BleBeanManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single plugin instance serves every action, and each CallbackContext field is overwritten by
 * the latest matching call, so only the most recent caller of an action receives later
 * asynchronous replies.
 */
public class JdBlePlugin extends CordovaPlugin {
	/**
	 * Set from cordova on every execute call and read by getInstance, openGPSSettings and
	 * onActivityResult; it stays null until the first action arrives.
	 */
	private static Activity mInstance = null;
	private String TAG = "JdBlePlugin";
	/**
	 * Action names compared in execute; they must match the strings sent from the JavaScript side
	 * exactly, including case.
	 */
	private final String CHECKPERMISSION = "checkPermission";
	private final String OPENBLUETOOTH = "openBluetooth";
	private final String ISOPENBLUETOOTH = "isBluetoothOpen";
	private final String CONNECTDEVICE = "connectDevice";
	private final String DISCONNECTDEVICE = "disconnectDevice";
	private final String ISCONNECTDEVICE = "isDeviceConnected";
	private final String RESET = "reset";
	private final String DEVICESTATECALLBACK = "deviceDisconnectCallback";
	private final String DELETFILE = "deleteFile";
	private final String COMPRESSFILE = "compressFile";
	private final String BONDDEVICE = "bindDevice";
	private final String OPENGPS = "openGPS";
	private final String ISHAVECOARSEPERMISSION = "isHaveCoarsePermission";
	private final String COARSEPERMISSION = "coarsePermission";
	private final String FINDPERMISSION = "findPermission";
	private final String BLUESTATEBACK = "bluetoothStateCallback";
	private final String STARTDATA = "startData";
	private final String STARTSEARCH = "startSearch";
	private final String STOPSEARCH = "stopSearch";
	private final String BLEGETDATABACK = "heartRateDataCallback";
	private final String GETBLEELECTDATA = "getHrDeviceElectricity";
	private final String STARTWRITEREALDATA = "startwriterealdata";
	private final String STOPWRITEREALDATA = "stopwriterealdata";
	private final String GETDEVVERSION = "getT1DeviceVersion";
	private final String GETUPDEVRESULT = "upgradeFirmware";
	private final String EXITAPP = "exitApp";
	private final String SETGETDATASTART = "algorithmInit";
	/**
	 * Request codes route onActivityResult and onRequestPermissionResult, while 104 and 110 to 113
	 * are message "what" values for mHandler; each group must stay distinct within itself.
	 */
	private final int REQUEST_ENABLE_BLUETOOTH = 101;
	private final int CHECK_PERMISSIONS_REQ_CODE = 102;
	private final int DEVICE_CONNECT_STATE = 104;// 设备连接状态
	private final int CALLBACK_GPSRESULT = 106;
	private final int CALLBACK_COARSELOC = 107;
	private final int CALLBACK_FINDLOC = 108;
	private final int REPETA_DATA_BACK = 110;
	private final int BLE_OUT_OF_TIME = 111;
	private final int DIS_CONNECT_T1 = 112;
	private final int START_GET_DATA_AFTERSTOP = 113;
	/**
	 * Each field is replaced when its action is called again; replies are sent through whatever
	 * context is stored at the moment the event arrives.
	 */
	private CallbackContext enableBluetoothCallback, scanResultCallback, disConnectCallback, searchResultCallback,
			findLocationCallBack ,openGpsResultCallBack ,coarseLocationCallBack; // 扫描和连接设备
	private CallbackContext connectABack = null;
	private CallbackContext connectHrBack = null;
	private CallbackContext getDataBack = null;
	private CallbackContext bleDataCallBack; // 心率带数据
	private CallbackContext getDevVersionBack = null;
	private CallbackContext upDevBack = null;
	/**
	 * Addresses of strap connections that have started but are not yet resolved. Entries leave on
	 * failure, on service success, on the 13-second timeout or on a disconnect action. Because the
	 * timeout only reports when remove returns true, a strap that resolves first never produces a
	 * timeout reply.
	 */
	private volatile List<String> macList = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * T1 address mapped to the BTDeviceInfo captured at the first data-start success. Presence
	 * means the device has delivered data before, so a later connected state goes through
	 * repetadata instead of startGetDataInit, and onSendSucA restarts data instead of reporting a
	 * new connection. resetData clears it.
	 */
	private Map<String, BTDeviceInfo> sucTMacList = Collections
			.synchronizedMap(new HashMap<String, BTDeviceInfo>());
	/**
	 * Uses the no-argument Handler constructor, so it is bound to the looper of the thread that
	 * builds the plugin. Helper callbacks post here, which keeps T1 state changes and timed
	 * retries in order on that one thread.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted by the callback registered in connectDeviceRequest; the device info arrives
			// serialized in the bundle under "BTDeviceInfo".
			case DEVICE_CONNECT_STATE:
				BTDeviceInfo deviceInfo = (BTDeviceInfo) msg.getData()
						.getSerializable("BTDeviceInfo");
				String address = deviceInfo.getAddress();
				int state = deviceInfo.getConnectStatus();
				LogUtils.edd(TAG, "onConnectStateChange:"
						+ deviceInfo.getAddress() + "," + deviceInfo.getName()
						+ "," + state);
				// Status 91 drops the connect callback for the address and answers connectABack
				// with status 0.
				if (91 == state) {
					BTConnectCallbackManager.getInstance()
							.unRegisterBTDeviceConnectCallback(address);
					LogUtils.edd(TAG,
							"连接设备失败:" + deviceInfo.getAddress());
					ArrayMap<String, Object> map = new ArrayMap<String, Object>();
					map.put("status", 0);
					map.put("deviceId", deviceInfo.getAddress());
					callBackMapString(connectABack, map);
				} else if (92 == state) {
				} else if (93 == state) {
					if (sucTMacList.containsKey(address)) {
						LogUtils.edd(TAG, "-重新连接蓝牙获取数据----");
						repetadata(address);
					} else {
						LogUtils.edd(TAG, "-连接蓝牙获取数据----");
						startGetDataInit(address);
					}
				} else if (89 == state) {
					if (disConnectCallback != null) {
						LogUtils.edd(TAG, "-断开设备连接,给js回调----");
						ArrayMap<String, Object> map = new ArrayMap<String, Object>();
						map.put("deviceId", address);
						callBackMapString(disConnectCallback, map);
					}
					LogUtils.edd(TAG, "-广播断开----" + address);
					connectDis(address, 1);
				} else if (88 == state) {
					String macAddress = deviceInfo.getAddress();
					LogUtils.edd(TAG, "未配对:" + macAddress);
					ArrayMap<String, Object> map = new ArrayMap<String, Object>();
					map.put("status", 3);
					map.put("deviceId", address);
					callBackMapString(connectABack, map);
					removeSomeMessge(macAddress);
				}
				break;
			// Fires 2000 ms after repetadata. If no getSmo2 has set the flag to true in that time,
			// the flash command is resent and the version query follows 200 ms later, the same
			// sequence startGetDataInit uses.
			case REPETA_DATA_BACK:
				String macAddress1 = msg.getData().getString("stringdata");
				if (repeatDataMacList.containsKey(macAddress1)) {
					boolean isGetData = repeatDataMacList.get(macAddress1);
					if (!isGetData) {
						BTDeviceInfo deviceinfo = BTDeviceManager
								.getInstances().getDevice(macAddress1);
						if (deviceinfo != null) {
							BlueToothUtil
									.getInstance()
									.sendCommand(deviceinfo,
											CommandHelp.COMMAND_FLASH_0x64);
						}
						if (mHandler != null) {
							Message messag1 = new Message();
							Bundle b = new Bundle();
							b.putString("stringdata", macAddress1);
							messag1.what = START_GET_DATA_AFTERSTOP;
							messag1.setData(b);
							mHandler.sendMessageDelayed(messag1, 200);
						}
					}
				}
				// The entry is removed in every case, so each reconnect gets exactly one check.
				repeatDataMacList.remove(macAddress1);
				break;
			// Posted 13000 ms after connectBle starts. It only acts if the address is still
			// pending, and then it disconnects the strap and answers connectHrBack with status 0.
			case BLE_OUT_OF_TIME:
				String bleAddress = msg.getData().getString("mac");
				if (macList.remove(bleAddress)) {
					BleUtil.getInstance().disconnect(
							bleAddress);
					LogUtils.edd(
							TAG,
							"=连接超时===connectDeviceFai===="
									+ bleAddress + "==="
									+ macList.size());
					ArrayMap<String, Object> map = new ArrayMap<String, Object>();
					map.put("status", 0);
					map.put("deviceId", bleAddress);
					callBackMapString(connectHrBack, map);
				}
				break;
			// Two-step stop driven by the device's stopTime counter. At 0 it sends COMMAND_736410,
			// sets the counter to 1 and reposts itself after 300 ms. At 1 it sends the command
			// again, sets the counter to 2 and tears down with connectDis. For example, a
			// disconnect at t=0 sends the first command, and at t=300 ms the second command goes
			// out and the socket closes. With the counter at 2, or with an unknown device, nothing
			// happens.
			case DIS_CONNECT_T1:
				String dismac = msg.getData().getString("dismac");
				LogUtils.edd(TAG, "停止连接==" + dismac);
				BTDeviceInfo info = BTDeviceManager.getInstances().getDevice(
						dismac);
				if (info != null) {
					int stopTime = info.getStopTime();
					if (stopTime == 0) {
						byte[] commandByte = CommandHelp.getInstance()
								.getCommandByte(CommandHelp.COMMAND_736410);
						BlueToothUtil.getInstance().sendCommand(info,
								commandByte);
						info.setStopTime(1);
						BTDeviceManager.getInstances().upDeviceInfo(dismac,
								info);
						if (mHandler != null) {
							Message message = new Message();
							message.what = DIS_CONNECT_T1;
							Bundle bundle = new Bundle();
							bundle.putString("dismac", dismac);
							message.setData(bundle);
							mHandler.sendMessageDelayed(message, 300);
						}
					} else if (stopTime == 1) {
						byte[] commandByte = CommandHelp.getInstance()
								.getCommandByte(CommandHelp.COMMAND_736410);
						BlueToothUtil.getInstance().sendCommand(info,
								commandByte);
						info.setStopTime(2);
						BTDeviceManager.getInstances().upDeviceInfo(dismac,
								info);
						connectDis(dismac, 0);
					}
				}
				break;
			// Clears sendDevVersion before starting COMMAND_736102, so the getVersion listener
			// treats the reply as part of connecting and stores the version.
			case START_GET_DATA_AFTERSTOP:
				String macAddress = msg.getData().getString("stringdata");
				BTDeviceInfo deviceinfo = BTDeviceManager.getInstances()
						.getDevice(macAddress);
				if (deviceinfo != null) {
					deviceinfo.setSendDevVersion(false);
					BTDeviceManager.getInstances().upDeviceInfo(macAddress,
							deviceinfo);
					SendCommandManager.getInstance().startCommand(deviceinfo,
							CommandHelp.COMMAND_736102);
				}
				break;
			}
		}
	};

	/**
	 * Returns the activity seen by the most recent execute call, or null before any action.
	 */
	public static Activity getInstance() {
		return mInstance;
	}

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// Refreshed on every call so that later activity-based calls use the current activity.
		mInstance = cordova.getActivity();
		boolean validAction = true;
		// Answers 1 only when both BLUETOOTH and BLUETOOTH_ADMIN are granted, and 0 if either is
		// missing.
		if (action.equals(CHECKPERMISSION)) {
			if (!cordova.hasPermission(Manifest.permission.BLUETOOTH)
					|| !cordova
							.hasPermission(Manifest.permission.BLUETOOTH_ADMIN)) {
				callBackResult(callbackContext, 0);
			} else {
				LogUtils.edd(TAG, "-拥有打开蓝牙权限----");
				callBackResult(callbackContext, 1);
			}
		} else if (action.equals(OPENBLUETOOTH)) {
			enableBluetoothCallback = callbackContext;
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			cordova.startActivityForResult(this, intent,
					REQUEST_ENABLE_BLUETOOTH);
		} else if (action.equals(ISOPENBLUETOOTH)) {
			// Status 1 means enabled, 0 means supported but off, and 2 means no Bluetooth support.
			if (BlueToothHelper.isBluetoothEnable()) {
				callBackResult(callbackContext, 1);
			} else {
				if (BlueToothHelper.isBluetoothSupported()) {
					callBackResult(callbackContext, 0);
				} else {
					callBackResult(callbackContext, 2);
				}
			}
		} else if (action.equals(STARTSEARCH)) {
			// args[0] chooses classic T1 discovery or a strap BLE scan. T1 discovery needs coarse
			// location; without it the permission is requested, and the search only starts from
			// onRequestPermissionResult once it is granted.
			boolean isT1Device = args.getBoolean(0);
			if (isT1Device) {
				searchResultCallback = callbackContext;
				if (cordova
						.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
					searchBluetoothDevices();
				} else {
					cordova.requestPermission(this,
							CHECK_PERMISSIONS_REQ_CODE,
							Manifest.permission.ACCESS_COARSE_LOCATION); // 请求位置权限
				}
			} else {
				scanResultCallback = callbackContext;
				// The adapter is initialised before every scan and connect, so neither strap path
				// relies on an earlier call having done it.
				BleUtil.getInstance().initBlueToothAdapter(mHandler,
						cordova.getActivity());
				scanBleCallBack();
			}
		} else if (action.equals(STOPSEARCH)) {
			boolean isT1Device = args.getBoolean(0);
			if (isT1Device) {
				BlueToothHelper.stopDiscoverDevices();
			} else {
				BleUtil.getInstance().stopBleScan();
			}
		} else if (action.equals(CONNECTDEVICE)) { // 连接设备
			String macAddress = args.getString(0);
			boolean isT1Device = args.getBoolean(1);
			if (isT1Device) {
				connectABack = callbackContext;
				connectDeviceRequest(macAddress);
			} else {
				connectHrBack = callbackContext;
				BleUtil.getInstance().initBlueToothAdapter(mHandler,
						cordova.getActivity());
				connectBle(macAddress);
			}

		} else if (action.equals(DISCONNECTDEVICE)) { // 断开设备
			String macAddress = args.getString(0);
			boolean isT1Device = args.getBoolean(1);
			if (isT1Device) {
				// T1 disconnects go through the DIS_CONNECT_T1 two-step stop instead of closing
				// directly.
				if (mHandler != null) {
					Message message = new Message();
					message.what = DIS_CONNECT_T1;
					Bundle bundle = new Bundle();
					bundle.putString("dismac", macAddress);
					message.setData(bundle);
					mHandler.sendMessage(message);
				}
			} else {
				// Dropping the pending entry first means the 13-second timeout for this strap will
				// not send a connect-failure reply later.
				if (macList.contains(macAddress)) {
					macList.remove(macAddress);
					LogUtils.edd(TAG, "====断开4.0连接====" + macAddress);
				} else {
					LogUtils.edd(TAG, "====该地址心率带未连接====" + macAddress);
				}
				BleUtil.getInstance().disconnect(macAddress);
			}
		} else if (action.equals(ISCONNECTDEVICE)) { // 是否连接
			// Only BTDeviceManager is consulted, so any address it does not hold answers 0.
			String macAddress = args.getString(0);
			BTDeviceInfo deviceinfo = BTDeviceManager.getInstances().getDevice(
					macAddress);
			if (deviceinfo != null) {
				judgeConnectState(deviceinfo, callbackContext);
			} else {
				callBackResult(callbackContext, 0);
			}
		} else if (action.equals(STARTDATA)) { // 收发指令
			// Data replies for every T1 device share this one context until the next startData
			// call replaces it.
			getDataBack = callbackContext;
			startdata(args);
		} else if (action.equals(RESET)) { // 重启统一处理
			// Clean-up runs on the thread pool and no reply is sent to callbackContext.
			resetData();
		} else if (action.equals(DEVICESTATECALLBACK)) {
			disConnectCallback = callbackContext;
		} else if (action.equals(DELETFILE)) {
			String orignalFolderPath = args.getString(0);
			String fileName = args.getString(1);
			// The file is deleted only when the resolved path stays inside the folder; otherwise
			// nothing happens and no reply is sent.
			if (isInsideFolder(orignalFolderPath, fileName)) {
				WriteFileHelp.getInstance().deletefile(
						orignalFolderPath + "/" + fileName);
			}
		} else if (action.equals(COMPRESSFILE)) {
			String srcString = args.getString(0);
			String desString = args.getString(1);
			comPressFile(srcString, desString, callbackContext);
		} else if (action.equals(BONDDEVICE)) {
			String mac = args.getString(0);
			bonddevice(mac, callbackContext);
		} else if (action.equals(OPENGPS)) {
			openGpsResultCallBack = callbackContext;
			openGPSSettings();
		} else if (action.equals(ISHAVECOARSEPERMISSION)) {
			isHaveCoarLocationPermission(callbackContext);
		} else if (action.equals(COARSEPERMISSION)) {
			coarseLocationCallBack = callbackContext;
			getPermissionCoarse();
		} else if (action.equals(FINDPERMISSION)) {
			findLocationCallBack = callbackContext;
			getPermissionFind();
		} else if (action.equals(BLUESTATEBACK)) {
			getBlueStateBack(callbackContext);
		} else if (action.equals(BLEGETDATABACK)) {
			bleDataCallBack = callbackContext;
		} else if (action.equals(STARTWRITEREALDATA)) {
			// Arguments are the oxygen-device MAC, the strap MAC, the folder, the file name and
			// the start time. The bean is later filled by getSmo2 and strap data and closed by
			// stopwriterealdata.
			String smoMac = args.getString(0);
			String hrMac = args.getString(1);
			String filePath = args.getString(2);
			String fileName = args.getString(3);
			String startTime = args.getString(4);
			RealDataBean realDataBean = new RealDataBean();
			realDataBean.setSmoMac(smoMac);
			realDataBean.setHrMac(hrMac);
			realDataBean.setFilePath(filePath);
			realDataBean.setFinleName(fileName);
			realDataBean.setStartTime(startTime);
			RealDataManager.getInstance().add(realDataBean);
		} else if (action.equals(STOPWRITEREALDATA)) {
			String smoMac = args.getString(0);
			String hrMac = args.getString(1);
			String stopTime = args.getString(2);
			stopWriteRealData(smoMac, hrMac, stopTime);
		}else if(action.equals(GETDEVVERSION)){
			getDevVersionBack = callbackContext;
			getDevVersion(args);
		} else if (action.equals(GETUPDEVRESULT)) {
			upDevBack = callbackContext;
			upDev(args);
		} else if(action.equals(EXITAPP)){
			AppManager.getAppManager().AppExit(mInstance);
		}else if(action.equals(SETGETDATASTART)){
			String smoMac = args.getString(0);
			// Clears the HdDataDeal stop flag for this device; no reply is sent.
			HdDataDeal.setStopGenerateSmo2Flag(false, smoMac);
		}else if (action.equals(GETBLEELECTDATA)) {
			String hrMac = args.getString(0);
			getBleElc(hrMac, callbackContext);
		} else { 
			// Returning false makes Cordova report the action as invalid to the caller.
			validAction = false;
		}
		return validAction;
	}

	@Override
	public void onDestroy() {
		// The scan and heart-rate contexts are cleared first, so scan or strap events that arrive
		// late find null and send nothing. resetData only queues its work, so that clean-up may
		// finish after this method returns.
		scanResultCallback = null;
		bleDataCallBack = null;
		super.onDestroy();
		resetData();
		BlueToothUtil.getInstance().cleanr();
		// The state receiver is only unregistered if bluetoothStateCallback registered it.
		if (isRegisterBlueState) {
			BroadcastCallBack.getInstance().unRegisterBlueStateReceiver();
		}
		BleUtil.getInstance().disconnectAll();

	}

	/**
	 * Full teardown for one T1 address: socket, connect callback, receive loop, device entry and
	 * pending command runnable. type is used only in the log line.
	 */
	private void connectDis(String macAddress, int type) {
		LogUtils.edd(TAG, "connectDis ---- closeSocket ===" + type);
		BlueToothUtil.getInstance().closeSocket(macAddress);
		BTConnectCallbackManager.getInstance()
				.unRegisterBTDeviceConnectCallback(macAddress);
		BlueToothUtil.getInstance().stopReceiveCommand(macAddress);
		BTDeviceManager.getInstances().removeDevice(macAddress);
		SendCommandManager.getInstance().removeRunable(macAddress);
	}

	/**
	 * 移除需要移除的消息
	 * 
	 * @param macAddress
	 */
	private void removeSomeMessge(String macAddress) {
		// Partial teardown used when status 88 arrives; the socket and the SendCommandManager
		// runnable for the address are left in place.
		BTConnectCallbackManager.getInstance()
				.unRegisterBTDeviceConnectCallback(macAddress);
		BlueToothUtil.getInstance().stopReceiveCommand(macAddress);
		BTDeviceManager.getInstances().removeDevice(macAddress);
	}

	/**
	 * 压缩文件
	 * 
	 * @param srcString
	 * @param desString
	 * @param callbackContext
	 */
	private void comPressFile(final String srcString, final String desString,
			final CallbackContext callbackContext) {
		// Compression runs off the calling thread; a helper result of 0 answers status 0, and any
		// other value answers 1.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				WriteFileHelp.getInstance().compressFile(srcString, desString,
						new CompressFileCallBack() {

							@Override
							public void onResult(int result) {
								if (result == 0) {
									callBackResult(callbackContext, 0);
								} else {
									callBackResult(callbackContext, 1);
								}
							}
						});
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtils.e("onActivityResult" + requestCode);
		switch (requestCode) {
		// The stored context is answered once and then cleared, so a second result for this code
		// sends nothing.
		case REQUEST_ENABLE_BLUETOOTH: // 打开蓝牙
			if (resultCode == Activity.RESULT_OK) {
				if (enableBluetoothCallback != null) {
					callBackResult(enableBluetoothCallback, 1);
				}
			} else {
				if (enableBluetoothCallback != null) {
					callBackResult(enableBluetoothCallback, 0);
				}
			}
			enableBluetoothCallback = null;
			break;
		case CALLBACK_GPSRESULT:
			// The GPS provider is checked again here regardless of resultCode, and the reply is 1
			// if it is now enabled and 0 if not.
			LocationManager locationManager = (LocationManager) mInstance
					.getSystemService(Context.LOCATION_SERVICE);
			boolean ok = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!ok) {
				if (openGpsResultCallBack != null) {
					callBackResult(openGpsResultCallBack, 0);
				}
			} else {
				if (openGpsResultCallBack != null) {
					callBackResult(openGpsResultCallBack, 1);
				}
			}
			break;
		}
	}

	@Override
	public void onRequestPermissionResult(int requestCode,
			String[] permissions, int[] grantResults) throws JSONException {
		LogUtils.e("onRequestPermissionResult====" + grantResults.length
				+ "===requestCode===" + requestCode);
		switch (requestCode) {
		// Starts the T1 search for each granted entry; a denial sends nothing to
		// searchResultCallback.
		case CHECK_PERMISSIONS_REQ_CODE: // 位置权限
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result == PackageManager.PERMISSION_GRANTED) {
						searchBluetoothDevices();
					}
				}
			}

			break;
		case CALLBACK_COARSELOC:
			// One reply is sent per entry in grantResults: 1 for granted and 0 otherwise.
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result == PackageManager.PERMISSION_GRANTED) {
						callBackResult(coarseLocationCallBack, 1);
					} else {
						callBackResult(coarseLocationCallBack, 0);
					}
				}
			}
			break;
		case CALLBACK_FINDLOC:
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result == PackageManager.PERMISSION_GRANTED) {
						callBackResult(findLocationCallBack, 1);
					} else {
						callBackResult(findLocationCallBack, 0);
					}
				}
			}
			break;
		}
	}

	/**
	 * 搜索蓝牙设备
	 */
	private void searchBluetoothDevices() {
		// The discovery receiver is registered before discovery starts, so the start event is
		// caught. The finish callback answers 0 and unregisters the receiver, so the next search
		// registers a fresh one.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				BroadcastCallBack.getInstance().registerDiscoverReceiver(
						new SearchDevListCallBack() {
							@Override
							public void startSearchDev() {
								LogUtils.edd(TAG,
										"discoverDevices   startSearchDev ");
								callBackResult(searchResultCallback, 1);
							}

							@Override
							public void deviceSearch(BTDeviceInfo device,
									short rssi) {
								notifyJs(device, "" + rssi);
							}

							@Override
							public void finishSearch() {
								LogUtils.edd(TAG,
										"discoverDevices   finishSearch   ");
								callBackResult(searchResultCallback, 0);
								BroadcastCallBack.getInstance()
										.unRegisterDiscoverReceiver();
							}
						});
				BroadcastCallBack.getInstance().discoverDevices();// 开始搜索
			}
		});
	}

	/**
	 * 恢复到初始状态
	 */
	private void resetData() {
		// Closes the socket, callback and receive loop of every device BTDeviceManager knows, then
		// empties that manager and the per-address maps. Strap state (macList and BleUtil
		// connections) is not touched here.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				ArrayList<BTDeviceInfo> dfs = BTDeviceManager.getInstances()
						.getAllDevice();
				if (dfs != null && dfs.size() > 0) {
					for (BTDeviceInfo deviceinfo : dfs) {
						String address = deviceinfo.getAddress();
						BlueToothUtil.getInstance().closeSocket(address);
						BTConnectCallbackManager.getInstance()
								.unRegisterBTDeviceConnectCallback(address);
						BlueToothUtil.getInstance().stopReceiveCommand(address);
					}
				}
				BTDeviceManager.getInstances().removeAllDevice();
				tempOriginalSbMaps.clear();
				repeatDataMacList.clear();
				sucTMacList.clear();
			}
		});
	}

	/**
	 * 连接T1
	 * 
	 * @param macAddress
	 */
	private void connectDeviceRequest(final String macAddress) {
		// The callback is registered before connectDevice, so no state change from the connect
		// attempt can be missed. It only repackages the info into a DEVICE_CONNECT_STATE message
		// for mHandler.
		BTConnectCallbackManager.getInstance().registerBTDeviceConnectCallback(
				macAddress, new BTDeviceConnectStateCallback() {
					@Override
					public void onConnectStateChange(BTDeviceInfo deviceInfo,
							int state, Exception e) {
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putSerializable("BTDeviceInfo", deviceInfo);
						msg.setData(bundle);
						msg.what = DEVICE_CONNECT_STATE;
						if (mHandler != null) {
							mHandler.sendMessage(msg);
						}
					}
				});
		BlueToothUtil.getInstance().connectDevice(macAddress);
	}

	/**
	 * 是否连接
	 * 
	 * @param deviceInfo
	 * @param callbackContext
	 */
	private void judgeConnectState(BTDeviceInfo deviceInfo,
			CallbackContext callbackContext) {
		// Maps the stored connect status to the JavaScript code: 92 gives 1, 93 gives 3, and
		// anything else gives 0.
		int connectStatus = deviceInfo.getConnectStatus();
		int state = 0;
		if (connectStatus == 92) {
			state = 1;
		} else if (connectStatus == 93) {
			state = 3;
		} else {
			state = 0;
		}
		callBackResult(callbackContext, state);
	}

	/**
	 * Sends one found device as status 1 with the rssi as a string, keeping the search context
	 * open for further devices; a JSON failure answers status 2.
	 */
	private void notifyJs(BTDeviceInfo deviceInfo, String rssi) {
		try {
			JSONObject json = new JSONObject();
			json.put("name", deviceInfo.getName());
			json.put("deviceId", deviceInfo.getAddress());
			json.put("rssi", "" + rssi);
			json.put("status", 1);
			LogUtils.edd(TAG, "discoverDevices   device   name -- "
					+ deviceInfo.getName() + " -- address -- "
					+ deviceInfo.getAddress());
			PluginResult result = new PluginResult(PluginResult.Status.OK, json);
			result.setKeepCallback(true);
			searchResultCallback.sendPluginResult(result);
		} catch (JSONException e) {
			e.printStackTrace();
			callBackResult(searchResultCallback, 2);
		}
	}
	/**
	 * 获取设备版本
	 * @param args
	 */
	private void getDevVersion(final JSONArray args){
		// For a known device, sendDevVersion is set to true so the connect-time getVersion
		// handling skips it. judgeBootVersion then queries the device, and the answer comes back
		// through getBootCanRestartWhenReBootFlag on getDevVersionBack. An unknown address answers
		// status 0 with version "0" and supportReset "0". A bad args array is only logged and gets
		// no reply.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					String macAddress = args.getString(0);
					BTDeviceInfo deviceinfo = BTDeviceManager.getInstances()
							.getDevice(macAddress);
					if(deviceinfo!=null){
						deviceinfo.setSendDevVersion(true);
						BTDeviceManager.getInstances().upDeviceInfo(
								macAddress, deviceinfo);
						HdDataDeal.judgeBootVersion(macAddress);
					}else{//不返回版本 不支持重置
						ArrayMap<String , Object> map = new ArrayMap<String , Object>();
						map.put("status", 0);
						map.put("version", "0");
						map.put("supportReset", "0");
						map.put("deviceId", macAddress);
						callBackMapString(getDevVersionBack, map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * 升级设备固件
	 * @param args
	 */
	private void upDev(final JSONArray args){
		// A known device starts the firmware update from filePath, and progress arrives through
		// getDevUpResult on upDevBack. An unknown address answers status 0 with progress 0 at
		// once.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					String macAddress = args.getString(0);
					String filePath = args.getString(1);
					BTDeviceInfo deviceinfo = BTDeviceManager.getInstances()
							.getDevice(macAddress);
					if(deviceinfo!=null){
						HdDataDeal.startUpdateHardWare("30306", filePath,macAddress);
					}else{//升级失败
						ArrayMap<String , Object> map = new ArrayMap<String , Object>();
						map.put("status", 0);
						map.put("progress", 0);
						map.put("deviceId", macAddress);
						callBackMapString(upDevBack, map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * 连接蓝牙后初始化获取数据
	 * 
	 * @param macAddress
	 */
	private void startGetDataInit(final String macAddress) {
		// First-time data start after connecting. It clears the repeat and sendDevVersion flags,
		// sends the flash command, and queues the version query 200 ms later. Meanwhile it starts
		// the receive loop and installs the send and data listeners for this address.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				BTDeviceInfo deviceinfo = BTDeviceManager.getInstances()
						.getDevice(macAddress);
				deviceinfo.setRepeat(false);
				deviceinfo.setSendDevVersion(false);
				BlueToothUtil.getInstance().sendCommand(deviceinfo,
						CommandHelp.COMMAND_FLASH_0x64);
				if (mHandler != null) {
					Message messag1 = new Message();
					Bundle b = new Bundle();
					b.putString("stringdata", macAddress);
					messag1.what = START_GET_DATA_AFTERSTOP;
					messag1.setData(b);
					mHandler.sendMessageDelayed(messag1, 200);
				}
				BlueToothUtil.getInstance().startReceiveCommand(macAddress);
				initSendCallBack(macAddress);
			}
		});
	}

	/**
	 * 开始获取数据
	 */
	private void startdata(final JSONArray args) {
		// args are the MAC, the is515, isRun and isRe flags, the folder and the file name. The
		// settings are stored on the device info, so sucTMacList can later replay them on
		// reconnect, and writeOriginalFile reads its path from there. An unknown address sends
		// nothing.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					String macAddress = args.getString(0);
					int is515 = args.getInt(1);
					int isRun = args.getInt(2);
					int isRe = args.getInt(3);
					String folderPath = args.getString(4);
					String fileName = args.getString(5);
					BTDeviceInfo deviceinfo = BTDeviceManager.getInstances()
							.getDevice(macAddress);
					if (deviceinfo != null) {
						deviceinfo.setOriginalPath(folderPath);
						deviceinfo.setOriginalFileName(fileName);
						deviceinfo.setIs515(is515);
						deviceinfo.setIsRun(isRun);
						deviceinfo.setIsRe(isRe);
						BTDeviceManager.getInstances().upDeviceInfo(macAddress,
								deviceinfo);
						// 初始化数据
						HdDataDeal.initOperation(is515, isRun, isRe,
								macAddress);
						BlueToothUtil.getInstance()
								.startReceiveCommand(macAddress);
						// The firmware version picks the start command: version 210 uses
						// COMMAND_736215207, while 205 uses COMMAND_732200.
						if (deviceinfo.getDevIntVesion() >= 206) {
							SendCommandManager.getInstance().startCommand(
									deviceinfo,
									CommandHelp.COMMAND_736215207);
						} else {
							SendCommandManager.getInstance().startCommand(
									deviceinfo, CommandHelp.COMMAND_732200);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * T1 address mapped to whether getSmo2 has delivered data since the last reconnect. repetadata
	 * sets it to false, getSmo2 sets it to true, and REPETA_DATA_BACK reads it and removes it.
	 */
	private Map<String, Boolean> repeatDataMacList = Collections
			.synchronizedMap(new HashMap<String, Boolean>());

	/**
	 * 重新连接蓝牙之后获取数据
	 * 
	 * @param macAddress
	 */
	private void repetadata(String macAddress) {
		// Reconnect path. connectDis removed the device entry on disconnect, so the saved
		// snapshot's file and mode settings are copied onto the new entry. The entry is marked as
		// a repeat, receiving starts, and a check is scheduled 2000 ms later. The flag is set to
		// false before the null checks, so it is recorded even when no snapshot or device is
		// found.
		BTDeviceInfo sucDeviceinfo = sucTMacList.get(macAddress);
		repeatDataMacList.put(macAddress, false);
		if (sucDeviceinfo != null) {
			BTDeviceInfo deviceinfo = BTDeviceManager.getInstances().getDevice(
					macAddress);
			if (deviceinfo != null) {
				deviceinfo.setOriginalPath(sucDeviceinfo.getOriginalPath());
				deviceinfo.setOriginalFileName(sucDeviceinfo
						.getOriginalFileName());
				deviceinfo.setIs515(sucDeviceinfo.getIs515());
				deviceinfo.setIsRun(sucDeviceinfo.getIsRun());
				deviceinfo.setIsRe(sucDeviceinfo.getIsRe());
				deviceinfo.setRepeat(true);
				deviceinfo.setSendDevVersion(false);
				BTDeviceManager.getInstances().upDeviceInfo(macAddress,
						deviceinfo);
				BlueToothUtil.getInstance().startReceiveCommand(macAddress);
				if (mHandler != null) {
					Message messag1 = new Message();
					Bundle b = new Bundle();
					b.putString("stringdata", macAddress);
					messag1.what = REPETA_DATA_BACK;
					messag1.setData(b);
					mHandler.sendMessageDelayed(messag1, 2000);
				}
			}
		}
	}

	/**
	 * 初始化发送指令监听
	 * 
	 * @param macAddress
	 */
	private void initSendCallBack(String macAddress) {
		// Installed on each first-time data start; these handlers turn SendCommandManager outcomes
		// into JavaScript replies and follow-up commands.
		SendCommandManager.getInstance().setCallBack(new CommandSendCallBack() {
			@Override
			public void onSendFail(String address, int cammandType) {
				ArrayMap<String, Object> map = new ArrayMap<String, Object>();
				map.put("status", 0);
				map.put("deviceId", address);
				// Failures of the two data-start commands go to the data context; every other
				// failed command is reported as a failed connection.
				if (cammandType != CommandHelp.COMMAND_736215
						&& cammandType != CommandHelp.COMMAND_736215207) {
					callBackMapString(connectABack, map);
				} else {
					callBackMapString(getDataBack, map);
				}
			}

			@Override
			public void onSendSucB(String mac) {
				ArrayMap<String, Object> map = new ArrayMap<String, Object>();
				map.put("status", 1);
				map.put("deviceId", mac);
				// On the first success for an address only the data context is answered and the
				// snapshot is recorded. After a reconnect the address is already present, so the
				// connect context is also told the link is back. The check comes before the put so
				// that the first success does not reach connectABack.
				if (sucTMacList.containsKey(mac)) {
					callBackMapString(connectABack, map);
				}
				callBackMapString(getDataBack, map);
				if (!sucTMacList.containsKey(mac)) {
					BTDeviceInfo deviceinfo = BTDeviceManager.getInstances()
							.getDevice(mac);
					sucTMacList.put(mac, deviceinfo);
				}
			}

			@Override
			public void onSendSucA(String mac) {
				BTDeviceInfo deviceinfo = BTDeviceManager.getInstances()
						.getDevice(mac);
				if (deviceinfo != null) {
					// A device that has delivered data before gets its data-start command resent
					// by version. A new device instead gets its connect success answered, with the
					// version and electricity now known.
					if (sucTMacList.containsKey(mac)) {
						if (deviceinfo.getDevIntVesion() >= 206) {
							SendCommandManager.getInstance().startCommand(
									deviceinfo,
									CommandHelp.COMMAND_736215207);
						} else {
							SendCommandManager.getInstance().startCommand(
									deviceinfo, CommandHelp.COMMAND_732200);
						}
					} else {
						ArrayMap<String, Object> map = new ArrayMap<String, Object>();
						map.put("status", 1);
						map.put("version", deviceinfo.getDevIntVesion());
						map.put("deviceId", mac);
						map.put("electricity", deviceinfo.getElectricity());
						callBackMapString(connectABack, map);
					}
				}
			}
		});
		// Listener for responses parsed by HdDataDeal for this address. Most handlers call
		// conmmandSuc to mark the matching command as answered in SendCommandManager.
		HdDataDeal.addCallBack(new HdDataDeal.OnDataReceiveListener() {

			@Override
			public void initOperationDone(String mac, int elc, int type) {
				LogUtils.edd(TAG, "initOperationDone====elc===" + elc
						+ "----type==" + type + "----mac==" + mac);
				BTDeviceInfo deviceinfo = BTDeviceManager.getInstances()
						.getDevice(mac);
				if (deviceinfo != null) {
					// With type 1, COMMAND_736215206 is acknowledged and the data-start
					// acknowledgement is left to the first getSmo2 by storing false. With type 2,
					// the data-start command is acknowledged now and true is stored.
					if (type == 1) {
						sucNotifyList.put(mac, false);
						SendCommandManager.getInstance().conmmandSuc(mac,
								CommandHelp.COMMAND_736215206);
					} else if (type == 2) {
						sucNotifyList.put(mac, true);
						if (deviceinfo.getDevIntVesion() >= 206) {
							SendCommandManager.getInstance().conmmandSuc(mac,
									CommandHelp.COMMAND_736215207);
						} else {
							SendCommandManager.getInstance().conmmandSuc(mac,
									CommandHelp.COMMAND_736215);
						}
					}
				}
			}

			@Override
			public void getSmo2(int elc, int regionType, int setType,
					double smo2, int currentFrame, int filter_smo2,
					int temp1, int temp2, String mac) {
				LogUtils.edd(TAG, "开始指令响应getSmo2:filter_smo2====" + filter_smo2
						+ "===smo2===" + smo2 + "======" + mac);
				// Nothing is sent or written until startData has stored a data context.
				if (getDataBack != null) {
					if (repeatDataMacList.containsKey(mac)) {
						repeatDataMacList.put(mac, true);
					}
					// When initOperationDone left false for this address, the first sample
					// acknowledges the version-specific data-start command once and flips the
					// entry to true.
					if (sucNotifyList.containsKey(mac)) {
						boolean isCall = sucNotifyList.get(mac);
						if (isCall == false) {
							sucNotifyList.put(mac, true);
							BTDeviceInfo deviceinfo = BTDeviceManager
									.getInstances().getDevice(mac);
							if (deviceinfo.getDevIntVesion() >= 206) {
								SendCommandManager.getInstance().conmmandSuc(
										mac,
										CommandHelp.COMMAND_736215207);
							} else {
								SendCommandManager.getInstance().conmmandSuc(
										mac, CommandHelp.COMMAND_736215);
							}
						}
					}
					if (("" + filter_smo2).equals("NaN")) {
						filter_smo2 = 0;
					}
					ArrayMap<String, Object> map = new ArrayMap<String, Object>();
					map.put("status", 1);
					map.put("deviceId", mac);
					map.put("smo2", filter_smo2);
					map.put("temperature1", temp1);
					map.put("temperature2", temp2);
					map.put("rank", regionType);
					// conductance is always sent as this fixed value; the other fields come from
					// the sample.
					map.put("conductance", 131341562);
					map.put("electricity", elc);
					callBackMapString(getDataBack, map);
					// Each forwarded sample is also appended to the real-data file if one is open
					// for this device.
					writeRealData(mac, filter_smo2);
				}
			}

			@Override
			public void getElectricity(int elc, String mac) {
				LogUtils.edd(TAG, "获取电量响应getElectricity:" + elc + "======" + mac);
				BTDeviceInfo deviceinfo = BTDeviceManager.getInstances()
						.getDevice(mac);
				// Electricity is stored only for a known device of version 206 or later, but
				// command 732101 is acknowledged either way.
				if (deviceinfo != null && deviceinfo.getDevIntVesion() >= 206) {
					deviceinfo.setElectricity(elc);
					BTDeviceManager.getInstances().upDeviceInfo(mac, deviceinfo);
				}
				SendCommandManager.getInstance().conmmandSuc(mac,
						CommandHelp.COMMAND_732101);
			}

			@Override
			public void getVersion(String versionStr, int version, String mac) {
				LogUtils.edd(TAG, "获取获取版本getVersion:" + version + "======" + mac
						+ "===" + versionStr);
				BTDeviceInfo deviceinfo = BTDeviceManager.getInstances()
						.getDevice(mac);
				if (deviceinfo != null) {
					LogUtils.edd(TAG, "获取获取版本getVersion:isSendDevVersion==="
							+ deviceinfo.isSendDevVersion());
					// The version is stored only during the connect sequence: not after a
					// getT1DeviceVersion request, and only while COMMAND_736102 is the device's
					// current command. The integer form feeds every 206 threshold check.
					if (deviceinfo.isSendDevVersion() == false
							&& deviceinfo.getCommand() == CommandHelp.COMMAND_736102) {
						deviceinfo.setDerviceVersion(DateHelp
								.tranceVersion(versionStr));
						deviceinfo.setDevIntVesion(version);
						BTDeviceManager.getInstances().upDeviceInfo(mac,
								deviceinfo);
						SendCommandManager.getInstance().conmmandSuc(mac,
								CommandHelp.COMMAND_736102);
					}
				} else {
					LogUtils.edd(TAG, "获取获取版本getVersion:(deviceinfo != null)==="
							+ (deviceinfo != null));
				}
			}

			@Override
			public void getElectricityPeriodSettringResponse(String mac) {
				LogUtils.edd(TAG, "设置电量获取频率getElectricityPeriodSettringResponse======"
						+ mac);
				// Acknowledges the command that set how often electricity is reported.
				SendCommandManager.getInstance().conmmandSuc(mac,
						CommandHelp.COMMAND_73281312);
			}

			@Override
			public void getDataExceptionStatus(int[] status, String mac) {

			}

			@Override
			public void getTempertureCompensationSettingStatus(int status,
					String mac) {
				LogUtils.e("HdDataDeal,getTempertureCompensationSettingStatus==>"
						+ status);
			}

			@Override
			public void getTemperatureByteSettingsResponse(int level, String mac) {
				LogUtils.edd(TAG, "flash设置响应,getTemperatureByteSettingsResponse:"
						+ level + "=====" + mac);
				// Level 1 and level 2 each acknowledge their own flash setting command; any other
				// level is ignored.
				if (level == 1) {
					SendCommandManager.getInstance().conmmandSuc(mac,
							CommandHelp.COMMAND_738116);
				} else if (level == 2) {
					SendCommandManager.getInstance().conmmandSuc(mac,
							CommandHelp.COMMAND_738216);
				}
			}

			@Override
			public void getMatchElectricityResponse(String mac) {
				LogUtils.edd(TAG, "配电流响应,getMatchElectricityResponse=====" + mac);
				SendCommandManager.getInstance().conmmandSuc(mac,
						CommandHelp.COMMAND_732200);
			}

			@Override
			public void getOldVersionStopResponse(String mac) {
				LogUtils.edd(TAG, "停止响应,getTemperatureByteSettingsResponse=====" + mac);
				BTDeviceInfo info = BTDeviceManager.getInstances().getDevice(
						mac);
				if (info != null) {
					int stopTime = info.getStopTime();
					boolean isNeedBack = info.isNeedBackStop();
					// COMMAND_736410 is acknowledged only while stopTime is still 0 and a reply is
					// expected. needBackStop is cleared first, so a second response does not
					// acknowledge again.
					if (stopTime == 0 && isNeedBack) {
						BTDeviceInfo deviceinfo = BTDeviceManager
								.getInstances().getDevice(mac);
						if (deviceinfo != null) {
							deviceinfo.setNeedBackStop(false);
							BTDeviceManager.getInstances().upDeviceInfo(mac, deviceinfo);
							SendCommandManager.getInstance().conmmandSuc(mac,
									CommandHelp.COMMAND_736410);
						}
					}
				}
			}

			@Override
			public void getNewVersionStopResponse(String mac) {
				LogUtils.e("HdDataDeal,getNewVersionStopResponse");
			}

			@Override
			public void getNewDataChannelSettingResponse(String mac) {
				LogUtils.e("HdDataDeal,getNewDataChannelSettingResponse");
			}

			@Override
			public void getOldDataChannelSettingResponse(String mac) {
				LogUtils.edd(TAG, "设置通道,getOldDataChannelSettingResponse=====" + mac);
				// Acknowledges the data-channel command COMMAND_732100.
				SendCommandManager.getInstance().conmmandSuc(mac,
						CommandHelp.COMMAND_732100);
			}

			@Override
			public void getOriginalData(int frame, double ratio,
					int temperatureType, int[] datas, int temp1, int temp2,
					String mac) {
				// Raw frames go straight to the original-data file; nothing is sent to JavaScript.
				writeOriginalFile(frame, ratio, temperatureType, datas, temp1,
						temp2, mac);
			}

			@Override
			public void getBootCanRestartWhenReBootFlag(int softVersion,
					int reBootFlag, String macAddress) {
				LogUtils.e("getBootCanRestartWhenReBootFlag------reBootFlag==>"
						+ reBootFlag + "...macFlag==>" + macAddress
						+ "...softVersion==>" + softVersion);
				// 返回js数据
				ArrayMap<String, Object> map = new ArrayMap<String, Object>();
				// Answers a getT1DeviceVersion request with the software version and the restart
				// flag as reported.
				map.put("status", 1);
				map.put("version", softVersion);
				map.put("supportReset", reBootFlag);
				map.put("deviceId", macAddress);
				callBackMapString(getDevVersionBack, map);
			}

			@Override
			public void getDevUpResult(int type, double percent, String mac) {
				BTDeviceInfo deviceinfo = BTDeviceManager.getInstances().getDevice(
						mac);
				// Progress is dropped if the device has left BTDeviceManager or no upgrade context
				// is stored. type passes through unchanged as status, and percent as a Double.
				if (deviceinfo !=null && upDevBack != null) {
					LogUtils.e("receiveUpdateVersion======status-->" + type
							+ "...percent:" + percent + "====macflag===" + mac);
					// 返回js数据
					ArrayMap<String, Object> map = new ArrayMap<String, Object>();
					map.put("status", type);
					map.put("progress", percent);
					map.put("deviceId", mac);
					callBackMapString(upDevBack, map);
				}
			}
		}, macAddress);
	}

	/**
	 * 写实时数据
	 * 
	 * @param mac
	 * @param filter_smo2
	 */
	private void writeRealData(String mac, int filter_smo2) {
		// The latest oxygen value is stored on the bean even after writing stops, so
		// stopWriteRealData pads with it. While writing is active, each sample appends one
		// "hr,smo2" line, for example "72,65\r\n" for hr 72 and smo2 65, and the line count goes
		// up by one. hr is the last value the strap path put on the bean.
		RealDataBean realDataBean = RealDataManager.getInstance().getBeanBySmoMac(mac);
		if (realDataBean != null) {
			realDataBean.setSmo(filter_smo2);
			if (realDataBean.isStopWrite() == false) {
				String folderPath = realDataBean.getFilePath();
				String fileName = realDataBean.getFinleName();
				int hr = realDataBean.getHr();
				int count = realDataBean.getCount();
				WriteFileHelp.getInstance().writeFile(folderPath, fileName,
						hr + "," + filter_smo2 + "\r\n");
				realDataBean.setCount(count + 1);
				RealDataManager.getInstance().update(realDataBean);
			}
		}
	}

	/**
	 * 停止写文件
	 */
	private void stopWriteRealData(String mac, String hrMac, String stopTime) {
		// The bean is found by the strap MAC and must also match the oxygen MAC, or nothing
		// happens. Writing is marked stopped, then the file is padded: t is the time distance from
		// start to stop minus the lines already written, and t more copies of the last hr and smo2
		// pair are appended. For example, a distance of 300 with 290 lines written adds 10 lines;
		// if the count already reaches the distance, t is 0 or less and nothing is added.
		RealDataBean realDataBean = RealDataManager.getInstance().getBeanByHrMac(
				hrMac);
		if (realDataBean != null && realDataBean.getSmoMac().equals(mac)) {
			realDataBean.setStopTime(stopTime);
			realDataBean.setStopWrite(true);
			RealDataManager.getInstance().update(realDataBean);

			long timeDis = DateHelp.getTimeDistance(
					realDataBean.getStartTime(), stopTime);
			long t = timeDis - realDataBean.getCount();
			String folderPath = realDataBean.getFilePath();
			String fileName = realDataBean.getFinleName();
			int hr = realDataBean.getHr();
			int smo2 = realDataBean.getSmo();
			for (int i = 0; i < t; i++) {
				WriteFileHelp.getInstance().writeFile(folderPath, fileName,
						hr + "," + smo2 + "\r\n");
			}
		}
	}

	/**
	 * One reusable buffer per T1 address, emptied before each line is built; resetData clears the
	 * map.
	 */
	private Map<String, StringBuffer> tempOriginalSbMaps = Collections
			.synchronizedMap(new HashMap<String, StringBuffer>());

	/**
	 * T1 address mapped to whether the data-start command has been acknowledged; false from
	 * initOperationDone type 1 is flipped by the first getSmo2.
	 */
	private Map<String, Boolean> sucNotifyList = Collections
			.synchronizedMap(new HashMap<String, Boolean>());

	/**
	 * Synchronized on the plugin, so concurrent frames build and write their lines one at a time.
	 * Nothing is written until startData or repetadata sets a non-empty folder and file name. Each
	 * line holds a timestamp, the ten data values (only when exactly ten are given), temp1, temp2,
	 * a literal "00", the frame and the ratio, separated by tabs and ended by CRLF.
	 */
	private synchronized void writeOriginalFile(int frame, double ratio,
			int temperatureType, int[] datas, int temp1, int temp2, String mac) {
		BTDeviceInfo deviceinfo = BTDeviceManager.getInstances().getDevice(mac);
		if (deviceinfo != null) {
			String folderPath = deviceinfo.getOriginalPath();
			String fileName = deviceinfo.getOriginalFileName();
			if ((folderPath != null && folderPath.length() > 0)
					&& (fileName != null && fileName.length() > 0)) {
				StringBuffer tempOriginalSb = tempOriginalSbMaps.get(mac);
				if (tempOriginalSb != null) {
					tempOriginalSb.setLength(0);
				} else {
					tempOriginalSb = new StringBuffer();
					tempOriginalSbMaps.put(mac, tempOriginalSb);
				}
				tempOriginalSb.append(DateHelp.getCurrentTimeByTime());
				tempOriginalSb.append("\t");
				if (datas != null && datas.length == 10) {
					for (int i = 0; i < 10; i++) {
						tempOriginalSb.append(datas[i]);
						tempOriginalSb.append("\t");
					}
				}
				tempOriginalSb.append(temp1);
				tempOriginalSb.append("\t");
				tempOriginalSb.append(temp2);
				tempOriginalSb.append("\t");
				tempOriginalSb.append("00");
				tempOriginalSb.append("\t");
				tempOriginalSb.append(frame);
				tempOriginalSb.append("\t");
				tempOriginalSb.append(ratio);
				tempOriginalSb.append("\r\n");
				WriteFileHelp.getInstance().writeFile(folderPath, fileName,
						tempOriginalSb.toString());
			}
		}
	}

	// 扫描型心率带start

	private void scanBleCallBack() {
		// The scan listener is installed before scanDev starts, so the start event is not missed;
		// each event is forwarded to dealWithScanState.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				BleUtil.getInstance().setBleScanCallBack(
						new BleScanCallBack() {

							@Override
							public void startScan() {
								dealWithScanState(1, null, 0);
							}

							@Override
							public void stopScan() {
								dealWithScanState(2, null, 0);
							}

							@Override
							public void scanDevice(BluetoothDevice device,
									int rssi) {
								dealWithScanState(3, device, rssi);
							}
						});
				BleUtil.getInstance().scanDev();
			}
		});
	}

	/**
	 * State 1 answers status 1, state 2 answers status 0, and state 3 sends the device's name,
	 * address, rssi as a string and status 1. Every event is dropped once scanResultCallback is
	 * null, and a JSON failure is only logged.
	 */
	private void dealWithScanState(final int state,
			final BluetoothDevice device, final int rssi) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				if (scanResultCallback != null) {
					if (state == 1) {
						LogUtils.edd(TAG, "====startScan====");
						callBackResult(scanResultCallback, 1);
					} else if (state == 2) {
						LogUtils.edd(TAG, "====stopScan====");
						callBackResult(scanResultCallback, 0);
					} else if (state == 3) {
						try {
							JSONObject json = new JSONObject();
							json.put("name", device.getName());
							json.put("deviceId", device.getAddress());
							json.put("rssi", "" + rssi);
							json.put("status", 1);
							PluginResult result = new PluginResult(
									PluginResult.Status.OK, json);
							result.setKeepCallback(true);
							scanResultCallback.sendPluginResult(result);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	/**
	 * Installs the connect listener, whose events are mapped to dealWithBleState types 1 to 4,
	 * then starts the connection and the 13000 ms timeout for a new address.
	 */
	private void connectBle(final String address) {
		cordova.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {
				BleUtil.getInstance().setBleConnectCallBack(
						new BleConnectCallBack() {

							@Override
							public void connectDeviceFail(String mac) {
								dealWithBleState(1, mac, null, 0, 0);
							}

							@Override
							public void connectServiceSuccess(String mac,
									BluetoothGatt gatt) {
								dealWithBleState(2, mac, gatt, 0, 0);

							}

							@Override
							public void receiveData(String mac, int hr,
									int isTouchSkin) {
								dealWithBleState(3, mac, null, hr, isTouchSkin);
							}

							@Override
							public void connectStop(String mac) {
								dealWithBleState(4, mac, null, 0, 0);

							}
						});
				// macList blocks a second connect to the same strap while one is pending; the check
				// and the add hold its lock. A null or empty address only replaces the connect
				// callback.
				if (address != null) {
					if (address.length() > 0) {
						synchronized (macList) {
							if (!macList.contains(address)) {
								BleUtil.getInstance().connectBle(address);
								macList.add(address);
								if (mHandler != null) {
									Message message = new Message();
									message.what = BLE_OUT_OF_TIME;
									Bundle bundle = new Bundle();
									bundle.putString("mac", address);
									message.setData(bundle);
									// If the strap has neither failed nor connected by 13000 ms,
									// BLE_OUT_OF_TIME disconnects it and answers status 0.
									mHandler.sendMessageDelayed(message, 13000);
								}
							}
						}
					}
				}
			}
		});
	}

	/*
	 * type: 1 连接失败 2 连接成功 3 通知成功，正在返回心率值 4 断开
	 */

	private void dealWithBleState(final int type, final String mac,
			final BluetoothGatt gatt, final int hr, final int isTouchSkin) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				if (type == 1) {
					// A failure clears the pending entry, so the later timeout finds nothing and
					// does not answer a second time.
					if (macList.contains(mac)) {
						macList.remove(mac);
					}
					LogUtils.edd(TAG, "====connectDeviceFail===="
							+ mac + "===" + macList.size());
					ArrayMap<String, Object> map = new ArrayMap<String, Object>();
					map.put("status", 0);
					map.put("deviceId", mac);
					callBackMapString(connectHrBack, map);
				} else if (type == 2) {
					if (macList.contains(mac)) {
						macList.remove(mac);
					}
					LogUtils.edd(TAG, "====connectServiceSuccess===="
							+ mac + "===" + macList.size());
					ArrayMap<String, Object> map = new ArrayMap<String, Object>();
					map.put("status", 1);
					map.put("deviceId", mac);
					callBackMapString(connectHrBack, map);
					// connectHrBack is answered before the bean is checked. A bean whose linkstata
					// is -1 has its new GATT disconnected at once; otherwise linkstata becomes 1
					// and the GATT is kept on the bean.
					BleBean bean = BleBeanManager.getInstance().getBean(mac);
					if (bean != null) {
						if (bean.getLinkstata() == -1) {
							BleUtil.getInstance().disconnectBleGatt(gatt);
						} else {
							bean.setLinkstata(1);
							bean.setBluetoothGatt(gatt);
							BleBeanManager.getInstance().update(bean);
						}
					}
				} else if (type == 3) {
					LogUtils.edd(TAG, "====receiveData====" + mac
							+ "====hr==" + hr);
					// Heart-rate samples go to the registered data context, if any, and update the
					// hr used by the real-data file paired with this strap.
					if (bleDataCallBack != null) {
						ArrayMap<String, Object> map = new ArrayMap<String, Object>();
						map.put("deviceId", mac);
						map.put("hrValue", hr);
						map.put("isContactDetected", isTouchSkin);
						callBackMapString(bleDataCallBack, map);
					}
					RealDataBean realDataBean = RealDataManager.getInstance()
							.getBeanByHrMac(mac);
					if (realDataBean != null) {
						realDataBean.setHr(hr);
						RealDataManager.getInstance().update(realDataBean);
					}
				} else if (type == 4) {
					// A strap disconnect uses the same context as T1 disconnects, so JavaScript
					// tells them apart only by deviceId.
					if (disConnectCallback != null) {
						LogUtils.edd(TAG, "-断开心率带,给js回调----");
						ArrayMap<String, Object> map = new ArrayMap<String, Object>();
						map.put("deviceId", mac);
						callBackMapString(disConnectCallback, map);
					}
				}
			}
		});
	}

	/**
	 * 获取电量
	 * 
	 * @param hrMac
	 * @param callbackElcData
	 */
	private void getBleElc(final String hrMac,
			final CallbackContext callbackElcData) {
		// Only installs a one-shot listener and sends no request itself. It answers only for the
		// requested strap and then removes itself, so reports for other straps are ignored and the
		// listener stays in place until a matching one arrives.
		BleUtil.getInstance().setBleElcDataBack(new BleElcCallBack() {
			@Override
			public void result(int status, String deviceId, int electricity) {
				if (hrMac.equals(deviceId)) {
					ArrayMap<String, Object> map = new ArrayMap<String, Object>();
					map.put("status", status);
					map.put("deviceId", deviceId);
					map.put("electricity", electricity);
					callBackMapString(callbackElcData, map);
					BleUtil.getInstance().setBleElcDataBack(null);
				}
			}
		});
	}

	// 扫描型心率带end

	private void bonddevice(final String mac, final CallbackContext callbackContext) {
		// Result 0 answers status 0 and result 1 answers status 1, and both unregister the bond
		// receiver. Result 2 also answers status 1 but keeps the receiver registered for further
		// events. Other results and events for other addresses send nothing.
		BroadcastCallBack.getInstance().registerBondDeviceReceiver(mac,
				new BondResultCallBack() {

					@Override
					public void bondresult(String macString, int result) {
						if (macString.equals(mac)) {
							if (result == 0) {
								ArrayMap<String, Object> map = new ArrayMap<String, Object>();
								map.put("status", 0);
								map.put("deviceId", mac);
								callBackMapString(callbackContext, map);
								BroadcastCallBack.getInstance()
										.unRegisterBondReceiver();
							} else if (result == 1) {
								ArrayMap<String, Object> map = new ArrayMap<String, Object>();
								map.put("status", 1);
								map.put("deviceId", mac);
								callBackMapString(callbackContext, map);
								BroadcastCallBack.getInstance()
										.unRegisterBondReceiver();
							} else if (result == 2) {
								ArrayMap<String, Object> map = new ArrayMap<String, Object>();
								map.put("status", 1);
								map.put("deviceId", mac);
								callBackMapString(callbackContext, map);
							}
						}
					}
				});
	}

	/**
	 * Set once bluetoothStateCallback registers the state receiver, and read by onDestroy to
	 * decide whether to unregister it.
	 */
	private boolean isRegisterBlueState = false;

	/**
	 * 获取蓝牙状态
	 * 
	 * @param callbackContext
	 */
	private void getBlueStateBack(final CallbackContext callbackContext) {
		// Every state change reported by the receiver is passed through unchanged as status on the
		// same context.
		isRegisterBlueState = true;
		BroadcastCallBack.getInstance().registerBlueStateReceiver(
				new BlueStateCallBack() {

					@Override
					public void resultstate(int result) {
						callBackResult(callbackContext, result);
					}
				});
	}

	/**
	 * 是否有位置权限
	 * 
	 * @param callbackContext
	 */
	private void isHaveCoarLocationPermission(
			final CallbackContext callbackContext) {
		// Runtime permissions exist from API 23; below that, location is granted at install, so 1
		// is answered directly.
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			if (!cordova
					.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
				callBackResult(callbackContext, 0);
			} else {
				callBackResult(callbackContext, 1);
			}
		} else {
			callBackResult(callbackContext, 1);
		}
	}

	/**
	 * 请求位置权限
	 */
	private void getPermissionCoarse() {
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			if (!cordova
					.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// The reply is deferred to onRequestPermissionResult under CALLBACK_COARSELOC.
				cordova.requestPermission(this, CALLBACK_COARSELOC,
						Manifest.permission.ACCESS_COARSE_LOCATION);
			} else {
				if (coarseLocationCallBack != null) {
					callBackResult(coarseLocationCallBack, 1);
				}
			}
		} else {
			if (coarseLocationCallBack != null) {
				callBackResult(coarseLocationCallBack, 1);
			}
		}
	}

	/**
	 * 请求手机位置权限
	 */
	private void getPermissionFind() {
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			if (!cordova
					.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
				// The reply is deferred to onRequestPermissionResult under CALLBACK_FINDLOC.
				cordova.requestPermission(this, CALLBACK_FINDLOC,
						Manifest.permission.ACCESS_FINE_LOCATION); // 申请手机位置权限
			} else {
				if (findLocationCallBack != null) {
					callBackResult(findLocationCallBack, 1);
				}
			}
		} else {
			if (findLocationCallBack != null) {
				callBackResult(findLocationCallBack, 1);
			}
		}
	}

	/**
	 * 打开GPS
	 */
	private void openGPSSettings() {
		LocationManager locationManager = (LocationManager) mInstance
				.getSystemService(Context.LOCATION_SERVICE);
		boolean ok = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// When GPS is off, the location settings screen opens and onActivityResult answers on
		// return; when it is already on, 1 is answered at once.
		if (!ok) {
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			cordova.startActivityForResult(this, intent, CALLBACK_GPSRESULT);
		} else {
			callBackResult(openGpsResultCallBack, 1);
		}
	}

	private boolean isInsideFolder(String folderPath, String fileName) {
		try {
			// Both paths are canonicalised, and the base gets a trailing separator so that
			// "/data/ab/x" does not count as inside "/data/a". For folder "/data/logs" and name
			// "../x", the target resolves to "/data/x", which does not start with "/data/logs/",
			// so the result is false. An empty name resolves to the folder itself and is also
			// rejected, and an IOException gives false.
			String basePath = new File(folderPath + "/").getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			String targetPath = new File(folderPath + "/" + fileName)
					.getCanonicalPath();
			return targetPath.startsWith(basePath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Sends {"status": i} as an OK result with keepCallback set; callBack must not be null.
	 */
	private void callBackResult(final CallbackContext callBack, int i) {
		try {
			JSONObject json = new JSONObject();
			json.put("status", i);
			PluginResult result = new PluginResult(PluginResult.Status.OK, json);
			result.setKeepCallback(true);
			callBack.sendPluginResult(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies only Integer, String and Double values into the JSON object and silently drops values
	 * of any other type. Results are sent as OK with keepCallback set, and callBack must not be
	 * null.
	 */
	private void callBackMapString(final CallbackContext callBack, ArrayMap<String, Object> map) {
		Set<Entry<String, Object>> entrys = map.entrySet();
		Iterator<Entry<String, Object>> iter = entrys.iterator();
		try {
			JSONObject json = new JSONObject();
			while (iter.hasNext()) {
				Entry<String, Object> entry = iter
						.next();
				String key = entry.getKey();
				Object value = entry.getValue();
				if (value instanceof Integer) {
					int values = (Integer) value;
					json.put(key, values);
				} else if (value instanceof String) {
					String values = (String) value;
					json.put(key, values);
				} else if (value instanceof Double) {
					double values = (Double) value;
					json.put(key, values);
				}
			}
			LogUtils.edd(TAG, "-返回json----" + json.toString());
			PluginResult result = new PluginResult(PluginResult.Status.OK, json);
			result.setKeepCallback(true);
			callBack.sendPluginResult(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
