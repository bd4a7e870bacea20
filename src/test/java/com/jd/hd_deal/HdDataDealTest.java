package com.jd.hd_deal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The T1 reply framing: frames may arrive split across reads or several in one. */
public class HdDataDealTest {

	private final List<String> calls = new ArrayList<>();

	private void listen(String mac) {
		HdDataDeal.addCallBack((HdDataDeal.OnDataReceiveListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HdDataDeal.OnDataReceiveListener.class }, (proxy, method, args) -> {
					Object[] shown = args.clone();
					for (int i = 0; i < shown.length; i++) {
						if (shown[i] instanceof int[]) {
							shown[i] = Arrays.toString((int[]) shown[i]);
						}
					}
					calls.add(method.getName() + Arrays.toString(shown));
					return null;
				}), mac);
	}

	private static byte[] frame(int kind, int... payload) {
		byte[] f = new byte[3 + payload.length];
		f[0] = (byte) 0xA5;
		f[1] = (byte) kind;
		f[2] = (byte) payload.length;
		for (int i = 0; i < payload.length; i++) {
			f[3 + i] = (byte) payload[i];
		}
		return f;
	}

	private static void feed(byte[] bytes, int from, int to, String mac) {
		byte[] chunk = Arrays.copyOfRange(bytes, from, to);
		HdDataDeal.sendData(chunk, chunk.length, mac);
	}

	@Test
	public void joinedFramesAreEachHandled() {
		listen("A");
		byte[] version = frame('v', '2', '0', '6', '0', '0', '1', 1);
		byte[] elc = frame('e', 87);
		byte[] both = new byte[version.length + elc.length];
		System.arraycopy(version, 0, both, 0, version.length);
		System.arraycopy(elc, 0, both, version.length, elc.length);
		feed(both, 0, both.length, "A");
		assertEquals(List.of("getVersion[323036303031, 206, A]", "getElectricity[87, A]"), calls);
	}

	@Test
	public void aSplitDataFrameAfterNoiseGivesOneSample() {
		listen("B");
		HdDataDeal.initOperation(ConstantsForDataDeal.TEMPERATURE_TYPE_515, 1, 1, "B");
		int[] p = new int[27];
		p[0] = 7;
		for (int i = 0; i < 10; i++) {
			p[2 + 2 * i] = i < 5 ? 0xDC : 0xE8;
			p[3 + 2 * i] = i < 5 ? 0x05 : 0x03;
		}
		p[22] = 0x20;
		p[23] = 0x01;
		p[24] = 0x18;
		p[25] = 0x01;
		p[26] = 80;
		byte[] data = frame('D', p);
		byte[] noisy = new byte[data.length + 2];
		noisy[0] = 0x13;
		noisy[1] = 0x37;
		System.arraycopy(data, 0, noisy, 2, data.length);
		feed(noisy, 0, 4, "B");
		feed(noisy, 4, 20, "B");
		assertEquals(List.of(), calls);
		feed(noisy, 20, noisy.length, "B");
		assertEquals(List.of(
				"getOriginalData[7, 1.5, 8, [1500, 1500, 1500, 1500, 1500, 1000, 1000, 1000, 1000, 1000], 36, 35, B]",
				"getSmo2[80, 3, 1, 60.0, 7, 60, 36, 35, B]"), calls);
	}
}
