package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's outside servers (README: Stand-ins): one local HTTP and HTTPS server on
 * 127.0.0.1 ports 80 and 443 that picks its answer by the request's Host header. Each host's answers
 * are computed from the JSON files of the data folder ("stubs/data", or the folder that the system
 * property "stubs.data" names); writes change the data in memory only, until the next test starts.
 * Every stream, image and file URL an answer hands out points back here, under "/media/" on the same
 * host. Surefire starts it as a run listener, once per test JVM, before the first test.
 */
public class StubServer extends RunListener {
	/** What one host answers. */
	public interface Host {
		void serve(Call call) throws Exception;
	}

	private static final Map<String, Host> HOSTS = new HashMap<>();
	private static final Map<String, JSONObject> DATA = new HashMap<>();
	private static final List<HttpServer> SERVERS = new ArrayList<>();

	@Override
	public void testRunStarted(Description description) throws Exception {
		start();
	}

	/** Each test starts from the data folder's data. */
	@Override
	public void testStarted(Description description) {
		synchronized (StubServer.class) {
			DATA.clear();
		}
	}

	@Override
	public void testRunFinished(Result result) {
		for (HttpServer server : SERVERS) {
			server.stop(0);
		}
	}

	static synchronized void start() throws Exception {
		if (!SERVERS.isEmpty()) {
			return;
		}
		AppServers.register(HOSTS);
		YouTube.register(HOSTS);
		LastFm.register(HOSTS);
		ZaycevSpaces.register(HOSTS);
		Vk.register(HOSTS);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
		front(80, http.getAddress().getPort());
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		// Robolectric puts Conscrypt first among the JVM's security providers, and the JDK's TLS then
		// fails in its own set-up (EC and XDH parameters). So the TLS classes are set up now, before
		// any test, and the server keeps to RSA key exchange, which needs neither.
		SSLContext ssl = sslContext();
		ssl.createSSLEngine();
		https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			@Override
			public void configure(HttpsParameters params) {
				params.setProtocols(new String[] {"TLSv1.2"});
				params.setCipherSuites(new String[] {"TLS_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA"});
			}
		});
		for (HttpServer server : new HttpServer[] {http, https}) {
			server.createContext("/", StubServer::dispatch);
			server.setExecutor(Executors.newCachedThreadPool(task -> {
				Thread thread = new Thread(task, "stub-server");
				thread.setDaemon(true);
				return thread;
			}));
			server.start();
			SERVERS.add(server);
		}
	}

	/** The key store that build/stubs.sh makes, with a certificate naming every host. */
	private static SSLContext sslContext() throws Exception {
		char[] password = "stubpass".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("target/stubs/server.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	private static void dispatch(HttpExchange exchange) throws IOException {
		Call call = new Call(exchange);
		try {
			Host host = HOSTS.get(call.host);
			if (host == null) {
				call.send(404, "text/plain", "no such host".getBytes(StandardCharsets.UTF_8));
			} else if (call.path.startsWith("/media/")) {
				media(call);
			} else {
				host.serve(call);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			call.send(500, "text/plain", String.valueOf(ex).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	/** A data file of the data folder, read once; hosts change it in memory. */
	public static synchronized JSONObject data(String name) throws Exception {
		JSONObject data = DATA.get(name);
		if (data == null) {
			File file = new File(System.getProperty("stubs.data", "stubs/data"), name + ".json");
			data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			DATA.put(name, data);
		}
		return data;
	}

	/** The item of the list whose "id" is the given one, or null. */
	static JSONObject find(JSONArray items, String id) throws Exception {
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getString("id").equals(id)) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	static String md5(String text) throws Exception {
		byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, hash));
	}

	/** The text for XML or HTML, in an element or a quoted attribute. */
	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A URL of this server's media: "audio" (artist, title), "image" (label), "video" or "file" (name). */
	public static String media(String scheme, String host, String kind, String... names) {
		StringBuilder url = new StringBuilder(scheme).append("://").append(host).append("/media/").append(kind);
		for (String name : names) {
			url.append('/').append(URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
		}
		return url.toString();
	}

	private static void media(Call call) throws IOException {
		String[] parts = call.segments();
		String kind = parts.length > 1 ? parts[1] : "";
		String last = parts[parts.length - 1];
		switch (kind) {
			case "audio":
				call.send(200, "audio/mpeg", mp3(parts[2], stripExtension(parts[3])));
				break;
			case "image":
				boolean jpeg = last.endsWith(".jpg");
				call.send(200, jpeg ? "image/jpeg" : "image/png", image(stripExtension(last), jpeg));
				break;
			case "video":
			case "file":
				call.send(200, "application/octet-stream", ("stub " + kind + " " + last).getBytes(StandardCharsets.UTF_8));
				break;
			default:
				call.send(404, "text/plain", new byte[0]);
		}
	}

	private static String stripExtension(String name) {
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** A second of silent MPEG-1 Layer III frames (128 kb/s, 44.1 kHz, mono) under an ID3v2.3 tag. */
	public static byte[] mp3(String artist, String title) throws IOException {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		frame(frames, "TPE1", artist);
		frame(frames, "TIT2", title);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int size = frames.size();
		out.write(new byte[] {'I', 'D', '3', 3, 0, 0,
				(byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)});
		frames.writeTo(out);
		out.write(silence(38));
		return out.toByteArray();
	}

	static byte[] silence(int count) {
		byte[] bytes = new byte[417 * count];
		for (int i = 0; i < count; i++) {
			bytes[i * 417] = (byte) 0xff;
			bytes[i * 417 + 1] = (byte) 0xfb;
			bytes[i * 417 + 2] = (byte) 0x90;
			bytes[i * 417 + 3] = (byte) 0xc4;
		}
		return bytes;
	}

	private static void frame(ByteArrayOutputStream out, String id, String text) throws IOException {
		byte[] value = text.getBytes(StandardCharsets.UTF_16LE);
		int size = value.length + 3;
		out.write(id.getBytes(StandardCharsets.US_ASCII));
		out.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 1, (byte) 0xff, (byte) 0xfe});
		out.write(value);
	}

	/** A plain 64x64 image in one colour that the label picks. */
	public static byte[] image(String label, boolean jpeg) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((label.hashCode() & 0xff) / 255f, 0.6f, 0.5f);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 64; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, jpeg ? "jpg" : "png", out);
		return out.toByteArray();
	}

	/** One request: its host, path, parameters (query and form body) and the ways to answer it. */
	public static class Call {
		public final HttpExchange exchange;
		public final String host;
		public final String path;
		public final String scheme;
		public final Map<String, String> params = new LinkedHashMap<>();

		Call(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			String header = exchange.getRequestHeaders().getFirst("Host");
			host = header == null ? "" : header.replaceFirst(":\\d+$", "").toLowerCase();
			path = exchange.getRequestURI().getRawPath();
			scheme = exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
			parse(exchange.getRequestURI().getRawQuery());
			byte[] body = exchange.getRequestBody().readAllBytes();
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded") || type == null && body.length > 0) {
				parse(new String(body, StandardCharsets.UTF_8));
			}
		}

		private void parse(String query) {
			if (query == null || query.isEmpty()) {
				return;
			}
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(decode(name), decode(value));
			}
		}

		/** The decoded path segments, without the empty one before the first slash. */
		public String[] segments() {
			String[] raw = path.substring(1).split("/");
			for (int i = 0; i < raw.length; i++) {
				raw[i] = decode(raw[i].replace("+", "%2B"));
			}
			return raw;
		}

		public String param(String name, String fallback) {
			String value = params.get(name);
			return value == null ? fallback : value;
		}

		public int intParam(String name, int fallback) {
			try {
				return Integer.parseInt(param(name, "").trim());
			} catch (NumberFormatException ex) {
				return fallback;
			}
		}

		public String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		public String media(String kind, String... names) {
			return StubServer.media(scheme, host, kind, names);
		}

		public void json(Object json) throws IOException {
			send(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
		}

		/** Answers with the body, or for HEAD only its length. */
		public void send(int status, String type, byte[] body) throws IOException {
			exchange.getResponseHeaders().set("Content-Type", type);
			if ("HEAD".equals(exchange.getRequestMethod())) {
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
				exchange.sendResponseHeaders(status, -1);
				return;
			}
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}

		private static String decode(String text) {
			return URLDecoder.decode(text, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Plain HTTP on the port, handed on to the server listening at "to". The JDK server answers 400
	 * to a request line with raw non-ASCII bytes, which the app sends (spaces.ru's "cfms=Найти" goes
	 * unencoded, as real servers take it), so the front percent-encodes such bytes in each request
	 * line and passes everything else through unchanged.
	 */
	static void front(int port, int to) throws IOException {
		ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			while (true) {
				Socket client = listener.accept();
				Socket server = new Socket("127.0.0.1", to);
				client.setTcpNoDelay(true);
				server.setTcpNoDelay(true);
				daemon(() -> server.getInputStream().transferTo(client.getOutputStream()), client, server);
				daemon(() -> requests(new BufferedInputStream(client.getInputStream()), server.getOutputStream()), client, server);
			}
		});
	}

	private static void requests(InputStream in, OutputStream out) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		long length = 0;
		for (ByteArrayOutputStream line = readLine(in); line != null; line = readLine(in)) {
			byte[] bytes = line.toByteArray();
			String text = new String(bytes, StandardCharsets.ISO_8859_1).toLowerCase();
			if (head.size() == 0) {
				for (byte b : bytes) {
					head.write(b < 0 || b < ' ' && b != '\r' && b != '\n' ? String.format("%%%02X", b & 0xff).getBytes(StandardCharsets.US_ASCII) : new byte[] {b});
				}
				continue;
			}
			head.write(bytes);
			if (text.startsWith("content-length:")) {
				length = Long.parseLong(text.substring(15).trim());
			} else if (text.startsWith("transfer-encoding:")) {
				head.writeTo(out);
				in.transferTo(out);
			} else if (text.equals("\r\n")) {
				head.write(in.readNBytes((int) length));
				head.writeTo(out);
				head.reset();
				length = 0;
			}
		}
	}

	private static ByteArrayOutputStream readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0; b = in.read()) {
			line.write(b);
			if (b == '\n') {
				return line;
			}
		}
		return null;
	}

	private interface Io {
		void run() throws IOException;
	}

	/** Runs the work on a daemon thread and closes the sockets when it ends. */
	private static void daemon(Io work, Closeable... close) {
		Thread thread = new Thread(() -> {
			try {
				work.run();
			} catch (IOException ignored) {
				// The other side went away.
			} finally {
				for (Closeable closeable : close) {
					try {
						closeable.close();
					} catch (IOException ignored) {
						// Already closed.
					}
				}
			}
		}, "stub-server-front");
		thread.setDaemon(true);
		thread.start();
	}
}
