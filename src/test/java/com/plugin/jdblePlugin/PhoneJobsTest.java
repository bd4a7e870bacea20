/*
 * Exercises the phone-only actions of the JdBlePlugin service by sending them through Bridge as
 * the page would, then reading the payloads Cordova queues under each callback id. Each test
 * builds a fresh Bridge and changes what the phone reports through page.phone: Bluetooth state,
 * location, granted permissions, or a refusal of the next screen. It then checks the status JSON
 * that comes back, where 1 means yes or done and 0 means no or refused, and 2 appears only when
 * there is no adapter. File jobs are checked on disk in a TemporaryFolder rather than through
 * replies.
 */
package com.plugin.jdblePlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Process;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import stubs.Bridge;

/** The jobs that need only the phone itself, each through Cordova's bridge. */
@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest {

	private static final String OK0 = "{\"status\":0}";
	private static final String OK1 = "{\"status\":1}";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Bridge page = new Bridge();

	/**
	 * Sends the action and waits up to 3 seconds for its first payload. It returns null if none
	 * arrives, so the assertEquals that follows fails on null instead of hanging.
	 */
	private String call(String action, String args) {
		return page.next(page.exec("JdBlePlugin", action, args), 3000);
	}

	@Test
	public void checkPermissionNeedsBothBluetoothPermissions() {
		assertEquals(OK1, call("checkPermission", "[]"));
		// Denying only BLUETOOTH_ADMIN, with BLUETOOTH still granted, is enough to turn the answer
		// to 0.
		page.phone.deny("android.permission.BLUETOOTH_ADMIN");
		assertEquals(OK0, call("checkPermission", "[]"));
	}

	@Test
	public void openBluetoothAnswersWhatThePersonChose() {
		page.phone.bluetooth("off");
		assertEquals(OK1, call("openBluetooth", "[]"));
		assertEquals(OK1, call("isBluetoothOpen", "[]"));
		// Bluetooth is already on from the accepted request above, yet the refused request is
		// expected to answer 0, so the reply follows the choice made on screen.
		page.phone.refuseNext();
		assertEquals(OK0, call("openBluetooth", "[]"));
	}

	@Test
	public void isBluetoothOpenTellsOnOffAndNone() {
		assertEquals(OK1, call("isBluetoothOpen", "[]"));
		page.phone.bluetooth("off");
		assertEquals(OK0, call("isBluetoothOpen", "[]"));
		page.phone.bluetooth("none");
		assertEquals("{\"status\":2}", call("isBluetoothOpen", "[]"));
	}

	@Test
	public void bluetoothStateCallbackFollowsTheAdapter() {
		// The id is used directly rather than through call because this callback stays open and
		// receives one payload per adapter change.
		String id = page.exec("JdBlePlugin", "bluetoothStateCallback", "[]");
		page.phone.bluetooth("off");
		page.phone.bluetooth("on");
		// Both changes happen before any read, so the two payloads are queued under the same id in
		// the order the states changed: off, then on.
		assertEquals(OK0, page.next(id, 2000));
		assertEquals(OK1, page.next(id, 2000));
	}

	@Test
	public void openGpsAnswersAtOnceOrAfterTheSettings() {
		assertEquals(OK1, call("openGPS", "[]"));
		page.phone.gps(false);
		assertEquals(OK1, call("openGPS", "[]"));
		// gps(false) is set again so the refused case also starts with location off after the
		// previous call.
		page.phone.gps(false);
		page.phone.refuseNext();
		assertEquals(OK0, call("openGPS", "[]"));
	}

	@Test
	public void locationPermissionsAreAskedAndAnswered() {
		// Coarse location is expected not to be granted at the start of a test, so requesting it
		// is what turns the answer to 1.
		assertEquals(OK0, call("isHaveCoarsePermission", "[]"));
		assertEquals(OK1, call("coarsePermission", "[]"));
		assertEquals(OK1, call("isHaveCoarsePermission", "[]"));
		page.phone.deny("android.permission.ACCESS_FINE_LOCATION");
		assertEquals(OK0, call("findPermission", "[]"));
		page.phone.grant("android.permission.ACCESS_FINE_LOCATION");
		assertEquals(OK1, call("findPermission", "[]"));
	}

	@Test
	public void realDataFileIsPaddedToOneLinePerSecond() throws Exception {
		File folder = tmp.newFolder();
		page.exec("JdBlePlugin", "startwriterealdata",
				"[\"T1\",\"HR\",\"" + folder + "\",\"real.txt\",\"2026-01-01 10:00:00\"]");
		page.exec("JdBlePlugin", "stopwriterealdata", "[\"T1\",\"HR\",\"2026-01-01 10:00:05\"]");
		// Start 10:00:00 and stop 10:00:05 are 5 seconds apart, so 5 lines are expected even
		// though no device sends data. The file is read right after exec with no pump, so every
		// line must already be written when stopwriterealdata's exec returns.
		assertEquals(5, Files.readAllLines(new File(folder, "real.txt").toPath()).size());
	}

	@Test
	public void deleteFileStaysInsideItsFolder() throws Exception {
		File folder = tmp.newFolder("data");
		File inside = new File(folder, "a.txt");
		File outside = tmp.newFile("b.txt");
		Files.writeString(inside.toPath(), "a");
		// folder is tmp/data and b.txt sits in tmp, so "../b.txt" names a real file outside the
		// folder. That file must survive, while a.txt inside the folder is deleted.
		page.exec("JdBlePlugin", "deleteFile", "[\"" + folder + "\",\"../b.txt\"]");
		page.exec("JdBlePlugin", "deleteFile", "[\"" + folder + "\",\"a.txt\"]");
		assertFalse(inside.exists());
		assertTrue(outside.exists());
	}

	@Test
	public void compressFileZipsAFolderAndRefusesAMissingOne() throws Exception {
		File folder = tmp.newFolder("logs");
		Files.writeString(new File(folder, "1.txt").toPath(), "one");
		new File(folder, "sub").mkdir();
		Files.writeString(new File(folder, "sub/2.txt").toPath(), "two");
		File zip = new File(tmp.getRoot(), "logs.zip");
		assertEquals(OK1, call("compressFile", "[\"" + folder + "\",\"" + zip + "\"]"));
		try (ZipFile z = new ZipFile(zip)) {
			List<String> names = new ArrayList<>();
			// Directory entries are skipped and the names are sorted, so the check holds whatever
			// the entry order and whether or not folders are stored. Each name starts with the
			// zipped folder's own name, logs.
			z.stream().filter(e -> !e.isDirectory()).forEach(e -> names.add(e.getName()));
			names.sort(null);
			assertEquals(List.of("logs/1.txt", "logs/sub/2.txt"), names);
			ZipEntry two = z.getEntry("logs/sub/2.txt");
			assertEquals("two", new String(z.getInputStream(two).readAllBytes()));
		}
		// A folder that does not exist gives 0.
		assertEquals(OK0, call("compressFile", "[\"" + tmp.getRoot() + "/none\",\"" + zip + "\"]"));
	}

	@Test
	public void exitAppFinishesAndEndsTheProcess() {
		page.exec("JdBlePlugin", "exitApp", "[]");
		assertTrue(page.activity.isFinishing());
		// ShadowProcess records the kill instead of ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void closingTheAppReleasesTheStateReceiver() {
		String id = page.exec("JdBlePlugin", "bluetoothStateCallback", "[]");
		// Destroying the activity must unregister the adapter-state receiver. A later change then
		// sends nothing within 500 ms, and next returns null.
		page.controller.pause().stop().destroy();
		page.phone.bluetooth("off");
		assertNull(page.next(id, 500));
	}
}
