package stubs;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the phone's Bluetooth radio and the devices near it (T1 sensors and heart-rate
 * straps): BLE scans that see the straps, GATT links to them (Strap), classic discovery
 * (ACTION_FOUND, ACTION_DISCOVERY_FINISHED, also on cancel), bonding (the pairing request as an
 * ordered broadcast; bonded only when the PIN set matches the device's), RFCOMM sockets wired to
 * the T1 stand-ins, and the ACL disconnect when a device goes out of range. The nearby devices are
 * the defaults below, or the lines "t1 MAC NAME VERSION bonded|unbonded [PIN]" and "strap MAC NAME"
 * of the file named by
 * the system property stubs.nearby. Its shadows are listed in robolectric.properties.
 */
public class Radio {

	public static final Map<String, T1> T1S = new ConcurrentHashMap<>();
	public static final Map<String, Strap> STRAPS = new ConcurrentHashMap<>();

	/** Two T1 of each generation, one bonded and one not, and a strap. */
	public static void reset() {
		T1S.clear();
		STRAPS.clear();
		String file = System.getProperty("stubs.nearby");
		if (file == null) {
			add(new T1("00:11:22:33:44:01", "T1-206A", "206001", true));
			add(new T1("00:11:22:33:44:02", "T1-206B", "206001", false));
			add(new T1("00:11:22:33:44:03", "T1-198", "198000", true));
			add(new T1("00:11:22:33:44:04", "T1-197", "197000", false));
			add(new Strap("00:11:22:33:44:10", "HRM-10"));
			return;
		}
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			for (String line; (line = in.readLine()) != null;) {
				String[] w = line.trim().split("\\s+");
				if (w[0].equals("t1")) {
					T1 t1 = new T1(w[1], w[2], w[3].equals("-") ? null : w[3], w[4].equals("bonded"));
					t1.pin = w.length > 5 ? w[5] : t1.pin;
					add(t1);
				} else if (w[0].equals("strap")) {
					add(new Strap(w[1], w[2]));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void add(T1 t1) {
		T1S.put(t1.mac, t1);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(t1.mac);
		shadowOf(device).setName(t1.name);
		shadowOf(device).setBondState(t1.bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
	}

	public static void add(Strap strap) {
		STRAPS.put(strap.mac, strap);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(strap.mac);
		shadowOf(device).setName(strap.name);
		shadowOf(device).setGattConnectionInterceptor(strap::onNewGatt);
	}

	/** The device goes out of range: its link drops. */
	public static void away(String mac) {
		T1 t1 = T1S.get(mac);
		if (t1 != null) {
			t1.inRange = false;
			t1.detach();
		}
		Strap strap = STRAPS.get(mac);
		if (strap != null) {
			strap.away();
		}
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE,
				BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)));
	}

	/** The device is in range again. */
	public static void near(String mac) {
		if (T1S.containsKey(mac)) {
			T1S.get(mac).inRange = true;
		} else {
			STRAPS.get(mac).inRange = true;
		}
	}

	private static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	private static final Handler main = new Handler(Looper.getMainLooper());

	@Implements(BluetoothAdapter.class)
	public static class Adapter extends ShadowBluetoothAdapter {

		/** Each device in range is found 400 ms after the last, then discovery ends. */
		@Implementation
		protected boolean startDiscovery() {
			super.startDiscovery();
			main.removeCallbacksAndMessages(this);
			long at = 400;
			for (T1 t1 : T1S.values()) {
				if (t1.inRange) {
					short rssi = (short) (-50 - at / 40);
					main.postAtTime(() -> broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
							.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(t1.mac))
							.putExtra(BluetoothDevice.EXTRA_NAME, t1.name)
							.putExtra(BluetoothDevice.EXTRA_RSSI, rssi)), this,
							android.os.SystemClock.uptimeMillis() + at);
					at += 400;
				}
			}
			main.postAtTime(this::cancelDiscovery, this, android.os.SystemClock.uptimeMillis() + at);
			return true;
		}

		/** Each strap in range advertises every 500 ms while the scan runs. */
		@Implementation
		protected boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
			super.startLeScan(callback);
			main.postDelayed(() -> advertise(callback), 300);
			return true;
		}

		private void advertise(BluetoothAdapter.LeScanCallback callback) {
			if (!getLeScanCallbacks().contains(callback)) {
				return;
			}
			for (Strap strap : STRAPS.values()) {
				if (strap.inRange) {
					callback.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(strap.mac), -65, new byte[0]);
				}
			}
			main.postDelayed(() -> advertise(callback), 500);
		}

		@Implementation
		protected boolean cancelDiscovery() {
			main.removeCallbacksAndMessages(this);
			if (isDiscovering()) {
				super.cancelDiscovery();
				broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			}
			return true;
		}
	}

	@Implements(BluetoothDevice.class)
	public static class Device extends ShadowBluetoothDevice {

		@RealObject
		BluetoothDevice real;

		/** A socket of its own for each call, as on a phone. */
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(java.util.UUID uuid) throws IOException {
			return reflector(Real.class, real).createRfcommSocketToServiceRecord(uuid);
		}

		/** The pairing request goes out ordered; the bond follows if the PIN set then matches. */
		@Implementation
		protected boolean createBond() {
			T1 t1 = T1S.get(real.getAddress());
			if (t1 == null || !t1.inRange) {
				return false;
			}
			main.post(() -> {
				RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
						.putExtra(BluetoothDevice.EXTRA_DEVICE, real)
						.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN), null);
				main.postDelayed(() -> {
					byte[] pin = getPin();
					t1.bonded = pin != null && new String(pin).equals(t1.pin);
					setBondState(t1.bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
					broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
							.putExtra(BluetoothDevice.EXTRA_DEVICE, real)
							.putExtra(BluetoothDevice.EXTRA_BOND_STATE, getBondState()));
				}, 300);
			});
			return true;
		}
	}

	@ForType(BluetoothDevice.class)
	public interface Real {
		@Direct
		BluetoothSocket createRfcommSocketToServiceRecord(java.util.UUID uuid);
	}

	@Implements(BluetoothGatt.class)
	public static class Gatt extends ShadowBluetoothGatt {

		private boolean disconnecting;

		/** As on a phone, the link's state change comes later, and once. */
		@Implementation
		protected void disconnect() {
			if (!disconnecting) {
				disconnecting = true;
				main.post(super::disconnect);
			}
		}
	}

	@Implements(BluetoothSocket.class)
	public static class Socket extends ShadowBluetoothSocket {

		@RealObject
		BluetoothSocket real;
		private T1 t1;

		/** A T1 in range answers after 300 ms; anything else never does. */
		@Implementation
		protected void connect() throws IOException {
			T1 found = T1S.get(real.getRemoteDevice().getAddress());
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			if (found == null || !found.inRange) {
				throw new IOException("read failed, socket might closed or timeout");
			}
			super.connect();
			t1 = found;
			t1.attach(getOutputStreamSink(), getInputStreamFeeder());
		}

		/** The app's reads; the one that reads a frame after T1.readError is set fails instead. */
		@Implementation
		protected InputStream getInputStream() {
			return new FilterInputStream(super.getInputStream()) {
				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					int n = super.read(b, off, len);
					if (t1 != null && t1.readError) {
						t1.readError = false;
						throw new IOException("read failed");
					}
					return n;
				}
			};
		}

		@Implementation
		protected void close() throws IOException {
			super.close();
			if (t1 != null) {
				t1.detach();
			}
		}
	}
}
