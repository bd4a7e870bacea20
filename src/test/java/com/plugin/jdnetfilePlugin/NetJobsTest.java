/*
 * Drives the JdNetFilePlugin actions through Bridge: upload to and download from the local
 * OssServer, MD5 checks on files, and handing an APK to the installer. Uploads and downloads send
 * progress strings before a final code, which end() skips over, and the key pair must be set first
 * with setosssecret. The APK used is the resource package built at target/resources.ap_, which the
 * tests expect to read as version code 1 and name 1.0.0.
 */
package com.plugin.jdnetfilePlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import stubs.Bridge;
import stubs.OssServer;

/** The net file jobs, through Cordova's bridge, against the OSS server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetJobsTest {

	private static final String APK = new File("target/resources.ap_").getAbsolutePath();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Field initializers run in order, so the server is started and its endpoint property set
	 * before Bridge builds the activity.
	 */
	private final OssServer oss = OssServer.start();
	private final Bridge page = new Bridge();

	private String call(String action, String args) {
		return page.exec("JdNetFilePlugin", action, args);
	}

	private String secret(String sk) {
		// Sends access key, secret, token and expiry, and answers "1" when accepted. Uploads only
		// pass the server's signature check when sk equals OssServer.SK.
		return page.next(call("setosssecret", "[\"" + OssServer.AK + "\",\"" + sk + "\",\"token\",\"2099-01-01T00:00:00Z\"]"), 1000);
	}

	/** The last message of the call, after its progress strings ("0.1234" or "1.0000"). */
	private String end(String id) {
		String message;
		do {
			message = page.next(id, 8000);
		} while (message != null && message.matches("[01]\\.\\d{4}.*"));
		return message;
	}

	private static String md5(File file) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
		// BigInteger with sign 1 reads the digest as positive, and %032x keeps leading zeros,
		// giving 32 lowercase hex digits.
		return String.format("%032x", new BigInteger(1, digest));
	}

	@Test
	public void uploadThenDownloadGivesTheSameFile() throws Exception {
		byte[] content = new byte[300_000];
		new Random(5).nextBytes(content);
		File up = tmp.newFile("report.bin");
		Files.write(up.toPath(), content);
		assertEquals("1", secret(OssServer.SK));
		// The arguments are local file, folder prefix and object name. The object lands in bucket
		// igetwell-media at key pkg/report.bin.
		String id = call("aliyunupdatacallback", "[\"" + up + "\",\"pkg\",\"report.bin\"]");
		String first = page.next(id, 8000);
		assertTrue(first, first.matches("0\\.\\d{4},report\\.bin"));
		assertEquals("2,report.bin", end(id));
		assertArrayEquals(content, Files.readAllBytes(oss.folder.resolve("igetwell-media/pkg/report.bin")));

		File down = new File(tmp.getRoot(), "down.bin");
		// The URL names the bucket in its host, but the server serves only /bucket/key paths, so
		// the download must reach it in path style to return the file.
		id = call("apkdowncallback", "[\"https://igetwell-media.oss-cn-shenzhen.aliyuncs.com/pkg/report.bin\",\"" + down + "\"]");
		assertEquals("2", end(id));
		assertArrayEquals(content, Files.readAllBytes(down.toPath()));
		// A missing object ends with 3.
		assertEquals("3", end(call("apkdowncallback", "[\"https://x.aliyuncs.com/pkg/none.bin\",\"" + down + "\"]")));
	}

	@Test
	public void uploadFailsWithAWrongSecretOrNoFile() throws Exception {
		File up = tmp.newFile("a.txt");
		Files.writeString(up.toPath(), "abc");
		// The reply is not checked. Uploads are then signed with the wrong secret, the server
		// answers 403, and each upload ends with 3 and its name.
		secret("wrong");
		assertEquals("3,a.txt", end(call("aliyunupdatacallback", "[\"" + up + "\",\"pkg\",\"a.txt\"]")));
		assertEquals("3,b.txt", end(call("aliyunupdatacallback", "[\"" + tmp.getRoot() + "/b.txt\",\"pkg\",\"b.txt\"]")));
	}

	@Test
	public void checkFileComparesTheMd5() throws Exception {
		File file = tmp.newFile("f.txt");
		Files.writeString(file.toPath(), "hello");
		// The expected MD5 is sent in uppercase, so the comparison is expected to ignore case.
		assertEquals("1", page.next(call("checkFile", "[\"" + file + "\",\"" + md5(file).toUpperCase() + "\"]"), 1000));
		assertEquals("0", page.next(call("checkFile", "[\"" + file + "\",\"0123\"]"), 1000));
	}

	@Test
	public void checkApkFileNeedsVersionNameAndMd5() throws Exception {
		String md5 = md5(new File(APK));
		// The arguments are version code, version name, MD5 and path. Each of the three checks
		// below changes one of them and gets 0.
		String args = "[\"%s\",\"%s\",\"%s\",\"" + APK + "\"]";
		assertEquals("1", page.next(call("checkapkfile", String.format(args, "1", "1.0.0", md5)), 2000));
		assertEquals("0", page.next(call("checkapkfile", String.format(args, "2", "1.0.0", md5)), 2000));
		assertEquals("0", page.next(call("checkapkfile", String.format(args, "1", "1.0.1", md5)), 2000));
		assertEquals("0", page.next(call("checkapkfile", String.format(args, "1", "1.0.0", "00")), 2000));
	}

	@Test
	public void checkApkFileWithoutStoragePermission() {
		page.phone.deny("android.permission.WRITE_EXTERNAL_STORAGE");
		// Without storage permission the answer is 2, before the MD5 "x" is ever compared.
		assertEquals("2", page.next(call("checkapkfile", "[\"1\",\"1.0.0\",\"x\",\"" + APK + "\"]"), 2000));
	}

	@Test
	public void apkInstallHandsTheApkToTheInstaller() {
		assertEquals("1", page.next(call("apkinstall", "[\"" + APK + "\"]"), 1000));
		// pump lets the main thread run, so the installer intent reaches phone.started.
		page.pump();
		Intent installer = page.phone.started.get(0);
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		Uri uri = installer.getData();
		assertEquals("content", uri.getScheme());
		// The data is a content URI from the app's file provider, with read permission granted,
		// rather than a file path.
		assertEquals("com.quatabex.getwelltpro.provider", uri.getAuthority());
		assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals("0", page.next(call("apkinstall", "[\"" + APK + ".missing\"]"), 1000));
		page.pump();
		// A missing APK answers 0 and starts nothing, so only the first intent is recorded.
		assertEquals(1, page.phone.started.size());
	}
}
