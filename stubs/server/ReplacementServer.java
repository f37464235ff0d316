// Stands in for the app's own server (which can't be had here): HTTP and UDP plumbing.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replacement of the app's server on loopback: HTTP POSTs (targetServer and targetServerAnt) and
 * 64-byte UDP GPS packets (targetServerGPS, dataPort) on one port number.
 *
 * <pre>java -cp &lt;classes&gt;:&lt;gson jar&gt; server.ReplacementServer 8321 [stubs/server/data.json]</pre>
 */
public class ReplacementServer {

	/** What the server knows; tests may read it, and pair devices through it. */
	public final Store store = new Store();
	private final Api api = new Api(store);

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8321;
		File data = new File(args.length > 1 ? args[1] : "stubs/server/data.json");
		start(port, data);
		System.out.println("Replacement server on 127.0.0.1:" + port + " (HTTP and UDP), data " + data);
	}

	/** Starts HTTP and UDP on 127.0.0.1:port. */
	public static ReplacementServer start(int port, File dataFile) throws IOException {
		ReplacementServer s = new ReplacementServer();
		s.store.load(dataFile);
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		HttpServer http = HttpServer.create(new InetSocketAddress(lo, port), 0);
		DatagramSocket udp = new DatagramSocket(new InetSocketAddress(lo, port));
		ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "replacement-server");
			t.setDaemon(true);
			return t;
		});
		http.createContext("/", s::handle);
		http.setExecutor(pool);
		http.start();
		pool.execute(() -> s.receive(udp));
		return s;
	}

	private void receive(DatagramSocket udp) {
		byte[] buf = new byte[512];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				udp.receive(p);
			} catch (IOException e) {
				continue;
			}
			byte[] data = java.util.Arrays.copyOf(p.getData(), p.getLength());
			synchronized (store) {
				String outcome = api.gpsPacket(data);
				if (outcome != null)
					System.out.println("UDP packet of " + data.length + " bytes dropped: " + outcome);
			}
		}
	}

	/** One HTTP request as the API sees it. */
	static class Request {
		String path;
		byte[] body;
		/** Of the body, as its Content-Type names it; HTTP's default otherwise. */
		Charset charset = StandardCharsets.ISO_8859_1;
		final Map<String, String> query = new HashMap<>();
		final Map<String, String> form = new HashMap<>();

		/** A form field, else a query value. */
		String get(String name) {
			String v = form.get(name);
			return v != null ? v : query.get(name);
		}
	}

	/** One HTTP answer. */
	static class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		String procedure = "";
		try {
			Request req = new Request();
			req.path = ex.getRequestURI().getRawPath();
			req.body = ex.getRequestBody().readAllBytes();
			// The query is read as a web server reads it: %-escapes in UTF-8, '+' a space.
			parse(ex.getRequestURI().getRawQuery(), req.query, StandardCharsets.UTF_8, true);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase(Locale.ROOT).contains("charset="))
				req.charset = Charset.forName(type.substring(type.toLowerCase(Locale.ROOT).indexOf("charset=") + 8).trim());
			if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded"))
				parse(new String(req.body, StandardCharsets.ISO_8859_1), req.form, StandardCharsets.ISO_8859_1, true);
			procedure = req.get("procedure") == null ? "" : " " + req.get("procedure");
			if (!ex.getRequestMethod().equals("POST"))
				reply = new Reply(405, "text/plain; charset=utf-8", "POST only".getBytes(StandardCharsets.UTF_8));
			else
				synchronized (store) {
					reply = api.call(req);
				}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + procedure + " -> " + reply.status);
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.body);
		}
	}

	/** Splits name=value pairs on '&' and %-decodes them with the charset. */
	static void parse(String raw, Map<String, String> into, Charset cs, boolean plusIsSpace) {
		if (raw == null || raw.isEmpty())
			return;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(k, cs, plusIsSpace), decode(v, cs, plusIsSpace));
		}
	}

	static String decode(String s, Charset cs, boolean plusIsSpace) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
					&& Character.digit(s.charAt(i + 2), 16) >= 0) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c == '+' && plusIsSpace)
				out.write(' ');
			else {
				byte[] b = String.valueOf(c).getBytes(cs);
				out.write(b, 0, b.length);
			}
		}
		return new String(out.toByteArray(), cs);
	}
}
