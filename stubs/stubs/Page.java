package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Process;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: a console standing in for the app's page. Each line is either a call
 * "Service action [json args]" (sent through Cordova's bridge) or a line for the phone:
 * "wait MS", "bluetooth on|off|none", "grant|deny PERMISSION", "refuse" (the next screen),
 * "gps on|off", "away MAC" (a device goes out of range), "near MAC" (back in range). Everything sent back to the page is printed as "Service.action payload".
 * At the end of the input the app is closed (onDestroy).
 */
@RunWith(RobolectricTestRunner.class)
public class Page {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Page.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void console() throws Exception {
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null;) {
					lines.add(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			lines.add("\u0004");
		});
		reader.setDaemon(true);
		reader.start();
		OssServer oss = OssServer.start();
		Bridge bridge = new Bridge();
		bridge.print(System.out::println);
		System.out.println("oss: " + System.getProperty("oss.endpoint") + " keys " + OssServer.AK + " " + OssServer.SK
				+ ", objects in " + oss.folder);
		System.out.println("ready");
		while (true) {
			String line = lines.poll(20, TimeUnit.MILLISECONDS);
			bridge.pump();
			if (ShadowProcess.wasKilled(Process.myPid())) {
				System.out.println("phone: the app closed");
				return;
			}
			if (line == null || line.isBlank()) {
				continue;
			}
			if (line.equals("\u0004")) {
				bridge.controller.pause().stop().destroy();
				bridge.waitMs(200);
				System.out.println("phone: the app closed");
				return;
			}
			String[] w = line.trim().split("\\s+", 3);
			switch (w[0]) {
			case "wait":
				bridge.waitMs(Long.parseLong(w[1]));
				break;
			case "bluetooth":
				bridge.phone.bluetooth(w[1]);
				break;
			case "grant":
				bridge.phone.grant("android.permission." + w[1]);
				break;
			case "deny":
				bridge.phone.deny("android.permission." + w[1]);
				break;
			case "refuse":
				bridge.phone.refuseNext();
				break;
			case "away":
				Radio.away(w[1]);
				break;
			case "near":
				Radio.near(w[1]);
				break;
			case "gps":
				bridge.phone.gps(w[1].equals("on"));
				break;
			default:
				bridge.exec(w[0], w[1], w.length > 2 ? w[2] : "[]");
			}
		}
	}
}
