package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a T1 muscle-oxygen sensor: answers the protocol documented at the top of
 * com.jd.hd_deal.HdDataDeal over the RFCOMM socket the app opens, streams a data frame a second
 * once started, stops on the stop command and takes a firmware image. One thread reads and
 * writes for the whole connection (the socket's pipes need the writing thread alive).
 */
public class T1 {

	public final String mac;
	public final String name;
	/** Six digits, e.g. "206001" (a new generation) or "198000", "197000"; null never answers. */
	public final String version;
	public boolean bonded;
	public String pin = "1234";
	public boolean inRange = true;
	/** The app's next read from this T1 fails, and what it read is lost; the link stays up. */
	public volatile boolean readError;
	/** The firmware image last accepted. */
	public volatile byte[] firmware;
	/** Every command received, as the code byte. */
	public final StringBuffer commands = new StringBuffer();

	private volatile Thread thread;
	private InputStream fromApp;
	private OutputStream toApp;
	private boolean streaming;
	private int frame;
	private final ByteArrayOutputStream image = new ByteArrayOutputStream();

	public T1(String mac, String name, String version, boolean bonded) {
		this.mac = mac;
		this.name = name;
		this.version = version;
		this.bonded = bonded;
	}

	boolean isNew() {
		return version != null && Integer.parseInt(version.substring(0, 3)) >= 206;
	}

	synchronized void attach(InputStream fromApp, OutputStream toApp) {
		this.fromApp = fromApp;
		this.toApp = toApp;
		streaming = false;
		Thread t = new Thread(this::run, "T1 " + mac);
		thread = t;
		t.setDaemon(true);
		t.start();
	}

	/** The connection ends: the app's reads see the end of the stream; what it sent last is still read. */
	synchronized void detach() {
		thread = null;
		try {
			if (toApp != null) {
				toApp.close();
			}
		} catch (IOException ignored) {
		}
	}

	private void run() {
		long nextFrame = 0;
		try {
			while (thread == Thread.currentThread() || fromApp.available() > 0) {
				if (fromApp.available() > 0) {
					command();
				} else if (streaming && System.currentTimeMillis() >= nextFrame) {
					nextFrame = System.currentTimeMillis() + 1000;
					dataFrame();
				} else {
					Thread.sleep(10);
				}
			}
		} catch (Exception e) {
			thread = null;
		}
	}

	private int next() throws Exception {
		long end = System.currentTimeMillis() + 1000;
		while (fromApp.available() == 0) {
			if (System.currentTimeMillis() > end) {
				throw new IOException("command cut short");
			}
			Thread.sleep(5);
		}
		return fromApp.read();
	}

	private void command() throws Exception {
		if (next() != 's') {
			return;
		}
		int code = next();
		commands.append((char) code);
		int a = next();
		int b = next();
		if (version == null) {
			return;
		}
		int elc = 87;
		switch (code) {
		case 'j':
			if (b == 2) {
				byte[] v = (version + (isNew() ? "\1" : "\0")).getBytes(StandardCharsets.US_ASCII);
				reply('v', v);
			} else {
				reply('e', elc);
			}
			break;
		case 'd':
			streaming = false;
			reply('d', isNew() ? 1 : 0);
			break;
		case 0x81:
			reply('t', 1);
			break;
		case 0x82:
			reply('t', 2);
			break;
		case '(':
		case '"':
		case '!':
			reply(code);
			break;
		case 'i':
			next();
			next();
			reply('i', elc);
			break;
		case 'g':
		case 'b':
			streaming = true;
			reply('g', elc);
			break;
		case 'U':
			int size = a | b << 8 | next() << 16 | next() << 24;
			int typeLength = next();
			for (int i = 0; i < typeLength; i++) {
				next();
			}
			image.reset();
			reply('u', 1, 0, 0, 0, 0);
			break;
		case 'W':
			int n = a | b << 8;
			for (int i = 0; i < n; i++) {
				image.write(next());
			}
			int got = image.size();
			reply('u', 1, got, got >> 8, got >> 16, got >> 24);
			break;
		case 'E':
			int sum = 0;
			for (byte x : image.toByteArray()) {
				sum += x & 0xFF;
			}
			boolean ok = ((sum ^ (a | b << 8)) & 0xFFFF) == 0;
			if (ok) {
				firmware = image.toByteArray();
			}
			reply('u', ok ? 2 : 0);
			break;
		default:
			break;
		}
	}

	/** Raw samples drift slowly, so SmO2 moves between about 40 and 70. */
	private void dataFrame() throws IOException {
		frame++;
		byte[] p = new byte[27];
		p[0] = (byte) frame;
		p[1] = (byte) (frame >> 8);
		int high = 1000 + (int) (600 * (1 + Math.sin(frame / 10.0)) / 2) + 200;
		for (int i = 0; i < 10; i++) {
			int v = i < 5 ? high : 1000;
			p[2 + 2 * i] = (byte) v;
			p[3 + 2 * i] = (byte) (v >> 8);
		}
		int t1 = 36 * 8 + frame % 4;
		int t2 = 35 * 8;
		p[22] = (byte) t1;
		p[23] = (byte) (t1 >> 8);
		p[24] = (byte) t2;
		p[25] = (byte) (t2 >> 8);
		p[26] = 87;
		reply('D', p);
	}

	private void reply(int kind, int... payload) throws IOException {
		byte[] p = new byte[payload.length];
		for (int i = 0; i < p.length; i++) {
			p[i] = (byte) payload[i];
		}
		reply(kind, p);
	}

	private void reply(int kind, byte[] payload) throws IOException {
		byte[] f = new byte[3 + payload.length];
		f[0] = (byte) 0xA5;
		f[1] = (byte) kind;
		f[2] = (byte) payload.length;
		System.arraycopy(payload, 0, f, 3, payload.length);
		toApp.write(f);
		toApp.flush();
	}
}
