package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for a BLE heart-rate strap: the standard Heart Rate service 0x180D (measurement 0x2A37,
 * notifications through descriptor 0x2902) and, unless batteryService is off, Battery service
 * 0x180F (level 0x2A19), and a measurement notification about once a second in the standard
 * format: flags, then the value as a byte, or as two bytes low first when bit 0 is set; bit 2
 * says contact is sensed, bit 1 that the skin is touched.
 */
public class Strap {

	private static final UUID HR = uuid(0x180D);
	private static final UUID MEASUREMENT = uuid(0x2A37);
	private static final UUID BATTERY = uuid(0x180F);
	private static final UUID LEVEL = uuid(0x2A19);
	private static final UUID CONFIG = uuid(0x2902);

	public final String mac;
	public final String name;
	public volatile int hr = 72;
	public volatile int battery = 76;
	/** Some straps have no Battery service. */
	public boolean batteryService = true;
	public volatile boolean uint16;
	public volatile boolean contactSensed = true;
	public volatile boolean skinTouched = true;
	public boolean inRange = true;

	private final Handler main = new Handler(Looper.getMainLooper());
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic measurement;

	public Strap(String mac, String name) {
		this.mac = mac;
		this.name = name;
	}

	private static UUID uuid(int id) {
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
	}

	/** The app's connectGatt: services to discover, then the link comes up after 300 ms. */
	void onNewGatt(BluetoothGatt gatt) {
		if (!inRange) {
			return;
		}
		BluetoothGattService hrService = new BluetoothGattService(HR, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		measurement = new BluetoothGattCharacteristic(MEASUREMENT,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		measurement.addDescriptor(new BluetoothGattDescriptor(CONFIG,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		hrService.addCharacteristic(measurement);
		BluetoothGattService batteryService = new BluetoothGattService(BATTERY, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(LEVEL,
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		level.setValue(new byte[] { (byte) battery });
		batteryService.addCharacteristic(level);
		shadowOf(gatt).addDiscoverableService(hrService);
		if (this.batteryService) {
			shadowOf(gatt).addDiscoverableService(batteryService);
		}
		shadowOf(gatt).allowCharacteristicNotification(measurement);
		this.gatt = gatt;
		main.postDelayed(() -> {
			shadowOf(gatt).notifyConnection(mac);
			main.postDelayed(this::notifyMeasurement, 1000);
		}, 300);
	}

	private void notifyMeasurement() {
		if (gatt == null || shadowOf(gatt).isClosed()) {
			return;
		}
		int flags = (uint16 ? 1 : 0) | (skinTouched ? 2 : 0) | (contactSensed ? 4 : 0);
		byte[] value = uint16 ? new byte[] { (byte) flags, (byte) hr, (byte) (hr >> 8) }
				: new byte[] { (byte) flags, (byte) hr };
		measurement.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, value);
		main.postDelayed(this::notifyMeasurement, 1000);
	}

	/** Out of range: the link is lost. */
	void away() {
		inRange = false;
		if (gatt != null && !shadowOf(gatt).isClosed()) {
			shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothGatt.STATE_DISCONNECTED);
		}
		gatt = null;
	}
}
