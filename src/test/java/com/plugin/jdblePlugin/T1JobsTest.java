/*
 * Drives the T1 actions of JdBlePlugin through Bridge, against T1 devices registered by address in
 * Radio.T1S, to which some tests add more with Radio.add. Connects pass true as the second
 * argument, and a connect reply carries status, version and electricity. Data flows through one
 * long-lived startData callback: its first payload is status 1, later ones are samples with smo2,
 * and rows go to files in a TemporaryFolder. Several checks compare a device's commands log as one
 * string to prove which commands it received and in what order.
 */
package com.plugin.jdblePlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import stubs.Bridge;
import stubs.Radio;
import stubs.T1;

/** The T1 jobs, through Cordova's bridge, against the T1 and radio stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class T1JobsTest {

	private static final String NEW = "00:11:22:33:44:01";
	private static final String NEW_UNBONDED = "00:11:22:33:44:02";
	private static final String LOW = "00:11:22:33:44:03";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Bridge page = new Bridge();

	@After
	public void closeApp() {
		page.controller.pause().stop().destroy();
	}

	private JSONObject next(String id, long ms) throws Exception {
		String payload = page.next(id, ms);
		assertNotNull("no answer", payload);
		return new JSONObject(payload);
	}

	private String call(String action, String args) {
		return page.exec("JdBlePlugin", action, args);
	}

	private JSONObject connect(String mac) throws Exception {
		// Waits up to 10 seconds because a T1 connect sends several commands before it answers.
		return next(call("connectDevice", "[\"" + mac + "\",true]"), 10000);
	}

	private String startData(String mac, File folder) throws Exception {
		String id = call("startData", "[\"" + mac + "\",8,1,1,\"" + folder + "\",\"raw.txt\"]");
		// Fails unless the first payload is status 1, and hands back the id so callers can read
		// the samples that follow.
		assertEquals(1, next(id, 10000).getInt("status"));
		return id;
	}

	@Test
	public void searchAsksForLocationThenListsEachT1() {
		// Location is not granted first, unlike in the next test. Within 2.5 s the list must hold
		// the start status, four devices and the end status 0: six payloads in all.
		List<String> found = page.all(call("startSearch", "[true]"), 2500);
		assertEquals("{\"status\":1}", found.get(0));
		assertEquals(6, found.size());
		assertTrue(found.get(1).contains("\"name\":\"T1-206B\""));
		// rssi is quoted, so it arrives as a JSON string.
		assertTrue(found.get(1).contains("\"rssi\":\"-60\""));
		assertEquals("{\"status\":0}", found.get(5));
	}

	@Test
	public void stopSearchEndsTheSearch() {
		page.phone.grant("android.permission.ACCESS_COARSE_LOCATION");
		String id = call("startSearch", "[true]");
		assertEquals("{\"status\":1}", page.next(id, 1000));
		assertTrue(page.next(id, 1000).contains("deviceId"));
		call("stopSearch", "[true]");
		// After stopSearch the one remaining payload is status 0, with no further devices.
		assertEquals(List.of("{\"status\":0}"), page.all(id, 1000));
	}

	@Test
	public void bindDeviceBondsOnlyWithTheRightPin() throws Exception {
		// An unbonded device is expected to bond, and an already bonded one also answers 1.
		assertEquals(1, next(call("bindDevice", "[\"" + NEW_UNBONDED + "\"]"), 2000).getInt("status"));
		assertEquals(1, next(call("bindDevice", "[\"" + NEW + "\"]"), 2000).getInt("status"));
		T1 other = new T1("00:11:22:33:44:05", "T1-X", "206001", false);
		other.pin = "0000";
		Radio.add(other);
		assertEquals(0, next(call("bindDevice", "[\"00:11:22:33:44:05\"]"), 2000).getInt("status"));
	}

	@Test
	public void newGenerationConnectsThroughStopVersionElectricityInit() throws Exception {
		// isDeviceConnected answers 0 before connecting and 3 once connected.
		assertEquals("{\"status\":0}", page.next(call("isDeviceConnected", "[\"" + NEW + "\"]"), 1000));
		JSONObject reply = connect(NEW);
		assertEquals(1, reply.getInt("status"));
		assertEquals(206, reply.getInt("version"));
		assertEquals(87, reply.getInt("electricity"));
		// The exact sequence of commands the device received during connect, compared as one
		// string.
		assertEquals("djji", Radio.T1S.get(NEW).commands.toString());
		assertEquals("{\"status\":3}", page.next(call("isDeviceConnected", "[\"" + NEW + "\"]"), 1000));
	}

	@Test
	public void lowGenerationConnectsAndStartsThroughItsOwnChain() throws Exception {
		assertEquals(1, connect(LOW).getInt("status"));
		// The low generation receives a different, longer command sequence during connect, and
		// startData adds its own commands at the end.
		assertEquals("djd\u0081\u0082(j", Radio.T1S.get(LOW).commands.toString());
		String data = startData(LOW, tmp.getRoot());
		// After the start status checked in startData, the next payload also carries status 1.
		assertEquals(1, next(data, 3000).getInt("status"));
		assertTrue(Radio.T1S.get(LOW).commands.toString().endsWith("\"!b"));
	}

	@Test
	public void unbondedOrSilentDevicesDoNotConnect() throws Exception {
		// An unbonded T1 is refused with status 3, not 0, while a device that never answers gives
		// 0.
		assertEquals(3, connect(NEW_UNBONDED).getInt("status"));
		Radio.add(new T1("00:11:22:33:44:06", "T1-mute", null, true));
		assertEquals(0, connect("00:11:22:33:44:06").getInt("status"));
	}

	@Test
	public void aNewCommandStopsTheOneStillBeingResent() throws Exception {
		Radio.add(new T1("00:11:22:33:44:06", "T1-mute", null, true));
		String connect = call("connectDevice", "[\"00:11:22:33:44:06\",true]");
		// The connect to a silent device is still resending when startData is sent a second later.
		page.waitMs(1000);
		call("startData", "[\"00:11:22:33:44:06\",8,1,1,\"" + tmp.getRoot() + "\",\"raw.txt\"]");
		// Measured from the connect, nothing arrives in the first 3.3 s (1000 + 2300 ms), and the
		// failed status 0 comes by 5.3 s.
		assertNull(page.next(connect, 2300));
		assertEquals(0, next(connect, 2000).getInt("status"));
	}

	@Test
	public void startDataStreamsSmo2AndWritesRawRows() throws Exception {
		connect(NEW);
		File folder = tmp.newFolder();
		page.exec("JdBlePlugin", "startwriterealdata",
				"[\"" + NEW + "\",\"HR\",\"" + folder + "\",\"real.txt\",\"2026-01-01 10:00:00\"]");
		String data = startData(NEW, folder);
		// algorithmInit follows startData, and the next sample is expected to have smo2 strictly
		// between 40 and 70.
		call("algorithmInit", "[\"" + NEW + "\"]");
		JSONObject sample = next(data, 3000);
		assertEquals(NEW, sample.getString("deviceId"));
		assertTrue(sample.getInt("smo2") > 40 && sample.getInt("smo2") < 70);
		assertEquals(36, sample.getInt("temperature1"));
		assertEquals(87, sample.getInt("electricity"));
		next(data, 3000);
		List<String> rows = Files.readAllLines(new File(folder, "raw.txt").toPath());
		assertTrue(rows.size() >= 2);
		// Each raw row holds 16 tab-separated fields.
		assertEquals(16, rows.get(0).split("\t").length);
		List<String> real = Files.readAllLines(new File(folder, "real.txt").toPath());
		assertTrue(real.size() >= 2);
		assertTrue(real.get(0).matches("0,\\d+"));
	}

	@Test
	public void startDataAfterAReadFailureReceivesAgain() throws Exception {
		connect(NEW);
		String data = startData(NEW, tmp.getRoot());
		next(data, 3000);
		// From here the device's reads fail. Waiting 1.5 s lets the failure reach the plugin
		// before startData is sent again under a new callback id.
		Radio.T1S.get(NEW).readError = true;
		page.waitMs(1500);
		assertTrue(next(startData(NEW, tmp.getRoot()), 3000).has("smo2"));
	}

	@Test
	public void versionOfKnownAndUnknownDevices() throws Exception {
		connect(NEW);
		JSONObject version = next(call("getT1DeviceVersion", "[\"" + NEW + "\"]"), 2000);
		assertEquals(1, version.getInt("status"));
		assertEquals(206, version.getInt("version"));
		// Version 206 reports supportReset 1, while an address that was never connected answers
		// status 0.
		assertEquals(1, version.getInt("supportReset"));
		assertEquals(0, next(call("getT1DeviceVersion", "[\"00:11:22:33:44:09\"]"), 2000).getInt("status"));
	}

	@Test
	public void upgradeFirmwareSendsTheImageToTheEnd() throws Exception {
		connect(NEW);
		byte[] image = new byte[1000];
		// Seeded, so the 1000-byte image is the same on every run.
		new Random(1).nextBytes(image);
		File file = tmp.newFile("fw.bin");
		Files.write(file.toPath(), image);
		String id = call("upgradeFirmware", "[\"" + NEW + "\",\"" + file + "\"]");
		JSONObject progress;
		do {
			progress = next(id, 5000);
		} while (progress.getInt("status") == 1);
		assertEquals(2, progress.getInt("status"));
		assertArrayEquals(image, Radio.T1S.get(NEW).firmware);
		// A missing file and an unknown device both answer 0.
		assertEquals(0, next(call("upgradeFirmware", "[\"" + NEW + "\",\"" + tmp.getRoot() + "/none\"]"), 2000).getInt("status"));
		assertEquals(0, next(call("upgradeFirmware", "[\"00:11:22:33:44:09\",\"" + file + "\"]"), 2000).getInt("status"));
	}

	@Test
	public void disconnectSendsStopTwiceAndForgetsTheDevice() throws Exception {
		connect(NEW);
		call("disconnectDevice", "[\"" + NEW + "\",true]");
		// 600 ms lets both sends reach the device, whose log then ends with the same command
		// twice.
		page.waitMs(600);
		assertTrue(Radio.T1S.get(NEW).commands.toString().endsWith("dd"));
		assertEquals("{\"status\":0}", page.next(call("isDeviceConnected", "[\"" + NEW + "\"]"), 1000));
	}

	@Test
	public void aDeviceOutOfRangeIsReportedAndResumesWhenBack() throws Exception {
		String dropped = call("deviceDisconnectCallback", "[]");
		connect(NEW);
		String data = startData(NEW, tmp.getRoot());
		next(data, 3000);
		Radio.away(NEW);
		assertEquals(NEW, next(dropped, 2000).getString("deviceId"));
		Radio.near(NEW);
		// With ms 0, waitMs does not pump, so this only drops what was already queued on the data
		// id.
		page.all(data, 0);
		connect(NEW);
		JSONObject resumed;
		do {
			// The same data id keeps receiving after the reconnect. Payloads without smo2, such as
			// status messages, are skipped until a sample arrives.
			resumed = next(data, 10000);
		} while (!resumed.has("smo2"));
		assertEquals(NEW, resumed.getString("deviceId"));
	}

	@Test
	public void resetClosesAConnectedDevice() throws Exception {
		connect(NEW);
		call("reset", "[]");
		page.waitMs(500);
		// reset takes no device, yet the connected T1 is reported as not connected after 500 ms.
		assertEquals("{\"status\":0}", page.next(call("isDeviceConnected", "[\"" + NEW + "\"]"), 1000));
	}
}
