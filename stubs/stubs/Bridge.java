package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.quatabex.getwelltpro.MainActivity;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for the app's JavaScript page: boots MainActivity under Robolectric and drives Cordova's
 * own bridge as cordova.js does (gap_init, exec, polling the native-to-JS queue), with the phone
 * (Phone) answering what the app starts and the devices near it (Radio). Android's clock follows real time while it pumps.
 */
public class Bridge {

	private static final String URL = "file:///android_asset/www/index.html";

	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public final Phone phone;
	private final ExposedJsApi api;
	private final int secret;
	private int nextId;
	private final Map<String, String> names = new HashMap<>();
	private final Map<String, ArrayDeque<String>> inbox = new HashMap<>();
	private Consumer<String> printer;
	private long last = System.nanoTime();

	public Bridge() {
		phone = new Phone();
		Radio.reset();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ShadowWebView shadow = shadowOf(webView);
		api = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
		shadow.getWebViewClient().onPageStarted(webView, URL, null);
		JsPromptResult prompt = new JsPromptResult(r -> { });
		shadow.getWebChromeClient().onJsPrompt(webView, URL, "", "gap_init:0", prompt);
		secret = Integer.parseInt(prompt.getStringResult());
		shadow.getWebViewClient().onPageFinished(webView, URL);
	}

	/** Every message from now on is printed as "Service.action payload" instead of kept. */
	public void print(Consumer<String> out) {
		printer = out;
		phone.print(out);
	}

	/** cordova.exec(ok, err, service, action, args); returns the callback id. */
	public String exec(String service, String action, String args) {
		String id = service + (++nextId);
		names.put(id, service + "." + action);
		try {
			decode(api.exec(secret, service, action, id, args));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return id;
	}

	/** Lets real time pass for Android's main thread, answers the phone's screens, reads messages. */
	public void pump() {
		try {
			Thread.sleep(20);
			long ms = (System.nanoTime() - last) / 1_000_000;
			last += ms * 1_000_000;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
			phone.answer(activity);
			String messages;
			while ((messages = api.retrieveJsMessages(secret, false)) != null && !messages.isEmpty()) {
				decode(messages);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void waitMs(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			pump();
		}
	}

	/** The next payload sent to the call, or null when none comes within timeoutMs. */
	public String next(String id, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			ArrayDeque<String> queue = inbox.get(id);
			if (queue != null && !queue.isEmpty()) {
				return queue.poll();
			}
			pump();
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** Every payload sent to the call within ms. */
	public List<String> all(String id, long ms) {
		waitMs(ms);
		ArrayDeque<String> queue = inbox.remove(id);
		return queue == null ? new ArrayList<>() : new ArrayList<>(queue);
	}

	/** Messages as cordova.js reads them: "LEN message" each, '*' when more wait. */
	private void decode(String packed) {
		int i = 0;
		while (packed != null && i < packed.length() && packed.charAt(i) != '*') {
			int space = packed.indexOf(' ', i);
			int len = Integer.parseInt(packed.substring(i, space));
			String message = packed.substring(space + 1, space + 1 + len);
			i = space + 1 + len;
			if (message.charAt(0) != 'S' && message.charAt(0) != 'F') {
				continue;
			}
			String[] parts = message.split(" ", 3);
			String payload = parts.length < 3 ? "" : parts[2];
			if (payload.startsWith("s") || payload.startsWith("n")) {
				payload = payload.substring(1);
			}
			if (message.charAt(0) == 'F') {
				payload = "error " + payload;
			}
			if (printer != null) {
				printer.accept(names.get(parts[1]) + " " + payload);
			} else {
				inbox.computeIfAbsent(parts[1], k -> new ArrayDeque<>()).add(payload);
			}
		}
	}
}
