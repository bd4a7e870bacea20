package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Stand-in for the phone around the app: its Bluetooth adapter (on, off, none, with the state
 * broadcasts), its GPS, the permissions and the person who answers the system screens the app
 * starts (turn Bluetooth on, permission dialogs, location settings). Install-time permissions
 * are granted; runtime ones only when the person grants them.
 */
public class Phone {

	private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

	private final Application app = RuntimeEnvironment.getApplication();
	private final Set<String> refused = new HashSet<>();
	private boolean refuseNext;
	private Consumer<String> out = s -> { };
	/** The other activities the app started (the installer). */
	public final List<Intent> started = new ArrayList<>();

	public Phone() {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
				Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		gps(true);
	}

	void print(Consumer<String> out) {
		this.out = out;
	}

	/** "on", "off" (with the state broadcast) or "none" (no adapter at all). */
	public void bluetooth(String state) {
		if (state.equals("none")) {
			ShadowBluetoothAdapter.setIsBluetoothSupported(false);
			return;
		}
		boolean on = state.equals("on");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
	}

	public void gps(boolean on) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	public void grant(String permission) {
		refused.remove(permission);
		shadowOf(app).grantPermissions(permission);
	}

	/** Taken away now, and refused when the app asks for it. */
	public void deny(String permission) {
		refused.add(permission);
		shadowOf(app).denyPermissions(permission);
	}

	/** The next screen is refused: Bluetooth stays off, or GPS is left off in the settings. */
	public void refuseNext() {
		refuseNext = true;
	}

	/** Answers every screen the app has started since the last call. */
	void answer(Activity activity) {
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult next;
		while ((next = shadow.getNextStartedActivityForResult()) != null) {
			Intent intent = next.intent;
			String action = intent.getAction();
			boolean refuse = refuseNext;
			refuseNext = false;
			if (REQUEST_PERMISSIONS.equals(action)) {
				String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
				int[] results = new int[names.length];
				for (int i = 0; i < names.length; i++) {
					boolean ok = !refuse && !refused.contains(names[i]);
					results[i] = ok ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
					if (ok) {
						grant(names[i]);
					}
					out.accept("phone: permission " + names[i] + (ok ? " granted" : " denied"));
				}
				shadow.receiveResult(intent, Activity.RESULT_OK, new Intent()
						.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
						.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
			} else if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(action)) {
				out.accept("phone: turn Bluetooth on? " + (refuse ? "no" : "yes"));
				if (!refuse) {
					bluetooth("on");
				}
				shadow.receiveResult(intent, refuse ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
			} else if (Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(action)) {
				out.accept("phone: location settings, GPS " + (refuse ? "left off" : "turned on"));
				if (!refuse) {
					gps(true);
				}
				shadow.receiveResult(intent, Activity.RESULT_CANCELED, null);
			} else {
				started.add(intent);
				out.accept("phone: started " + intent);
			}
		}
	}
}
