package com.jd.hd_deal;

import com.plugin.jdblePlugin.LogUtils;
import com.plugin.jdblePlugin.bluetooth.BTDeviceManager;
import com.plugin.jdblePlugin.bluetooth.BlueToothUtil;
import com.plugin.jdblePlugin.bluetooth.CommandHelp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The T1 protocol and the SmO2 computation, per device address.
 *
 * Phone to T1, each frame 's' and a command byte (the 4-byte ones are CommandHelp's):
 * <pre>
 *   s j 0 2            version query            s j 0 1         electricity query
 *   s d 1 0            stop                     s ( 1 60        electricity report period
 *   s 0x81 t0 t1       time, low two bytes      s 0x82 t2 t3    time, high two bytes
 *   s " 0 0            match current            s ! 0 0         data channel
 *   s b 15 0           start data (versions below 206)
 *   s i t0 t1 t2 t3    init with the time (seconds since 2017-01-01, low byte first)  736215206
 *   s g 0 0            start data (version 206 on)                                    736215207
 *   s U n0 n1 n2 n3 l type   a firmware image of n bytes (low byte first); type: l ASCII bytes
 *   s W l0 l1 data     one block of l bytes of the image (l at most 128)
 *   s E c0 c1          end of the image; c = 16-bit sum of its bytes
 * </pre>
 * T1 to phone, each frame 0xA5, a kind byte, a length byte, then that many payload bytes (numbers
 * low byte first); bytes outside a frame are skipped up to the next 0xA5:
 * <pre>
 *   v  6 ASCII version digits ("206001"), reset flag     e  electricity %
 *   d  0 old generation stopped, 1 new generation         t  time level 1 (low) or 2 (high)
 *   (  period set     "  current matched     !  channel set
 *   i  electricity: init done                g  electricity: data started
 *   D  frame(2), 10 raw samples(2 each), temp1(2, signed), temp2(2, signed), electricity(1)
 *   u  1 and bytes received(4): block taken; 2: image accepted; 0: refused
 * </pre>
 * SmO2, plain formulas with no calibration: ratio = sum of the first five samples / sum of the
 * last five; smo2 = 100 * ratio / (1 + ratio); filter_smo2 = the mean of the last five smo2;
 * rank 1 to 4 = the zone of filter_smo2 below the bounds of its region type. A 515 sensor gives
 * its temperatures in eighths of a degree (TEMPERATURE_TYPE_515).
 */
public class HdDataDeal {

	public interface OnDataReceiveListener {
		void initOperationDone(String mac, int elc, int type);

		void getSmo2(int elc, int regionType, int setType, double smo2, int currentFrame, int filter_smo2,
				int temp1, int temp2, String mac);

		void getElectricity(int elc, String mac);

		void getVersion(String versionStr, int version, String mac);

		void getElectricityPeriodSettringResponse(String mac);

		void getDataExceptionStatus(int[] status, String mac);

		void getTempertureCompensationSettingStatus(int status, String mac);

		void getTemperatureByteSettingsResponse(int level, String mac);

		void getMatchElectricityResponse(String mac);

		void getOldVersionStopResponse(String mac);

		void getNewVersionStopResponse(String mac);

		void getNewDataChannelSettingResponse(String mac);

		void getOldDataChannelSettingResponse(String mac);

		void getOriginalData(int frame, double ratio, int temperatureType, int[] datas, int temp1, int temp2,
				String mac);

		void getBootCanRestartWhenReBootFlag(int softVersion, int reBootFlag, String macAddress);

		void getDevUpResult(int type, double percent, String mac);
	}

	private static final int START = 0xA5;
	private static final int BLOCK = 128;
	private static final int WINDOW = 5;
	private static final int[] REGION_BOUNDS = { 50, 60, 70 };
	private static final int[] REGION_BOUNDS_RESISTANCE = { 40, 55, 70 };

	private static final Map<String, Dev> devs = new ConcurrentHashMap<String, Dev>();

	private static class Dev {
		volatile OnDataReceiveListener listener;
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int is515 = ConstantsForDataDeal.TEMPERATURE_TYPE_NOT_515;
		int isRun = ConstantsForDataDeal.SMO2_DEAL_TYPE_NOT_RUN;
		int isRe = ConstantsForDataDeal.REGION_DEAL_TYPE_NOT_RESISTANCE;
		boolean stopSmo2;
		final LinkedList<Double> window = new LinkedList<Double>();
		volatile boolean bootQuery;
		final BlockingQueue<byte[]> upReplies = new LinkedBlockingQueue<byte[]>();
	}

	private static Dev dev(String mac) {
		return devs.computeIfAbsent(mac, k -> new Dev());
	}

	public static void addCallBack(OnDataReceiveListener listener, String mac) {
		dev(mac).listener = listener;
	}

	/** Settings of the next data start: temperature type, SmO2 type, region type. */
	public static void initOperation(int is515, int isRun, int isRe, String mac) {
		Dev d = dev(mac);
		synchronized (d) {
			d.is515 = is515;
			d.isRun = isRun;
			d.isRe = isRe;
			d.window.clear();
		}
	}

	public static void initIntegerCmd(byte[] time, String mac) {
		send(mac, new byte[] { 's', 'i', time[0], time[1], time[2], time[3] });
	}

	public static void startReceiveDataIntegerCmd(String mac) {
		send(mac, new byte[] { 's', 'g', 0, 0 });
	}

	/** true stops getSmo2 for the device; false resumes it from an empty filter. */
	public static void setStopGenerateSmo2Flag(boolean stop, String mac) {
		Dev d = dev(mac);
		synchronized (d) {
			d.stopSmo2 = stop;
			if (!stop) {
				d.window.clear();
			}
		}
	}

	/** Asks the version again; the reply also goes to getBootCanRestartWhenReBootFlag. */
	public static void judgeBootVersion(String mac) {
		dev(mac).bootQuery = true;
		send(mac, CommandHelp.COMMAND_WITHDRAW_VERSION);
	}

	/** Bytes as read from the device, in any chunks. */
	public static void sendData(byte[] buf, int num, String mac) {
		if (num <= 0) {
			return;
		}
		Dev d = dev(mac);
		List<byte[]> frames = new ArrayList<byte[]>();
		synchronized (d) {
			d.buffer.write(buf, 0, num);
			byte[] b = d.buffer.toByteArray();
			int i = 0;
			while (i < b.length) {
				if ((b[i] & 0xFF) != START) {
					i++;
					continue;
				}
				if (i + 3 > b.length || i + 3 + (b[i + 2] & 0xFF) > b.length) {
					break;
				}
				int end = i + 3 + (b[i + 2] & 0xFF);
				frames.add(Arrays.copyOfRange(b, i + 1, end));
				i = end;
			}
			d.buffer.reset();
			d.buffer.write(b, i, b.length - i);
		}
		for (byte[] frame : frames) {
			try {
				handle(d, frame, mac);
			} catch (RuntimeException e) {
				LogUtils.e("HdDataDeal bad frame " + (char) frame[0] + " " + e);
			}
		}
	}

	/** frame: kind, length, payload. */
	private static void handle(Dev d, byte[] f, String mac) {
		if (f[0] == 'u') {
			d.upReplies.offer(f);
			return;
		}
		OnDataReceiveListener l = d.listener;
		if (l == null) {
			return;
		}
		switch (f[0]) {
		case 'v':
			StringBuilder hex = new StringBuilder();
			for (int i = 2; i < 8; i++) {
				hex.append(String.format("%02x", f[i]));
			}
			int version = Integer.parseInt(new String(f, 2, 3, StandardCharsets.US_ASCII));
			l.getVersion(hex.toString(), version, mac);
			if (d.bootQuery) {
				d.bootQuery = false;
				l.getBootCanRestartWhenReBootFlag(version, f[8], mac);
			}
			break;
		case 'e':
			l.getElectricity(f[2] & 0xFF, mac);
			break;
		case 'd':
			if (f[2] == 0) {
				l.getOldVersionStopResponse(mac);
			} else {
				l.getNewVersionStopResponse(mac);
			}
			break;
		case 't':
			l.getTemperatureByteSettingsResponse(f[2], mac);
			break;
		case '(':
			l.getElectricityPeriodSettringResponse(mac);
			break;
		case '"':
			l.getMatchElectricityResponse(mac);
			break;
		case '!':
			l.getOldDataChannelSettingResponse(mac);
			break;
		case 'i':
			l.initOperationDone(mac, f[2] & 0xFF, 1);
			break;
		case 'g':
			l.initOperationDone(mac, f[2] & 0xFF, 2);
			break;
		case 'D':
			dataFrame(d, l, f, mac);
			break;
		default:
			break;
		}
	}

	private static void dataFrame(Dev d, OnDataReceiveListener l, byte[] f, String mac) {
		int frame = u16(f, 2);
		int[] samples = new int[10];
		int first = 0;
		int second = 0;
		for (int i = 0; i < 10; i++) {
			samples[i] = u16(f, 4 + 2 * i);
			if (i < 5) {
				first += samples[i];
			} else {
				second += samples[i];
			}
		}
		int unit = d.is515 == ConstantsForDataDeal.TEMPERATURE_TYPE_515 ? ConstantsForDataDeal.TEMPERATURE_TYPE_515 : 1;
		int temp1 = (short) u16(f, 24) / unit;
		int temp2 = (short) u16(f, 26) / unit;
		int elc = f[28] & 0xFF;
		double ratio = second == 0 ? 0 : (double) first / second;
		l.getOriginalData(frame, ratio, d.is515, samples, temp1, temp2, mac);
		double smo2 = 100 * ratio / (1 + ratio);
		int filter;
		synchronized (d) {
			if (d.stopSmo2) {
				return;
			}
			d.window.addLast(smo2);
			if (d.window.size() > WINDOW) {
				d.window.removeFirst();
			}
			double sum = 0;
			for (double v : d.window) {
				sum += v;
			}
			filter = (int) Math.round(sum / d.window.size());
		}
		int[] bounds = d.isRe == ConstantsForDataDeal.REGION_DEAL_TYPE_RESISTANCE ? REGION_BOUNDS_RESISTANCE : REGION_BOUNDS;
		int region = 1;
		while (region <= bounds.length && filter >= bounds[region - 1]) {
			region++;
		}
		l.getSmo2(elc, region, d.isRun, smo2, frame, filter, temp1, temp2, mac);
	}

	/**
	 * Sends the image in blocks, each acknowledged within 3 s: getDevUpResult 1 with the percent
	 * per block, 2 with 100 when the device accepts it, 0 on a missing file or no answer.
	 */
	public static void startUpdateHardWare(String type, String file, String mac) {
		Dev d = dev(mac);
		OnDataReceiveListener l = d.listener;
		if (l == null) {
			return;
		}
		byte[] image;
		try {
			image = Files.readAllBytes(new File(file).toPath());
		} catch (IOException e) {
			l.getDevUpResult(0, 0, mac);
			return;
		}
		d.upReplies.clear();
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		byte[] start = new byte[7 + typeBytes.length];
		start[0] = 's';
		start[1] = 'U';
		for (int i = 0; i < 4; i++) {
			start[2 + i] = (byte) (image.length >> (8 * i));
		}
		start[6] = (byte) typeBytes.length;
		System.arraycopy(typeBytes, 0, start, 7, typeBytes.length);
		send(mac, start);
		double percent = 0;
		if (reply(d) != 1) {
			l.getDevUpResult(0, percent, mac);
			return;
		}
		int sum = 0;
		for (int sent = 0; sent < image.length;) {
			int n = Math.min(BLOCK, image.length - sent);
			byte[] block = new byte[4 + n];
			block[0] = 's';
			block[1] = 'W';
			block[2] = (byte) n;
			block[3] = (byte) (n >> 8);
			System.arraycopy(image, sent, block, 4, n);
			send(mac, block);
			if (reply(d) != 1) {
				l.getDevUpResult(0, percent, mac);
				return;
			}
			sent += n;
			percent = sent * 100.0 / image.length;
			l.getDevUpResult(1, percent, mac);
		}
		for (byte b : image) {
			sum += b & 0xFF;
		}
		send(mac, new byte[] { 's', 'E', (byte) sum, (byte) (sum >> 8) });
		if (reply(d) == 2) {
			l.getDevUpResult(2, 100, mac);
		} else {
			l.getDevUpResult(0, percent, mac);
		}
	}

	/** The status of the next upgrade reply, -1 when none comes within 3 s. */
	private static int reply(Dev d) {
		try {
			byte[] r = d.upReplies.poll(3, TimeUnit.SECONDS);
			return r == null ? -1 : r[2];
		} catch (InterruptedException e) {
			return -1;
		}
	}

	private static int u16(byte[] b, int i) {
		return (b[i] & 0xFF) | ((b[i + 1] & 0xFF) << 8);
	}

	private static void send(String mac, byte[] data) {
		BlueToothUtil.getInstance().sendCommand(BTDeviceManager.getInstances().getDevice(mac), data);
	}
}
