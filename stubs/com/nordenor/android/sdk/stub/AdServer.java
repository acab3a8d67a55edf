/*
 * Stand-in for the ad server the SDK talks to (ad services are not rebuilt): an HTTP server on
 * 127.0.0.1 at a free port, whose url() is what the SDK's AD_SERVER_URL setting is set to. It answers
 * every GET with 200 and an empty JSON object, or 404 for the paths it was told are missing; it
 * keeps each request in order, so the requests of a path can be counted, and gives a client that
 * sends no cookie one for 30 days. A path ending in .mp4 is answered with a short video: a minimal
 * MP4 file made in code (ftyp, a moov whose mvhd header gives VIDEO_MS, and a 16 KB mdat) that
 * holds no track, as nothing here decodes one.
 * Native ad requests (path /ads-api-native) are answered with an ad of its own in the shape of
 * NativeTestAds, a new banner id each time (from 1001), whose beacon, click, image and video urls
 * point at this server; or, while failure is set, with an error answer carrying that message. An
 * ad that names a support network (network) carries, instead of its assets, the network's
 * parameters: the network's ad, whose image, tracking and click urls are under /pn/ here, or an
 * error (networkFailure). Its images (paths ending in .png) are a 4x4 square of one colour made in
 * code.
 */
package com.nordenor.android.sdk.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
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
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class AdServer implements Closeable {
    /** A request as received: its path, query and headers. */
    public static class Request {
        public final String path;
        public final String query;
        public final Headers headers;

        Request(String path, String query, Headers headers) {
            this.path = path;
            this.query = query;
            this.headers = headers;
        }
    }

    /** The duration of the video this server serves, in ms. */
    public static final int VIDEO_MS = 3000;
    private static final byte[] VIDEO = video();
    /** While set, native ad requests get an error answer with this message. */
    public volatile String failure;
    /** The support network the next ad names (then cleared): its ad comes in the network's parameters. */
    public volatile String network;
    /** While set, a support network's parameters carry this error instead of its ad. */
    public volatile String networkFailure;
    /** How long the support network's ad view must be shown before the network counts its impression, in ms. */
    public volatile int networkViewMs;
    /** The refresh interval, in seconds, the ads carry; none while negative. */
    public volatile int refreshInterval = -1;
    private final AtomicInteger bannerIds = new AtomicInteger(1000);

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
        requests.add(new Request(path, exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders()));
        if (!exchange.getRequestHeaders().containsKey("Cookie")) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/; Expires="
                    + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusDays(30)));
        }
        boolean png = path.endsWith(".png");
        boolean video = path.endsWith(".mp4");
        byte[] body = missing.contains(path) ? new byte[0] : png ? image() : video ? VIDEO
                : (path.equals("/ads-api-native") ? nativeAd() : "{}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", png ? "image/png" : video ? "video/mp4" : "application/json");
        exchange.sendResponseHeaders(missing.contains(path) ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String nativeAd() {
        if (failure != null) {
            return "{\"type\":\"error\",\"message\":\"" + failure + "\"}";
        }
        int b = bannerIds.incrementAndGet();
        String u = url();
        String n = network;
        network = null;
        return "{\"type\":\"native\",\"version\":\"1.0\",\"beacons\":["
                + "{\"type\":\"impression\",\"url\":\"" + u + "/impression?b=" + b + "\"},"
                + "{\"type\":\"click\",\"url\":\"" + u + "/click?b=" + b + "\"}],"
                + "\"bannerId\":" + b + ",\"placementId\":7,"
                + (refreshInterval >= 0 ? "\"refreshInterval\":" + refreshInterval + "," : "")
                + (n != null ? "\"network\":\"" + n + "\",\"networkParams\":" + networkParams(b) + "}"
                : "\"title\":\"Ad " + b + "\",\"description\":\"Description " + b
                + "\",\"ctaText\":\"Install\",\"advertiser\":\"Stand-in\",\"rating\":4.5,"
                + "\"icons\":[{\"width\":4,\"height\":4,\"url\":\"" + u + "/icon.png\"}],"
                + "\"images\":[{\"width\":4,\"height\":4,\"url\":\"" + u + "/image.png\"}],"
                + "\"videos\":[{\"width\":4,\"height\":4,\"url\":\"" + u + "/video.mp4\"}],"
                + "\"clickUrl\":\"" + u + "/landing?b=" + b + "\"}");
    }

    /** The support network's ad, its urls under /pn/ on this server; or, while networkFailure is set, that error. */
    private String networkParams(int b) {
        if (networkFailure != null) {
            return "{\"error\":\"" + networkFailure + "\"}";
        }
        String u = url() + "/pn/";
        return "{\"title\":\"Network ad " + b + "\",\"description\":\"Network description " + b + "\",\"cta\":\"Get\","
                + "\"rating\":4,\"icon\":\"" + u + "icon.png\",\"banner\":\"" + u + "banner.png\",\"contentInfoIcon\":\"" + u
                + "info.png\",\"contentInfoUrl\":\"" + u + "info?b=" + b + "\",\"clickUrl\":\"" + u + "click?b=" + b
                + "\",\"impressionUrl\":\"" + u + "impression?b=" + b + "\",\"viewMs\":" + networkViewMs + "}";
    }

    private static byte[] image() throws IOException {
        BufferedImage square = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 16; i++) {
            square.setRGB(i % 4, i / 4, 0x3366CC);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(square, "png", png);
        return png.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
