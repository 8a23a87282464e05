/*
 * FeedServer: a small stand-in HTTP server for two outside services the app talks to,
 * which cannot be reached from tests:
 *   - the notification feed  (/twitter_xml.aspx)         answered from <dataDir>/notifications.xml
 *   - the GIS reverse geocode (/geocode/reverseGeocode)  answered from <dataDir>/streets.csv
 * Every reply's content comes from those data files; nothing is hard-coded here.
 * Used by Robolectric tests (FeedServer.startWithProxy()) and by the start command (main).
 * The app reaches it through the JVM proxy settings (http.proxyHost/http.proxyPort), so
 * request lines carry absolute URIs; only the path and query are used, the host is ignored.
 * Plain ServerSocket on purpose: the geocode query holds raw quotes and braces.
 */
package com.dratetra.cattail.stubs;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.*;

public class FeedServer implements Closeable {
    /** Request targets (as sent in the request line), in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final File dataDir;
    private final ServerSocket server;

    public FeedServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "FeedServer-accept");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() { return server.getLocalPort(); }

    public void close() { try { server.close(); } catch (IOException ignored) { } }

    /** Starts on stubs/data (relative to the project root) and points the JVM's HTTP proxy at it. */
    public static FeedServer startWithProxy() throws IOException {
        FeedServer s = new FeedServer(new File("stubs/data"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(s.getPort()));
        return s;
    }

    public static void main(String[] a) throws Exception {
        FeedServer s = new FeedServer(new File(a.length > 0 ? a[0] : "stubs/data"));
        System.out.println(s.getPort());
        System.out.flush();
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket c = server.accept();
                Thread t = new Thread(() -> serve(c), "FeedServer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) { /* closed */ }
        }
    }

    private void serve(Socket c) {
        try (c) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty()) return;
            while (true) { String h = readLine(in); if (h == null || h.isEmpty()) break; }
            int s1 = line.indexOf(' '), s2 = line.lastIndexOf(' ');
            String target = s2 > s1 ? line.substring(s1 + 1, s2) : line.substring(s1 + 1);
            String version = s2 > s1 && line.substring(s2 + 1).startsWith("HTTP/1.0") ? "HTTP/1.0" : "HTTP/1.1";
            requests.add(target);
            if (target.matches("(?i)[a-z]+://.*")) { // absolute URI: drop scheme and host
                int p = target.indexOf('/', target.indexOf("://") + 3);
                target = p < 0 ? "/" : target.substring(p);
            }
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> params = parseQuery(q < 0 ? "" : target.substring(q + 1));
            String[] r; // status, content type, body
            if (path.equals("/twitter_xml.aspx")) r = feed(params);
            else if (path.equals("/geocode/reverseGeocode")) r = geocode(params);
            else r = new String[] {"404 Not Found", "text/plain", "Not found: " + path + "\n"};
            byte[] body = r[2].getBytes(StandardCharsets.UTF_8);
            String head = version + " " + r[0] + "\r\nContent-Type: " + r[1] + "; charset=utf-8\r\n"
                    + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
            OutputStream out = c.getOutputStream();
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        } catch (IOException ignored) { }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != -1 && b != '\n') if (b != '\r') sb.append((char) b);
        return b == -1 && sb.length() == 0 ? null : sb.toString();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> m = new HashMap<>();
        for (String part : query.split("&")) {
            int e = part.indexOf('=');
            String k = e < 0 ? part : part.substring(0, e), v = e < 0 ? "" : part.substring(e + 1);
            m.put(decode(k), decode(v));
        }
        return m;
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); }
        catch (IllegalArgumentException e) { return s; }
    }

    /** Notification feed: Tweet blocks from notifications.xml, at most numberOfTweets of them. */
    private String[] feed(Map<String, String> params) throws IOException {
        File f = new File(dataDir, "notifications.xml");
        if (!f.isFile()) return new String[] {"200 OK", "text/xml", "<Status>Error</Status>\n"};
        int max = Integer.MAX_VALUE;
        try { max = Integer.parseInt(params.getOrDefault("numberOfTweets", "").trim()); }
        catch (NumberFormatException ignored) { }
        StringBuilder sb = new StringBuilder("<Status>Success</Status>\n");
        boolean inBlock = false;
        int count = 0;
        for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (!inBlock && l.contains("<Tweet>")) { if (count >= max) break; inBlock = true; count++; }
            if (inBlock) sb.append(l.trim()).append('\n');
            if (l.contains("</Tweet>")) inBlock = false;
        }
        return new String[] {"200 OK", "text/xml", sb.toString()};
    }

    /** Reverse geocode: nearest street in streets.csv within distance metres of location {x,y}. */
    private String[] geocode(Map<String, String> params) throws IOException {
        String loc = params.getOrDefault("location", "");
        Double x = number(loc, "x"), y = number(loc, "y");
        double dist = 500;
        try { dist = Double.parseDouble(params.getOrDefault("distance", "").trim()); }
        catch (NumberFormatException ignored) { }
        String best = null;
        double bestD = Double.MAX_VALUE;
        File f = new File(dataDir, "streets.csv");
        if (x != null && y != null && f.isFile()) {
            for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                l = l.trim();
                int c2 = l.lastIndexOf(','), c1 = c2 < 0 ? -1 : l.lastIndexOf(',', c2 - 1);
                if (l.isEmpty() || l.startsWith("#") || c1 < 0) continue;
                String name = l.substring(0, c1).trim().replaceAll("^\"|\"$", "");
                double d;
                try {
                    d = haversine(y, x, Double.parseDouble(l.substring(c1 + 1, c2).trim()),
                            Double.parseDouble(l.substring(c2 + 1).trim()));
                } catch (NumberFormatException e) { continue; }
                if (d < bestD) { bestD = d; best = name; }
            }
        }
        String body = best != null && bestD <= dist
                ? "{\"address\":{\"Street\":\"" + best.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}"
                : "{\"error\":{\"code\":400,\"message\":\"Cannot perform query. Invalid query parameters.\","
                  + "\"details\":[\"Unable to find address for the specified location.\"]}}";
        return new String[] {"200 OK", "application/json", body};
    }

    private static Double number(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?[0-9.]+(?:[eE][-+]?[0-9]+)?)").matcher(json);
        return m.find() ? Double.valueOf(m.group(1)) : null;
    }

    private static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
