/*
 * Drives the heart-rate strap actions of JdBlePlugin through Bridge, against a strap looked up by
 * address in Radio.STRAPS. The tests change that strap's fields to alter what it sends. Connects
 * pass false as the second argument, where T1JobsTest passes true for a T1. Callbacks such as
 * heartRateDataCallback are registered before connecting, so the first payloads after the
 * connection are caught, and the activity is closed after every test.
 */
package com.plugin.jdblePlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import stubs.Bridge;
import stubs.Radio;
import stubs.Strap;

/** The heart-rate strap jobs, through Cordova's bridge, against the strap stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StrapJobsTest {

	private static final String STRAP = "00:11:22:33:44:10";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Bridge page = new Bridge();
	private final Strap strap = Radio.STRAPS.get(STRAP);

	@After
	public void closeApp() {
		page.controller.pause().stop().destroy();
	}

	private String call(String action, String args) {
		return page.exec("JdBlePlugin", action, args);
	}

	/**
	 * Fails with "no answer" when nothing comes within ms; otherwise it parses the payload as
	 * JSON.
	 */
	private JSONObject next(String id, long ms) throws Exception {
		String payload = page.next(id, ms);
		assertNotNull("no answer", payload);
		return new JSONObject(payload);
	}

	private void connect() throws Exception {
		// The whole reply must match, including deviceId echoing the address.
		assertEquals("{\"status\":1,\"deviceId\":\"" + STRAP + "\"}", page.next(call("connectDevice", "[\"" + STRAP + "\",false]"), 3000));
	}

	@Test
	public void scanSeesTheStrapUntilStoppedAndEndsAfterItsPeriod() throws Exception {
		String id = call("startSearch", "[false]");
		// The first payload only confirms that the scan started; devices follow it.
		assertEquals("{\"status\":1}", page.next(id, 1000));
		JSONObject seen = next(id, 1000);
		assertEquals("HRM-10", seen.getString("name"));
		assertEquals("-65", seen.getString("rssi"));
		call("stopSearch", "[false]");
		// The short drain removes results queued before the stop took effect. Then 2 seconds must
		// pass with nothing, and the scan still sends status 0 when its period ends, within 9
		// seconds.
		page.all(id, 100);
		assertEquals(List.of(), page.all(id, 2000));
		assertEquals("{\"status\":0}", page.next(id, 9000));
	}

	@Test
	public void connectedStrapSendsHeartRateAndBattery() throws Exception {
		String hr = call("heartRateDataCallback", "[]");
		connect();
		JSONObject beat = next(hr, 2000);
		assertEquals(STRAP, beat.getString("deviceId"));
		assertEquals(72, beat.getInt("hrValue"));
		assertEquals(1, beat.getInt("isContactDetected"));
		JSONObject battery = next(call("getHrDeviceElectricity", "[\"" + STRAP + "\"]"), 2000);
		assertEquals(1, battery.getInt("status"));
		assertEquals(76, battery.getInt("electricity"));
	}

	@Test
	public void strapWithoutBatteryServiceStillSendsHeartRate() throws Exception {
		// With the battery service off, the battery query answers status 0, and heart-rate
		// payloads keep coming afterward.
		strap.batteryService = false;
		String hr = call("heartRateDataCallback", "[]");
		connect();
		assertEquals(72, next(hr, 2000).getInt("hrValue"));
		JSONObject battery = next(call("getHrDeviceElectricity", "[\"" + STRAP + "\"]"), 2000);
		assertEquals(0, battery.getInt("status"));
		assertEquals(72, next(hr, 2000).getInt("hrValue"));
	}

	@Test
	public void measurementFlagsGiveValueAndContact() throws Exception {
		String hr = call("heartRateDataCallback", "[]");
		connect();
		strap.uint16 = true;
		// 300 does not fit in one byte, so only the 16-bit value format can carry it.
		strap.hr = 300;
		strap.skinTouched = false;
		// Discards beats sent before the change, so the next beat reflects the new fields.
		page.all(hr, 1100);
		JSONObject beat = next(hr, 2000);
		assertEquals(300, beat.getInt("hrValue"));
		assertEquals(0, beat.getInt("isContactDetected"));
		// With contact sensing off, contact is reported as 1 even though skinTouched is still
		// false.
		strap.contactSensed = false;
		page.all(hr, 1100);
		assertEquals(1, next(hr, 2000).getInt("isContactDetected"));
	}

	@Test
	public void noStrapAtTheAddressTimesOut() throws Exception {
		// Nothing answers at this address, so the only reply is status 0 after the connect times
		// out, within 14 seconds.
		String id = call("connectDevice", "[\"00:11:22:33:44:20\",false]");
		assertEquals(0, next(id, 14000).getInt("status"));
	}

	@Test
	public void disconnectStopsTheHeartRate() throws Exception {
		String hr = call("heartRateDataCallback", "[]");
		connect();
		next(hr, 2000);
		call("disconnectDevice", "[\"" + STRAP + "\",false]");
		// Drains the beats already queued; after that, none may arrive for 2 seconds.
		page.all(hr, 100);
		assertEquals(List.of(), page.all(hr, 2000));
	}

	@Test
	public void strapOutOfRangeIsReported() throws Exception {
		String dropped = call("deviceDisconnectCallback", "[]");
		connect();
		Radio.away(STRAP);
		assertEquals(STRAP, next(dropped, 2000).getString("deviceId"));
	}

	@Test
	public void realDataPairsTheStrapsHeartRateWithSmo2() throws Exception {
		String t1 = "00:11:22:33:44:01";
		call("heartRateDataCallback", "[]");
		connect();
		// A T1 is connected with true alongside the strap, so the real data has an SmO2 side.
		assertEquals(1, next(call("connectDevice", "[\"" + t1 + "\",true]"), 10000).getInt("status"));
		File folder = tmp.newFolder();
		// Here the second argument is the connected strap's address, so its heart rate goes into
		// real.txt.
		call("startwriterealdata", "[\"" + t1 + "\",\"" + STRAP + "\",\"" + folder + "\",\"real.txt\",\"2026-01-01 10:00:00\"]");
		String data = call("startData", "[\"" + t1 + "\",8,1,1,\"" + folder + "\",\"raw.txt\"]");
		// The first payload is the start status and the next two are samples, which gives time for
		// lines to be written.
		next(data, 5000);
		next(data, 3000);
		next(data, 3000);
		List<String> lines = Files.readAllLines(new File(folder, "real.txt").toPath());
		// The last line pairs the strap's heart rate 72 with an integer SmO2. Without a connected
		// strap, T1JobsTest expects 0 in that place.
		assertTrue(lines.get(lines.size() - 1).matches("72,\\d+"));
	}
}
