package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Aliyun OSS storage server, on 127.0.0.1 at a free port, path style
 * (/bucket/key): PUT stores the object in a folder, GET returns it (404 NoSuchKey when missing).
 * Each request must be signed "Authorization: OSS ak:signature" with the key pair it accepts
 * (HMAC-SHA1 over the verb, Content-MD5, Content-Type, Date, the sorted x-oss-* headers and
 * /bucket/key); otherwise 403 SignatureDoesNotMatch. The pair is test-ak / test-sk, or the system
 * properties stubs.oss.ak and stubs.oss.sk. start() points OssConstants' endpoint setting at it.
 */
public class OssServer {

	public static final String AK = System.getProperty("stubs.oss.ak", "test-ak");
	public static final String SK = System.getProperty("stubs.oss.sk", "test-sk");

	private static OssServer instance;

	public final Path folder;
	private final HttpServer server;

	private OssServer() throws IOException {
		folder = Files.createTempDirectory("oss");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Started once; the endpoint setting is read when the app first uses OSS. */
	public static synchronized OssServer start() {
		if (instance == null) {
			try {
				instance = new OssServer();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("oss.endpoint", "http://127.0.0.1:" + instance.server.getAddress().getPort());
		}
		return instance;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String resource = ex.getRequestURI().getPath();
			Path file = folder.resolve(resource.substring(1)).normalize();
			// Only the fixed key pair is checked here. The security token header is not validated
			// and Date is not checked for clock skew, whereas the real OSS service rejects invalid
			// tokens and skewed requests.
			if (!signature(ex, resource).equals(ex.getRequestHeaders().getFirst("Authorization")) || !file.startsWith(folder)) {
				ex.getRequestBody().readAllBytes();
				error(ex, 403, "SignatureDoesNotMatch", "The request signature we calculated does not match");
			} else if (ex.getRequestMethod().equals("PUT")) {
				// The body is stored without comparing it to a Content-MD5 header, which the real
				// service verifies.
				byte[] body = ex.getRequestBody().readAllBytes();
				Files.createDirectories(file.getParent());
				Files.write(file, body);
				// The ETag is random here, whereas the real service returns the content's MD5 for
				// a simple upload.
				ex.getResponseHeaders().add("ETag", "\"" + UUID.randomUUID() + "\"");
				send(ex, 200, new byte[0], null);
			} else if (ex.getRequestMethod().equals("GET") && Files.isRegularFile(file)) {
				ex.getResponseHeaders().add("Last-Modified", rfc822(new Date(Files.getLastModifiedTime(file).toMillis())));
				send(ex, 200, Files.readAllBytes(file), "application/octet-stream");
			} else {
				error(ex, 404, "NoSuchKey", "The specified key does not exist.");
			}
		} finally {
			ex.close();
		}
	}

	private static String signature(HttpExchange ex, String resource) {
		Map<String, List<String>> headers = ex.getRequestHeaders();
		StringBuilder text = new StringBuilder(ex.getRequestMethod()).append('\n');
		text.append(first(headers, "Content-MD5")).append('\n');
		text.append(first(headers, "Content-Type")).append('\n');
		text.append(first(headers, "Date")).append('\n');
		TreeMap<String, String> oss = new TreeMap<>();
		headers.forEach((k, v) -> {
			if (k.toLowerCase(Locale.ROOT).startsWith("x-oss-")) {
				oss.put(k.toLowerCase(Locale.ROOT), v.get(0).trim());
			}
		});
		oss.forEach((k, v) -> text.append(k).append(':').append(v).append('\n'));
		text.append(resource);
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(SK.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			byte[] sig = mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8));
			return "OSS " + AK + ":" + Base64.getEncoder().encodeToString(sig);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String first(Map<String, List<String>> headers, String name) {
		List<String> values = headers.get(name);
		return values == null ? "" : values.get(0);
	}

	private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
		String id = UUID.randomUUID().toString();
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
				+ "</Message><RequestId>" + id + "</RequestId><HostId>127.0.0.1</HostId></Error>";
		ex.getResponseHeaders().add("x-oss-request-id", id);
		send(ex, status, xml.getBytes(StandardCharsets.UTF_8), "application/xml");
	}

	private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().add("Date", rfc822(new Date()));
		if (type != null) {
			ex.getResponseHeaders().add("Content-Type", type);
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String rfc822(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}
}
