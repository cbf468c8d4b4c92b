/*
 * Answers image lookups on a loopback port from a folder's PNG files, repeats one URL for all five
 * sizes, sends the not-found JSON with status 200, and counts every request in its public
 * counters.
 */
package com.player.emp.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the online music-metadata image service that ArtistImageFetcher asks: a plain HTTP
 * server on 127.0.0.1 (a free port) answering from a folder of PNG files.
 * - GET /?method=artist.getinfo&artist=A -> {"artist":{"image":[..., {"#text":url,"size":"mega"}]}}
 *   when the folder holds "A.png";
 * - GET /?method=album.getinfo&artist=A&album=B -> {"album":{"image":[...]}} for "A - B.png", else
 *   "B.png" (only "B.png" when no artist is given);
 * - otherwise the service's not-found error JSON {"error":6,"message":...}.
 * The image URLs point back here: GET /images/<file name> serves the file as image/png.
 * Store getBaseUrl() in the "image_service_url" setting ("settings" preferences) to use it.
 */
public class ImageServiceStandIn {

    /**
     * How many lookups and image downloads the service has received, and how many of the lookups
     * were of artists.
     */
    public final AtomicInteger lookups = new AtomicInteger(), downloads = new AtomicInteger(),
            artistLookups = new AtomicInteger();
    private final File folder;
    private HttpServer server;

    public ImageServiceStandIn(File folder) {
        this.folder = folder;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::lookup);
        server.createContext("/images/", this::image);
        server.start();
    }

    /**
     * The base URL to store in the "image_service_url" setting.
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void lookup(HttpExchange exchange) throws IOException {
        lookups.incrementAndGet();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        String method = String.valueOf(params.get("method"));
        String artist = params.get("artist");
        String album = params.get("album");
        String key = null;
        File file = null;
        if (method.equals("artist.getinfo") && artist != null) {
            artistLookups.incrementAndGet();
            key = "artist";
            file = png(artist);
        } else if (method.equals("album.getinfo") && album != null) {
            key = "album";
            file = artist != null ? png(artist + " - " + album) : null;
            if (file == null)
                file = png(album);
        }
        String json;
        if (file == null) {
            json = "{\"error\":6,\"message\":\"Not found\"}";
        } else {
            String url = getBaseUrl() + "images/" + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
            StringBuilder images = new StringBuilder();
            for (String size : new String[]{"small", "medium", "large", "extralarge", "mega"}) {
                images.append(images.length() == 0 ? "" : ",")
                        .append("{\"#text\":\"").append(url).append("\",\"size\":\"").append(size).append("\"}");
            }
            json = "{\"" + key + "\":{\"image\":[" + images + "]}}";
        }
        send(exchange, 200, "application/json", json.getBytes("UTF-8"));
    }

    private void image(HttpExchange exchange) throws IOException {
        downloads.incrementAndGet();
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        File file = name.contains("/") ? null : png(name.substring(0, Math.max(0, name.length() - 4)));
        if (file == null || !file.getName().equals(name))
            send(exchange, 404, "text/plain", new byte[0]);
        else
            send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
    }

    /**
     * The folder's "<name>.png", or null when there is none.
     */
    private File png(String name) {
        File file = new File(folder, name + ".png");
        return !name.contains("/") && file.isFile() ? file : null;
    }

    private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
