/*
 * Lazily created singleton that owns three broadcast receivers registered on the JdBlePlugin
 * context: discovery, bonding and adapter on/off. Each register method stores one callback field
 * and registers its receiver, and each receiver turns system intents into calls on whichever
 * callback is stored at that moment. Bonding first checks for an existing bond and reports 2
 * without registering. Otherwise it records the target MAC, registers the receiver and starts
 * bonding, and pairing requests are auto-confirmed only for that MAC. Each receiver has a matching
 * unregister method.
 */
package com.plugin.jdblePlugin.callback;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.plugin.jdblePlugin.JdBlePlugin;
import com.plugin.jdblePlugin.LogUtils;
import com.plugin.jdblePlugin.bluetooth.AutoBondUtil;
import com.plugin.jdblePlugin.bluetooth.BTDeviceInfo;
import com.plugin.jdblePlugin.bluetooth.BlueToothHelper;

public class BroadcastCallBack {
	
	private BroadcastCallBack() {}
	
	private static BroadcastCallBack mBack;

	
	public static BroadcastCallBack getInstance(){
		if(mBack == null){
			synchronized (BroadcastCallBack.class) {
				if(mBack == null){
					mBack = new BroadcastCallBack();
				}
			}
		}
		return mBack;
	}
	
	/**
	 * 判断是否正在搜索
	 */
	public void isDiscovering(){
		BlueToothHelper.isDiscovering();
	}
	
	
	//搜索回调
	private SearchDevListCallBack mSearchDevListCallBack = null;
	private BondResultCallBack mBondResultCallBack = null;	
	private BlueStateCallBack mBlueStateCallBack = null;
	//当前发起绑定的设备地址
	private volatile String mBondMac = null;
	
