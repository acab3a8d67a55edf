/*
 * Stand-in for the ad server the SDK talks to (ad services are not rebuilt): an HTTP server on
 * 127.0.0.1 at a free port, whose url() is what the SDK's AD_SERVER_URL setting is set to. It answers
 * every GET with 200 and an empty JSON object, or 404 for the paths it was told are missing; it
 * keeps each request in order, so the requests of a path can be counted, and gives a client that
 * sends no cookie one for 30 days. A path ending in .mp4 is answered with a short video: a minimal
 * MP4 file made in code (ftyp, a moov whose mvhd header gives VIDEO_MS, and a 16 KB mdat) that
 * holds no track, as nothing here decodes one. Ad responses are not served yet.
 */
package com.nordenor.android.sdk.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer implements Closeable {
    /** A request as received: its path and headers. */
    public static class Request {
        public final String path;
        public final Headers headers;

        Request(String path, Headers headers) {
            this.path = path;
            this.headers = headers;
        }
    }

    /** The duration of the video this server serves, in ms. */
    public static final int VIDEO_MS = 3000;
    private static final byte[] VIDEO = video();

    /** The cookie this server sets, as name=value. */
    public final String cookie = "uid=" + UUID.randomUUID();
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final List<String> missing;
    private final HttpServer server;

    public AdServer(String... missingPaths) throws IOException {
        missing = Arrays.asList(missingPaths);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int count(String path) {
        return (int) requests.stream().filter(r -> r.path.equals(path)).count();
    }

    private static byte[] video() {
        ByteBuffer mp4 = ByteBuffer.allocate(20 + 116 + 8 + 16384);
        mp4.putInt(20).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200).put("isom".getBytes(StandardCharsets.US_ASCII));
        // mvhd, version 0: creation and modification times 0, time scale 1000, duration, rate 1.0, volume 1.0.
        mp4.putInt(116).put("moov".getBytes(StandardCharsets.US_ASCII)).putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII))
                .putInt(0).putInt(0).putInt(0).putInt(1000).putInt(VIDEO_MS).putInt(0x10000).putShort((short) 0x100);
        mp4.position(20 + 116);
        mp4.putInt(8 + 16384).put("mdat".getBytes(StandardCharsets.US_ASCII));
        return mp4.array();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(new Request(path, exchange.getRequestHeaders()));
        if (!exchange.getRequestHeaders().containsKey("Cookie")) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/; Expires="
                    + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusDays(30)));
        }
        boolean video = path.endsWith(".mp4");
        byte[] body = missing.contains(path) ? new byte[0] : video ? VIDEO : "{}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", video ? "video/mp4" : "application/json");
        exchange.sendResponseHeaders(missing.contains(path) ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
