/*
 * Stand-in for the video cache proxy the SDK embeds (AndroidVideoCache's HttpProxyCacheServer,
 * under the SDK's package; no registry serves it). A small working replacement: an HTTP server on
 * 127.0.0.1 at a free port. getProxyUrl(url) gives the loopback URL for a remote video; a GET on it
 * is answered from the cache folder (cache/video-cache) when the video's file is whole there, and
 * otherwise from the remote, whose bytes are written to the cache as they are passed on. Once the
 * whole body is in, the file is kept under the MD5 of the URL, isCached(url) turns true, the URL's
 * listeners hear of it, and the least recently used files beyond maxCacheFilesCount are deleted.
 * Range requests are not served: every answer is the whole body. A remote that fails is answered
 * with 502.
 */
package com.nordenor.android.sdk.video.cache;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HttpProxyCacheServer {
    private static final String PARTIAL = ".download";

    private final File cacheRoot;
    private final int maxCacheFilesCount;
    private final ServerSocket serverSocket;
    private final Map<String, List<CacheListener>> listeners = new ConcurrentHashMap<>();

    private HttpProxyCacheServer(Builder builder) {
        cacheRoot = builder.cacheRoot;
        maxCacheFilesCount = builder.maxCacheFilesCount;
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException("Error starting local proxy server", e);
        }
        Thread accepter = new Thread(this::accept, "VideoCacheProxy");
        accepter.setDaemon(true);
        accepter.start();
    }

    public String getProxyUrl(String url) {
        try {
            // This stub always gives the loopback URL, while AndroidVideoCache gives the cached
            // file's file URI once the video is whole.
            return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isCached(String url) {
        return cacheFile(url).exists();
    }

    public void registerCacheListener(CacheListener listener, String url) {
        listeners.computeIfAbsent(url, u -> new CopyOnWriteArrayList<>()).add(listener);
    }

    private File cacheFile(String url) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : md5) {
                name.append(String.format("%02x", b));
            }
            // The file name here is the bare hex MD5, while AndroidVideoCache's default name
            // generator also appends the URL's extension.
            return new File(cacheRoot, name.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                new Thread(() -> serve(socket), "VideoCacheProxyClient").start();
            }
        } catch (IOException e) {
            // The server socket is gone: nothing more is served.
        }
    }

    private void serve(Socket socket) {
        File partial = null;
        try (Socket client = socket) {
            BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] requestLine = request.readLine().split(" ");
            while (!request.readLine().isEmpty()) {
                // The request's headers are not used.
            }
            String url = URLDecoder.decode(requestLine[1].substring(1), "UTF-8");
            OutputStream out = client.getOutputStream();
            File file = cacheFile(url);
            if (file.exists()) {
                file.setLastModified(System.currentTimeMillis());
                try (InputStream in = new FileInputStream(file)) {
                    respond(out, "200 OK", file.length(), "video/mp4");
                    copy(in, out, null);
                }
                return;
            }
            HttpURLConnection remote = (HttpURLConnection) new URL(url).openConnection();
            if (remote.getResponseCode() / 100 != 2) {
                respond(out, "502 Bad Gateway", 0, null);
                return;
            }
            cacheRoot.mkdirs();
            // Each request downloads the video separately into its own temp file, while
            // AndroidVideoCache has all clients of one URL share a single download.
            partial = File.createTempFile(file.getName(), PARTIAL, cacheRoot);
            long length = remote.getContentLengthLong();
            long copied;
            try (InputStream in = remote.getInputStream(); OutputStream cache = new FileOutputStream(partial)) {
                respond(out, "200 OK", length, remote.getContentType());
                copied = copy(in, out, cache);
            }
            if ((length < 0 || copied == length) && partial.renameTo(file)) {
                trim();
                for (CacheListener listener : listeners.getOrDefault(url, Collections.emptyList())) {
                    // Listeners are called once here, at 100, on the client thread;
                    // AndroidVideoCache also reports the rising percentage during the download, on
                    // the main thread.
                    listener.onCacheAvailable(file, url, 100);
                }
            }
        } catch (IOException | RuntimeException e) {
            // The client or the remote went away, or the request was not one for a proxied URL.
        } finally {
            if (partial != null) {
                // A broken download is discarded here, while AndroidVideoCache keeps its .download
                // file and resumes from it.
                partial.delete();
            }
        }
    }

    private static void respond(OutputStream out, String status, long length, String contentType) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\n"
                + (length >= 0 ? "Content-Length: " + length + "\r\n" : "")
                + (contentType != null ? "Content-Type: " + contentType + "\r\n" : "")
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** Copies in to out, and to cache when given; returns the count of bytes copied. */
    private static long copy(InputStream in, OutputStream out, OutputStream cache) throws IOException {
        byte[] buffer = new byte[8192];
        long copied = 0;
        for (int n; (n = in.read(buffer)) > 0; copied += n) {
            out.write(buffer, 0, n);
            if (cache != null) {
                cache.write(buffer, 0, n);
            }
        }
        out.flush();
        return copied;
    }

    /** Keeps the maxCacheFilesCount most recently used whole files. */
    private synchronized void trim() {
        File[] files = cacheRoot.listFiles(f -> !f.getName().endsWith(PARTIAL));
        if (files != null && files.length > maxCacheFilesCount) {
            Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
            for (int i = maxCacheFilesCount; i < files.length; i++) {
                files[i].delete();
            }
        }
    }

    public static final class Builder {
        private final File cacheRoot;
        /**
         * The count stays 0 unless it is set, so trim then deletes every whole file;
         * AndroidVideoCache's builder limits the cache to 512 MB in total by default.
         */
        private int maxCacheFilesCount;

        public Builder(Context context) {
            cacheRoot = new File(context.getCacheDir(), "video-cache");
        }

        public Builder maxCacheFilesCount(int count) {
            maxCacheFilesCount = count;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(this);
        }
    }
}