	/**
	 * Builds a fresh BTDeviceInfo holding only the name and address for each found device and does
	 * no de-duplication, so a device reported twice reaches the listener twice.
	 */
	private BroadcastReceiver mDeviceDiscoverReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				short RSSI = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
				BTDeviceInfo deviceInfo = new BTDeviceInfo();
				deviceInfo.setName(device.getName());
				deviceInfo.setAddress(device.getAddress());
				if(mSearchDevListCallBack != null){
					mSearchDevListCallBack.deviceSearch(deviceInfo,RSSI);
				}
				
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				if(mSearchDevListCallBack != null){
					mSearchDevListCallBack.finishSearch();
				}
			}
		}

	};
	
	/**
	 * 注册监听搜索
	 */
	public void registerDiscoverReceiver(SearchDevListCallBack s){
		mSearchDevListCallBack = s;
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        JdBlePlugin.getInstance().registerReceiver(mDeviceDiscoverReceiver, filter);
    }
	
	
	/**
	 * 取消搜索广播
	 */
	public void unRegisterDiscoverReceiver() {
		if (mDeviceDiscoverReceiver != null) {
			JdBlePlugin.getInstance().unregisterReceiver(mDeviceDiscoverReceiver);
		}
	}
	
	/**
	 * 开始搜索
	 */
	public void discoverDevices(){
		// The listener hears that the search starts before BlueToothHelper actually begins
		// discovery.
		if(mSearchDevListCallBack != null){
			mSearchDevListCallBack.startSearchDev();
		}
		BlueToothHelper.discoverDevices();
		
	}
	
	

	private BroadcastReceiver mDeviceBondReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			//配对
			if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String mac = device.getAddress();
				// BOND_NONE reports 0 and BOND_BONDED reports 1, matching the codes of
				// BondResultCallBack, while BOND_BONDING is only logged.
				switch (device.getBondState()) {
				case BluetoothDevice.BOND_NONE:
					LogUtils.e("\u53d6\u6d88\u914d\u5bf9");
					if(mBondResultCallBack != null){						
						mBondResultCallBack.bondresult(mac,0);
					}
					break;
				case BluetoothDevice.BOND_BONDING:
					LogUtils.e("\u6b63\u5728\u914d\u5bf9......");
					
					break;
				case BluetoothDevice.BOND_BONDED:
					if(mBondResultCallBack != null){
						mBondResultCallBack.bondresult(mac,1);						
					}
					break;

				default:
					break;
				}
			}else if(BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)){
				BluetoothDevice btDevice = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// The volatile field is copied once, so the null check and the address comparison
				// use the same value.
				String bondMac = mBondMac;
				// Pairing requests for other devices, or requests arriving before any bond was
				// started here, pass through untouched.
				if (btDevice == null || bondMac == null
						|| !bondMac.equalsIgnoreCase(btDevice.getAddress())) {
					return;
				}
				try {
					// Confirms the pairing and then aborts the broadcast, which, when it is
					// ordered, keeps it from lower-priority receivers. A fixed PIN is supplied
					// after that, and any exception from these calls is only printed.
					AutoBondUtil.setPairingConfirmation(btDevice.getClass(), btDevice, true);
					Log.e("order...", "isOrderedBroadcast:"+isOrderedBroadcast()+","
							+"isInitialStickyBroadcast:"+isInitialStickyBroadcast());
					abortBroadcast();
					AutoBondUtil.setPin(btDevice.getClass(), btDevice, "1234"); 
					
				} catch (Exception e) {
				
					e.printStackTrace();
				}
			}
		}

	};
	
	/**
	 * 注册绑定广播监听器
	 */
	public void registerBondDeviceReceiver(String mac,BondResultCallBack b) {
		mBondResultCallBack = b;
		// An existing bond is reported at once as 2, without registering the receiver or changing
		// mBondMac.
		if(BlueToothHelper.isBonded(mac)){
			LogUtils.e("\u5df2\u7ed1\u5b9a");
			mBondResultCallBack.bondresult(mac,2);
		}else {
					// Set before the receiver is registered, so the pairing-request check already
					// sees the target.
					mBondMac = mac;
					IntentFilter filter = new IntentFilter();
					filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
					filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
					JdBlePlugin.getInstance().registerReceiver(mDeviceBondReceiver, filter);
					// Bonding starts only after registration, so the first state changes are not
					// missed.
					BlueToothHelper.startBond(mac);
		}

	}
	
	

	/**
	 * 取消绑定广播
	 */
	public void unRegisterBondReceiver() {
		if (mDeviceBondReceiver != null) {
			JdBlePlugin.getInstance().unregisterReceiver(mDeviceBondReceiver);
		}
	}
	
	
	/**
	 * 注册蓝牙开关监听器
	 */
	public void registerBlueStateReceiver(BlueStateCallBack b) {
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		JdBlePlugin.getInstance().registerReceiver(mBlueStateReceiver, filter);
		
			mBlueStateCallBack	= b;

	}

	/**
	 * 取消注册蓝牙开关监听器
	 */
	public void unRegisterBlueStateReceiver() {
		if (mBlueStateReceiver != null) {
			JdBlePlugin.getInstance().unregisterReceiver(mBlueStateReceiver);
		}
	}
	
	private BroadcastReceiver mBlueStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.edd("BroadcastCallBack", "onReceive---------");
			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A missing extra gives 0, which matches none of the adapter states and falls to
				// default.
				int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						0);
				switch (blueState) {
				case BluetoothAdapter.STATE_TURNING_ON:
					LogUtils.e("onReceive---------STATE_TURNING_ON");
					

					break;

				case BluetoothAdapter.STATE_ON:
					LogUtils.e("onReceive---------STATE_ON");
					// Only the final states reach the callback, STATE_ON as 1 and STATE_OFF as 0.
					// Transitional states are only logged.
					if(mBlueStateCallBack != null){					
						mBlueStateCallBack.resultstate(1);
					}
					
					break;
				case BluetoothAdapter.STATE_OFF:
					LogUtils.e("onReceive---------STATE_OFF");
					if(mBlueStateCallBack != null){					
						mBlueStateCallBack.resultstate(0);
					}

					
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					LogUtils.e("onReceive---------STATE_TURNING_OFF");
				
					break;
				default:
					break;
				}

			}
		}

	};

}
