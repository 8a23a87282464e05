package com.dratetra.cattail.stubs;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small stand-in HTTP server for two outside services the app talks to, which cannot be
 * reached from tests:
 *   - the notification feed  (/twitter_xml.aspx)         answered from <dataDir>/notifications.xml
 *   - the GIS reverse geocode (/geocode/reverseGeocode)  answered from <dataDir>/streets.csv
 * Every reply's content comes from those data files; nothing is hard-coded here.
 * Used by the Robolectric tests (startWithProxy(), or the constructor with a data folder) and by
 * the start command (startWithProxy()).
 * The app reaches it through the JVM proxy settings (http.proxyHost/http.proxyPort), so
 * request lines carry absolute URIs; only the path and query are used, the host is ignored.
 * Plain ServerSocket on purpose: the geocode query holds raw braces.
 */
public class FeedServer implements Closeable {

	/** Request targets (as sent in the request line), in arrival order. */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	private final File dataDir;
	private final ServerSocket server;

	public FeedServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this::acceptLoop, "FeedServer-accept");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() {
		try {
			server.close();
		} catch (IOException ignored) {
		}
	}

	/**
	 * Starts on stubs/data (relative to the project root) and points the JVM's HTTP proxy at it.
	 */
	public static FeedServer startWithProxy() throws IOException {
		FeedServer feedServer = new FeedServer(new File("stubs/data"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(feedServer.getPort()));
		return feedServer;
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				Thread thread = new Thread(() -> serve(client), "FeedServer-conn");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket client) {
		try (client) {
			InputStream in = new BufferedInputStream(client.getInputStream());
			String line = readLine(in);
			if (line == null || line.isEmpty()) {
				return;
			}
			while (true) {
				String header = readLine(in);
				if (header == null || header.isEmpty()) {
					break;
				}
			}
			int space1 = line.indexOf(' ');
			int space2 = line.lastIndexOf(' ');
			String target;
			String version = "HTTP/1.1";
			if (space2 > space1) {
				target = line.substring(space1 + 1, space2);
				if (line.substring(space2 + 1).startsWith("HTTP/1.0")) {
					version = "HTTP/1.0";
				}
			} else {
				target = line.substring(space1 + 1);
			}
			requests.add(target);
			// An absolute URI: drop the scheme and host.
			if (target.matches("(?i)[a-z]+://.*")) {
				int slash = target.indexOf('/', target.indexOf("://") + 3);
				target = slash < 0 ? "/" : target.substring(slash);
			}
			int q = target.indexOf('?');
			String path = q < 0 ? target : target.substring(0, q);
			Map<String, String> params = parseQuery(q < 0 ? "" : target.substring(q + 1));
			// status, content type, body
			String[] reply;
			if (path.equals("/twitter_xml.aspx")) {
				reply = feed(params);
			} else if (path.equals("/geocode/reverseGeocode")) {
				reply = geocode(params);
			} else {
				reply = new String[] {"404 Not Found", "text/plain", "Not found: " + path + "\n"};
			}
			byte[] body = reply[2].getBytes(StandardCharsets.UTF_8);
			String head = version + " " + reply[0] + "\r\nContent-Type: " + reply[1] + "; charset=utf-8\r\n"
					+ "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
			OutputStream out = client.getOutputStream();
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
			out.flush();
		} catch (IOException ignored) {
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (b != '\r') {
				sb.append((char) b);
			}
		}
		if (b == -1 && sb.length() == 0) {
			return null;
		}
		return sb.toString();
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> map = new HashMap<>();
		for (String part : query.split("&")) {
			int equals = part.indexOf('=');
			if (equals < 0) {
				map.put(decode(part), "");
			} else {
				map.put(decode(part.substring(0, equals)), decode(part.substring(equals + 1)));
			}
		}
		return map;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/**
	 * Notification feed: Tweet blocks from notifications.xml, at most numberOfTweets of them.
	 */
	private String[] feed(Map<String, String> params) throws IOException {
		File file = new File(dataDir, "notifications.xml");
		if (!file.isFile()) {
			return new String[] {"200 OK", "text/xml", "<Status>Error</Status>\n"};
		}
		int max = Integer.MAX_VALUE;
		try {
			max = Integer.parseInt(params.getOrDefault("numberOfTweets", "").trim());
		} catch (NumberFormatException ignored) {
		}
		StringBuilder sb = new StringBuilder("<Status>Success</Status>\n");
		boolean inBlock = false;
		int count = 0;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (!inBlock && line.contains("<Tweet>")) {
				if (count >= max) {
					break;
				}
				inBlock = true;
				count++;
			}
			if (inBlock) {
				sb.append(line.trim()).append('\n');
			}
			if (line.contains("</Tweet>")) {
				inBlock = false;
			}
		}
		return new String[] {"200 OK", "text/xml", sb.toString()};
	}

	/**
	 * Reverse geocode: nearest street in streets.csv within distance metres of location {x,y}, its
	 * keys quoted or not.
	 */
	private String[] geocode(Map<String, String> params) throws IOException {
		String location = params.getOrDefault("location", "");
		Double x = number(location, "x");
		Double y = number(location, "y");
		double distance = 500;
		try {
			distance = Double.parseDouble(params.getOrDefault("distance", "").trim());
		} catch (NumberFormatException ignored) {
		}
		String best = null;
		double bestDistance = Double.MAX_VALUE;
		File file = new File(dataDir, "streets.csv");
		if (x != null && y != null && file.isFile()) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				line = line.trim();
				int comma2 = line.lastIndexOf(',');
				int comma1 = comma2 < 0 ? -1 : line.lastIndexOf(',', comma2 - 1);
				if (line.isEmpty() || line.startsWith("#") || comma1 < 0) {
					continue;
				}
				String name = line.substring(0, comma1).trim().replaceAll("^\"|\"$", "");
				double d;
				try {
					d = haversine(y, x, Double.parseDouble(line.substring(comma1 + 1, comma2).trim()),
							Double.parseDouble(line.substring(comma2 + 1).trim()));
				} catch (NumberFormatException e) {
					continue;
				}
				if (d < bestDistance) {
					bestDistance = d;
					best = name;
				}
			}
		}
		String body;
		if (best != null && bestDistance <= distance) {
			body = "{\"address\":{\"Street\":\"" + best.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}";
		} else {
			body = "{\"error\":{\"code\":400,\"message\":\"Cannot perform query. Invalid query parameters.\","
					+ "\"details\":[\"Unable to find address for the specified location.\"]}}";
		}
		return new String[] {"200 OK", "application/json", body};
	}

	private static Double number(String json, String key) {
		Matcher matcher = Pattern.compile("\\b" + key + "\"?\\s*:\\s*(-?[0-9.]+(?:[eE][-+]?[0-9]+)?)").matcher(json);
		if (matcher.find()) {
			return Double.valueOf(matcher.group(1));
		}
		return null;
	}

	private static double haversine(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
