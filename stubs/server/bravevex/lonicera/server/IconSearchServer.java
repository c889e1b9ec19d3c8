/*
 * Stand-in for the icon-search site that IconActivity reads (named in the README): a small HTTP
 * server on the JDK's com.sun.net.httpserver with the icon library of icons.json beside it. Its
 * search page (/search?q=keyword&page=n) lists the SVG icons whose name holds the keyword, 20 a page.
 * The app finds it through the system property lonicera.icons.url.
 */
package bravevex.lonicera.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class IconSearchServer {
    private static final int PAGE_SIZE = 20;

    private static IconSearchServer running;

    private final HttpServer http;
    private final String base;
    private final JSONArray icons;

    /**
     * Starts a server on 127.0.0.1 (port 0 takes a free one), stopping one started before, and
     * returns its address.
     */
    public static synchronized String start(int port) throws IOException {
        stop();
        running = new IconSearchServer(port);
        running.http.start();
        return running.base;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running = null;
        }
    }

    private IconSearchServer(int port) throws IOException {
        try (InputStream in = IconSearchServer.class.getResourceAsStream("icons.json")) {
            icons = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/search")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
                }
            }
        }
        String keyword = query.getOrDefault("q", "").toLowerCase(Locale.US);
        StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"></head><body><div id=\"results\">\n");
        try {
            int first = (Integer.parseInt(query.getOrDefault("page", "1")) - 1) * PAGE_SIZE;
            int found = 0;
            for (int i = 0; i < icons.length(); i++) {
                JSONObject icon = icons.getJSONObject(i);
                if (icon.getString("title").contains(keyword)) {
                    if (found >= first && found < first + PAGE_SIZE) {
                        page.append(icon.getString("svg")).append('\n');
                    }
                    found++;
                }
            }
        } catch (JSONException | NumberFormatException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] body = page.append("</div></body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
