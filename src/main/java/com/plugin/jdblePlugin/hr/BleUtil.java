/*
 * A singleton that wraps the Bluetooth adapter for Bluetooth LE scanning and GATT connections.
 * Call `initBlueToothAdapter` first to supply the handler, context and adapter, and call
 * `setBleConnectCallBack` before connecting so that a GATT callback exists. `scanDev` restarts the
 * legacy LE scan, passes found devices to the scan callback and stops after `SCAN_PERIOD`. Each
 * connection is recorded in `BleBeanManager` as a `BleBean` with its MAC, GATT and a link state:
 * `connectBle` sets 2, disconnects set -1, and `broadCastDisconnect` checks for 1.
 */
package com.plugin.jdblePlugin.hr;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.plugin.jdblePlugin.LogUtils;
import com.plugin.jdblePlugin.hr.callback.BleConnectCallBack;
import com.plugin.jdblePlugin.hr.callback.BleElcCallBack;
import com.plugin.jdblePlugin.hr.callback.BleScanCallBack;
import com.plugin.jdblePlugin.hr.manager.BleBean;
import com.plugin.jdblePlugin.hr.manager.BleBeanManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class BleUtil {

	
	private BluetoothAdapter mBluetoothAdapter;
	private String TAG="BleUtil";
	private Context mContext;
	private static BleUtil mInstance;
	private BleScanCallBack mBleCallBack = null;
	private BleConnectCallBack mBleConnectCallBack = null;
	/**
	 * Built in `setBleConnectCallBack` around the connect callback. `setBleElcDataBack` later
	 * gives it the data callback too.
	 */
	private MyBluetoothGattCallback mGattCallBack = null;

	private Handler mHandler;
	/**
	 * Only the most recent timed-stop task is kept, so a new scan can cancel the earlier one.
	 */
	private Runnable mScanRunAble = null;
	
	private BleUtil(){
		
	}
	
	public static BleUtil getInstance(){
		if (mInstance == null){
			synchronized (BleUtil.class) {
				if(mInstance == null){
					mInstance = new BleUtil();
				}
			}
		}
		return mInstance;
	}
	
	/**
	 * 初始化蓝牙适配器
	 */
    public void initBlueToothAdapter(Handler pHandler,Context pContext){
		mHandler = pHandler;
		mContext = pContext;
		final BluetoothManager bluetoothManager =
				(BluetoothManager) pContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
	}
	
	public void setBleScanCallBack(BleScanCallBack pBleCallBack){
		mBleCallBack = pBleCallBack;
	}
	
	/**扫描设备
	 * 
	 */
	public void scanDev(){
		// Without an adapter or with Bluetooth off, the method only logs and fires no callbacks.
		if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()){
			LogUtils.edd(TAG, "未打开蓝牙,或未有权限");
			return;
		}
		//扫描设备前先停止扫描
		stopBleScan();
		startBleScan();
		
		// Removes a stop task still pending from an earlier scan so it cannot end this one early.
		// Each call restarts the full 10-second window.
		if(mScanRunAble != null){
			mHandler.removeCallbacks(mScanRunAble);
		}
		
		if(mBleCallBack != null){
			mBleCallBack.startScan();
		}
		
		mScanRunAble = new Runnable() {
			public void run() {
				stopBleScan();
				if(mBleCallBack!=null){
					mBleCallBack.stopScan();
				}
			}
		};
		
		// After `SCAN_PERIOD` the scan stops and `stopScan` is reported, unless a later `scanDev`
		// call cancels this task first.
		mHandler.postDelayed(mScanRunAble, BleConstans.SCAN_PERIOD);
	}

	@SuppressWarnings("deprecation")
	private void startBleScan(){
		if (mBluetoothAdapter!=null){
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
	}
	
	public void stopBleScan(){
		if(mBluetoothAdapter != null){
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}
	
	/** Device scan callback. */    
    @SuppressWarnings("deprecation")
	private BluetoothAdapter.LeScanCallback mLeScanCallback =    
            new BluetoothAdapter.LeScanCallback() {    
        // Called for every advertisement received, so the same device can be reported many times
        // with different RSSI values.
        public void onLeScan(final BluetoothDevice device, final int rssi,    
                byte[] scanRecord) {    
        	if(device!= null ){
        		if (mBleCallBack != null){
        			mBleCallBack.scanDevice(device,rssi);
        		}
        	}
        }    
    };
	
    public void setBleConnectCallBack(BleConnectCallBack pBleCallBack){
    		mBleConnectCallBack = pBleCallBack;
    		mGattCallBack = new MyBluetoothGattCallback(mBleConnectCallBack);
	}
    
    /**
     * 开始连接设备
     */
    public void connectBle(String pMac){
    	// Closes and marks any earlier GATT for this MAC first, so a reconnect does not leave the
    	// old connection open.
    	disconnect(pMac);
    	BluetoothGatt mBluetoothGatt = null;
    	try {
    	// From API 23 on, LE transport is requested explicitly. `autoConnect` is false in both
    	// branches, so this is a direct connection attempt.
    	if(Build.VERSION.SDK_INT < 23 ){
			mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(pMac)
					.connectGatt(mContext, false, mGattCallBack);
		}else{
			mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(pMac)
        			.connectGatt(mContext, false, mGattCallBack,BluetoothDevice.TRANSPORT_LE);
		}
    	} catch (Exception e) {
    		LogUtils.edd(TAG, "connectBle====Exception==="+e.getMessage());
		}
    	
    	// The bean is recorded even if `connectGatt` threw, in which case its GATT is null.
    	// `disconnectBleGatt` accepts a null GATT.
    	BleBean bleBean = new BleBean();
    	bleBean.setMac(pMac);
    	bleBean.setLinkstata(2);
    	bleBean.setBluetoothGatt(mBluetoothGatt);
    	BleBeanManager.getInstance().add(bleBean);
    	
    }
    
    /**
     * 断开指定设备连接
     */
    public void disconnect(String pAddress){
    	BleBean bean = BleBeanManager.getInstance().getBean(pAddress);
    	if (bean != null) {
    		BluetoothGatt mBluetoothGatt = bean.getBluetoothGatt();
    		disconnectBleGatt(mBluetoothGatt);
			bean.setLinkstata(-1);
			BleBeanManager.getInstance().update(bean);
		} 
    	
    }
    
    /**
     * 关闭连接gatt
     * @param pBluetoothGatt
     */
    public void disconnectBleGatt(BluetoothGatt pBluetoothGatt){
    	
    	// A null GATT is a no-op.
    	if (pBluetoothGatt == null){
    		return;
    	}
    	try {
			pBluetoothGatt.disconnect();
			// refresh is a hidden BluetoothGatt method, reached by reflection, that clears the
			// cached service table. Any exception is swallowed, and close() runs either way.
			Method refreshMethod = pBluetoothGatt.getClass().getMethod("refresh");
			if (refreshMethod != null) {
				   refreshMethod.invoke(pBluetoothGatt);
				}
		} catch (Exception e) {
		}
		// Runs even if `disconnect` or the reflective refresh threw, which releases the GATT
		// client.
		pBluetoothGatt.close();
    }

	/**
	 * Disconnects each tracked MAC through `disconnect`, which marks it -1, then empties both the
	 * returned list and the manager.
	 */
	public void disconnectAll(){
		ArrayList<BleBean> bleBeenList = BleBeanManager.getInstance().getAllBleBean();
		for (BleBean bean : bleBeenList) {
			disconnect(bean.getMac());
		}

		bleBeenList.clear();
		BleBeanManager.getInstance().clear();
	}
    
    /**
     * Same teardown as `disconnect`, except that `connectStop` is reported first when the bean's
     * state is 1.
     */
    public void broadCastDisconnect(String address){
    	BleBean bean = BleBeanManager.getInstance().getBean(address);
    	if (bean != null) {
    		BluetoothGatt mBluetoothGatt = bean.getBluetoothGatt();
    		if(bean.getLinkstata() == 1){
    			if(mBleConnectCallBack != null){
    				mBleConnectCallBack.connectStop(address);
    			}
    		}
    		disconnectBleGatt(mBluetoothGatt);
			bean.setLinkstata(-1);
			BleBeanManager.getInstance().update(bean);
		} 
    }
    
    /**
     * Has no effect before `setBleConnectCallBack`, because `mGattCallBack` is still null then.
     */
    public void setBleElcDataBack(BleElcCallBack pMyBleDataCallback) {	
		if (mGattCallBack!=null){
			mGattCallBack.setMyBleDataCallback(pMyBleDataCallback);
		}
			
	}

}
