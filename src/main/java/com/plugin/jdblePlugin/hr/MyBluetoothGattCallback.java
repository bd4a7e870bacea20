/*
 * Drives one connection to a BLE device from connection through notification setup, then turns
 * each notification into a reading for the listeners. A successful connection starts service
 * discovery; discovery starts a battery-level read, and that read's completion (or discovery
 * itself when no battery service exists) enables notifications on the heart-rate characteristic,
 * after which the GATT is stored in BleBeanManager and connectServiceSuccess fires. A failed
 * connection, failed discovery, or a missing heart-rate service at read time disconnects, closes
 * and reports connectDeviceFail with the device address. The fields isToothSkin and data carry the
 * last parsed values between notifications.
 */
package com.plugin.jdblePlugin.hr;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.plugin.jdblePlugin.LogUtils;
import com.plugin.jdblePlugin.hr.callback.BleConnectCallBack;
import com.plugin.jdblePlugin.hr.callback.BleElcCallBack;
import com.plugin.jdblePlugin.hr.manager.BleBean;
import com.plugin.jdblePlugin.hr.manager.BleBeanManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class MyBluetoothGattCallback extends BluetoothGattCallback {
	/**
	 * Receives connection results and parsed readings; each use in this class checks it for null
	 * first.
	 */
	private BleConnectCallBack connectCallBack = null;
	/**
	 * Optional; battery reports are sent only while this is set.
	 */
	private BleElcCallBack bleDataCallBack = null;
	/**
	 * Last contact flag: 0 only when the device marks contact as supported but absent, otherwise
	 * 1.
	 */
	private int isToothSkin = 1;
	/**
	 * Last parsed reading; it is kept across notifications, so a packet too short for its format
	 * reuses the previous value.
	 */
	private int data = 0 ;

	/**
	 * The connection listener is fixed here; the battery listener is set later through
	 * setMyBleDataCallback.
	 */
	public MyBluetoothGattCallback(BleConnectCallBack bleConnectCallBack) {
		this.connectCallBack = bleConnectCallBack;
	}

	public void setMyBleDataCallback(BleElcCallBack bleElcCallBack) {
		this.bleDataCallBack = bleElcCallBack;
	}

	/**
	 * Only logs the negotiated MTU; nothing else in this class depends on it.
	 */
	@Override
	public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
		super.onMtuChanged(gatt, mtu, status);
		LogUtils.e("BluetoothGattCallback onMtuChanged status:" + status
				+ ",mtu:" + mtu);
	}
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status)
	{
		super.onCharacteristicRead(gatt, characteristic, status);
		byte[] data=characteristic.getValue();
		// An empty read value ends here, so notifications are not enabled for this connection.
		if (data == null ||data.length <= 0) return ;
		// Any completed read with data, not only the battery one, leads here to enable heart-rate
		// notifications.
		BluetoothGattService service = gatt.getService(BleConstans.HR_SERVICE_UUID_FORMAT);
		if (service != null) {
			LogUtils.e("catch equals");
			List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();
			for (BluetoothGattCharacteristic characteristicTemp : characteristicList) {
				if (characteristicTemp.getUuid().toString().equals(BleConstans.HR_CHARICTERISTIC_UUID)) {
					setNotification(characteristicTemp,gatt);
				}
			}
		}else {
			LogUtils.e("findCharacteristicAndSendNotification==连接失败");
			// Failure path: disconnect before close, then report the address, which is an empty
			// string if the device is unknown.
			disconnect(gatt);
			close(gatt);
			if (connectCallBack != null) {
				connectCallBack.connectDeviceFail(getMacString(gatt));
			}
		}
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status,
			int newState) {
		super.onConnectionStateChange(gatt, status, newState);
		LogUtils.e("BluetoothGattCallback onConnectionStateChange status:"
				+ status + ",newState:" + newState);
		// Both a success status and the connected state are needed; a disconnect or any error
		// status takes the failure path.
		if (status == BluetoothGatt.GATT_SUCCESS
				&& newState == BluetoothProfile.STATE_CONNECTED) {
			LogUtils.e("BluetoothGattCallback onConnectionStateChange start discoverServices");
			if (gatt != null) {
				// The result arrives in onServicesDiscovered, which continues the setup.
				gatt.discoverServices();
			}
		}else {
			LogUtils.e("hereTwo   connectGatt  onConnectionStateChange  unsuccess  repare reconnect or notify connect fail   ");
			disconnect(gatt);
			close(gatt);
			if (connectCallBack != null) {
				connectCallBack.connectDeviceFail(getMacString(gatt));
			}
		}

	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		super.onServicesDiscovered(gatt, status);
		LogUtils.e("BluetoothGattCallback   ServicesDiscovered");
		if (status == BluetoothGatt.GATT_SUCCESS) {
				LogUtils.e("BluetoothGattCallback   ServicesDiscovered  status == BluetoothGatt.GATT_SUCCESS");
				 findCharacteristicAndSendNotification(gatt);
				
		}else {
			LogUtils.e("BluetoothGattCallback   ServicesDiscovered   status != BluetoothGatt.GATT_SUCCESS");
			disconnect(gatt);
			close(gatt);
			if (connectCallBack != null) {
				connectCallBack.connectDeviceFail(getMacString(gatt));
			}
		}
	
	}
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		super.onCharacteristicChanged(gatt, characteristic);
		//尝试读取电池电量
		 findBatteryCharacteristic(gatt);
		//获取接收到的数据
		byte[] bs = characteristic.getValue();
		if (characteristic.getUuid().toString().equalsIgnoreCase(BleConstans.HR_CHARICTERISTIC_UUID) &&
				bs != null && bs.length >0) {
			//解析心率数据
            String s = Integer.toBinaryString((bs[0] & 0xFF) | 0x100);
            
            // OR-ing 0x100 forces a 9-character string so the low flag bits keep their leading
            // zeros; e.g. a first byte 0x16 gives "100010110", so the format bit is 0, the contact
            // bit 1 and the bit above it 1, giving an 8-bit reading with isToothSkin 1.
            String formatBit = s.substring(s.length() - 1);
            String contactBit = s.substring(s.length() - 2, s.length() - 1);
            
            // The contact bit counts only when the bit above it is set; otherwise isToothSkin
            // stays 1.
            if (s.substring(s.length() - 3, s.length() - 2).equals("1")) {
                if (contactBit.equals("1")) {
                	isToothSkin = 1;
                } else if (contactBit.equals("0")) {
                	isToothSkin = 0;
                }
            } else {
            	isToothSkin = 1;
            }
            if (formatBit.equals("0")) {  //心率数据 存放于第二个字节
            	if (bs.length > 1) {
            		data = bs[1] & 0xFF;
            	}
            } else if (formatBit.equals("1")) {
            	if (bs.length >2) {
            		// Format bit 1 means a 16-bit little-endian value in bytes 1 and 2; e.g. bytes
            		// {0x01, 0x2C, 0x01} give 0x2C | 0x100 = 300.
            		data = (bs[1] & 0xFF) | ((bs[2] & 0xFF) << 8);
				}
            }
            // A reading of 0 is never passed to the listener.
            if (connectCallBack != null && data != 0) {
				connectCallBack.receiveData(getMacString(gatt),data,isToothSkin);
			}
		}
	
	}
	/**
	 * 开始读取服务
	 * @param gatt
	 */
	private void findCharacteristicAndSendNotification(BluetoothGatt gatt) {
		LogUtils.e("findCharacteristicAndSendNotification");
		// Only starts the battery read; heart-rate notifications are enabled later in
		// onCharacteristicRead, or here at once when the device has no battery service.
		BluetoothGattService serviceBattery = gatt.getService(BleConstans.HR_SERVICE_BATTERY_UUID_FORMAT);
		if (serviceBattery == null) {
			BluetoothGattService service = gatt.getService(BleConstans.HR_SERVICE_UUID_FORMAT);
			if (service != null) {
				for (BluetoothGattCharacteristic characteristicTemp : service.getCharacteristics()) {
					if (characteristicTemp.getUuid().toString().equals(BleConstans.HR_CHARICTERISTIC_UUID)) {
						setNotification(characteristicTemp, gatt);
					}
				}
			}
			return;
		}
		List<BluetoothGattCharacteristic> characteristicBatteryList = serviceBattery.getCharacteristics();
		for (BluetoothGattCharacteristic cBatteryFind : characteristicBatteryList) {
				if (cBatteryFind.getUuid().toString().equals(BleConstans.HR_BATTERY_CHARICTERISTIC_UUID)) {
					// Setup continues in onCharacteristicRead when this read completes; with no
					// matching characteristic or a refused read, nothing here enables
					// notifications.
					if (gatt != null && gatt.readCharacteristic(cBatteryFind)) {
						LogUtils.e("readCharacteristic success");
					}
				}
			}
	}
	private void setNotification(BluetoothGattCharacteristic characteristicTemp, BluetoothGatt gatt) {
		LogUtils.e("setNotification");
		// Always true here, so the descriptor always gets ENABLE_NOTIFICATION_VALUE.
		boolean enabled = true;

		if (gatt != null) {
			// 给从设备发送一个请求
			gatt.setCharacteristicNotification(characteristicTemp, enabled);
			BluetoothGattDescriptor descriptor = characteristicTemp
					.getDescriptor(BleConstans.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
			descriptor
					.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
							: new byte[]{0x00, 0x00});
			// True only means the write was started, so success is reported before the device
			// confirms the descriptor write.
			boolean writeDescriptorBool = gatt.writeDescriptor(descriptor);
			LogUtils.e("setNotification--writeDescriptorBool="+writeDescriptorBool);
			if (writeDescriptorBool && connectCallBack != null) {
				String mac = getMacString(gatt);
				//把BleBean存入管理类
				BleBean bleBean = BleBeanManager.getInstance().getBean(mac);
				bleBean.setBluetoothGatt(gatt);
				BleBeanManager.getInstance().update(bleBean);
				connectCallBack.connectServiceSuccess(mac,gatt);
			}
		}
	}
	public void close(BluetoothGatt gatt) {
		if (gatt != null) {
			try {
				// refresh is looked up by reflection and invoked if found; any exception is
				// swallowed so gatt.close() still runs.
				Method refreshMethod = gatt.getClass().getMethod("refresh");
				if (refreshMethod != null) {
					refreshMethod.invoke(gatt);
				}
			} catch (Exception ex) {

			}
			gatt.close();
		}
	}
	public void disconnect(BluetoothGatt gatt) {
		if (gatt != null) {
			gatt.disconnect();
		}
	}
	/**
	 * 获取设备的MAC地址
	 * @param gatt
	 * @return
	 */
	private String getMacString(BluetoothGatt gatt) {
		if (gatt != null) {
			BluetoothDevice device = gatt.getDevice();
			if (device != null) {
				return device.getAddress();
			}
		}
		// Returns an empty string when gatt or its device is null.
		return "";
	}
	/**
	 * 尝试读取电池电量UUID
	 * @param gatt
	 */
	private void findBatteryCharacteristic(BluetoothGatt gatt) {
		// Nothing is reported without a battery listener.
		if (bleDataCallBack != null) {
			boolean isGetSuc = false;
			int elcData = 0;
			BluetoothGattService serviceBattery = gatt.getService(BleConstans.HR_SERVICE_BATTERY_UUID_FORMAT);
			// With no battery service the list is empty and type 0 is reported.
			List<BluetoothGattCharacteristic> characteristicBatteryList = serviceBattery == null
					? new ArrayList<BluetoothGattCharacteristic>() : serviceBattery.getCharacteristics();
			for (BluetoothGattCharacteristic cBatteryFind : characteristicBatteryList) {
				if (cBatteryFind.getUuid().toString().equals(BleConstans.HR_BATTERY_CHARICTERISTIC_UUID)) {
					// getValue gives the value last held for the characteristic; no new read is
					// requested here.
					byte[] batter = cBatteryFind.getValue();
					if (batter != null && batter.length > 0) {
						elcData = batter[0];
						isGetSuc =true;
					}
				}
			}
			// Type 1 carries the first byte of the value; type 0 means no value was found and
			// elcData stays 0.
			if (isGetSuc) {
				bleDataCallBack.result(1, getMacString(gatt), elcData);
			}else {
				bleDataCallBack.result(0, getMacString(gatt), elcData);

			}
		}
	}

}
