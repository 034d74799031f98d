/*
 * Stand-in for the film site: its API server (api.filmsite.example:50000: /search, /update,
 * /qvod_download) and its picture server (img.filmsite.example:8000: /hspic.asp, /hbpic.asp),
 * both served on one local port. The app keeps its addresses and reaches this server through the
 * JVM's proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=PORT).
 *
 * Run: java stubs/FilmSite.java [port, 0 for a free one] [data folder, default stubs/data]
 * It prints "FilmSite listening on PORT", then "GET <address>" for each request it answers.
 * Data: films.tsv (name, size in bytes, address; one film a line), update.properties (version,
 * url) and qvod_download.txt (the player's download address).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import javax.imageio.ImageIO;

public class FilmSite {
    static final int FRAME_W = 160, FRAME_H = 120, PITCH_W = 162, PITCH_H = 122, PER_ROW = 10;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                System.out.println("GET " + exchange.getRequestURI());
                System.out.flush();
                answer(exchange, data);
            } catch (RuntimeException | IOException e) {
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("FilmSite listening on " + server.getAddress().getPort());
        System.out.flush();
    }

    static void answer(HttpExchange exchange, Path data) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        switch (exchange.getRequestURI().getPath()) {
            case "/search":
                send(exchange, 200, "application/json", search(data, query.getOrDefault("key", ""),
                        Integer.parseInt(query.getOrDefault("begin", "0")),
                        Integer.parseInt(query.getOrDefault("limit", "50"))).getBytes(StandardCharsets.UTF_8));
                break;
            case "/update":
                Properties update = new Properties();
                try (Reader in = Files.newBufferedReader(data.resolve("update.properties"))) {
                    update.load(in);
                }
                send(exchange, 200, "application/json", ("{\"version\": " + Integer.parseInt(update.getProperty("version"))
                        + ", \"url\": " + json(update.getProperty("url")) + "}").getBytes(StandardCharsets.UTF_8));
                break;
            case "/qvod_download":
                send(exchange, 200, "text/plain", Files.readString(data.resolve("qvod_download.txt")).trim()
                        .getBytes(StandardCharsets.UTF_8));
                break;
            case "/hspic.asp":
                int width = Integer.parseInt(query.getOrDefault("width", "120"));
                send(exchange, 200, "image/png", png(thumbnail(query.getOrDefault("h", ""), width)));
                break;
            case "/hbpic.asp":
                send(exchange, 200, "image/png", png(sheet(query.getOrDefault("h", ""))));
                break;
            default:
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The catalogue's films whose name holds key (ignoring case), from begin, at most limit, as a JSON array. */
    static String search(Path data, String key, int begin, int limit) throws IOException {
        StringBuilder out = new StringBuilder("[");
        int found = 0, listed = 0;
        for (String line : Files.readAllLines(data.resolve("films.tsv"), StandardCharsets.UTF_8)) {
            String[] film = line.split("\t");
            if (film.length < 3 || !film[0].toLowerCase().contains(key.toLowerCase())) continue;
            if (found++ < begin || listed >= limit) continue;
            out.append(listed++ == 0 ? "" : ", ").append("{\"url\": ").append(json(film[2]))
                    .append(", \"name\": ").append(json(film[0])).append(", \"size\": ").append(Long.parseLong(film[1])).append('}');
        }
        return out.append(']').toString();
    }

    /** A JSON string, everything outside printable ASCII escaped, so the reader's charset does not matter. */
    static String json(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    /** A thumbnail width pixels wide (4:3), coloured from the hash. */
    static BufferedImage thumbnail(String hash, int width) {
        BufferedImage image = new BufferedImage(width, Math.max(1, width * 3 / 4), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(frameColour(hash, 0));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        return image;
    }

    /** A picture sheet of 2 to 4 rows of frames, each frame a colour of its own, on a black ground. */
    static BufferedImage sheet(String hash) {
        int rows = 2 + Math.floorMod(hash.hashCode(), 3);
        BufferedImage image = new BufferedImage(PER_ROW * PITCH_W, rows * PITCH_H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < rows * PER_ROW; i++) {
            g.setColor(frameColour(hash, i));
            g.fillRect(i % PER_ROW * PITCH_W, i / PER_ROW * PITCH_H, FRAME_W, FRAME_H);
        }
        g.dispose();
        return image;
    }

    /** The hash sets the first frame's hue; each next frame turns the hue on by 0.37 of the circle. */
    static Color frameColour(String hash, int frame) {
        float hue = Math.floorMod(hash.hashCode(), 360) / 360f + frame * 0.37f;
        return Color.getHSBColor(hue - (float) Math.floor(hue), 0.7f, 0.9f);
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
