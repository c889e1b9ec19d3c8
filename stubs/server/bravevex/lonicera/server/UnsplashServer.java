/*
 * Stand-in for the Unsplash photo API that UnsplashActivity reads (named in the README): a small
 * HTTP server on the JDK's com.sun.net.httpserver with a library of 60 photos in 17 themes. It
 * answers the newest photos (/photos), a search on the photos' descriptions (/search/photos), the
 * download count (/photos/{id}/download) and the pictures themselves (/images/{id}.png, a plain
 * picture in the photo's colour). The app finds it through the system property lonicera.unsplash.url.
 */
package bravevex.lonicera.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class UnsplashServer {
    private static final String[] THEMES = {"editorial", "fresh", "gradient", "wallpaper", "background", "cover",
            "word", "light and shadow", "white", "dream", "pretty", "scenery", "pure color", "sky", "happy people",
            "animal", "art"};

    private static UnsplashServer running;

    private final HttpServer http;
    private final String base;
    private final List<JSONObject> photos = new ArrayList<>();
    private final Map<String, Integer> downloads = new HashMap<>();

    /**
     * Starts a server on 127.0.0.1 (port 0 takes a free one), stopping one started before, and
     * returns its address.
     */
    public static synchronized String start(int port) throws IOException {
        stop();
        running = new UnsplashServer(port);
        running.http.start();
        return running.base;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running = null;
        }
    }

    /**
     * Test-only: how often a photo's download was counted.
     */
    public static synchronized int downloads(String id) {
        return running.downloads.getOrDefault(id, 0);
    }

    private UnsplashServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            for (int i = 0; i < 60; i++) {
                String id = "p" + i;
                String color = String.format(Locale.US, "#%06X", (i * 0x2F4A7B) & 0xFFFFFF);
                photos.add(new JSONObject().put("id", id).put("color", color)
                        .put("description", THEMES[i % THEMES.length] + " " + (i / THEMES.length + 1))
                        .put("user", new JSONObject().put("name", "Photographer " + (i % 7 + 1)))
                        .put("urls", new JSONObject().put("small", base + "/images/" + id + ".png?w=400")
                                .put("regular", base + "/images/" + id + ".png?w=1080"))
                        .put("links", new JSONObject().put("html", base + "/photos/" + id)
                                .put("download_location", base + "/photos/" + id + "/download")));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        http.createContext("/", this::handle);
    }

    /**
     * Every request is answered without looking for an Authorization header, unlike Unsplash,
     * which refuses API calls that carry no Client-ID access key.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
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
        try {
            if (path.equals("/photos")) {
                send(exchange, "application/json", new JSONArray(page(photos, query)).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/search/photos")) {
                String words = query.getOrDefault("query", "").toLowerCase(Locale.US);
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject photo : photos) {
                    if (photo.getString("description").contains(words)) {
                        found.add(photo);
                    }
                }
                // The search body carries only total and results, unlike Unsplash, which also
                // returns total_pages beside them.
                JSONObject body = new JSONObject().put("total", found.size()).put("results", new JSONArray(page(found, query)));
                send(exchange, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/photos/[^/]+/download")) {
                String id = path.split("/")[2];
                downloads.merge(id, 1, Integer::sum);
                send(exchange, "application/json", new JSONObject().put("url", base + "/images/" + id + ".png").toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/images/[^/]+\\.png")) {
                String id = path.substring("/images/".length(), path.length() - 4);
                int width = Integer.parseInt(query.getOrDefault("w", "1080"));
                BufferedImage image = new BufferedImage(width, width * 2 / 3, BufferedImage.TYPE_INT_RGB);
                int rgb = Integer.parseInt(color(id).substring(1), 16);
                for (int x = 0; x < image.getWidth(); x++) {
                    for (int y = 0; y < image.getHeight(); y++) {
                        image.setRGB(x, y, rgb);
                    }
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                send(exchange, "image/png", png.toByteArray());
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        } catch (JSONException | RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        }
    }

    private String color(String id) throws JSONException {
        for (JSONObject photo : photos) {
            if (photo.getString("id").equals(id)) {
                return photo.getString("color");
            }
        }
        throw new IllegalArgumentException(id);
    }

    private static List<JSONObject> page(List<JSONObject> list, Map<String, String> query) {
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        // per_page is taken as given with no upper bound here, unlike Unsplash, which caps it at
        // 30 photos a page.
        int size = Integer.parseInt(query.getOrDefault("per_page", "10"));
        int from = Math.min(list.size(), (page - 1) * size);
        return list.subList(from, Math.min(list.size(), from + size));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
