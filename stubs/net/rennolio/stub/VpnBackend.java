/*
 * Stand-in for the VPN backend (not rebuilt): the load balancer, the config service and the tunnel
 * end, written from what VpnHelper and ProxyConnection send and expect. The load balancer listens on
 * lbAddress, the proxy host (config service and tunnel end) on proxyAddress, both on the port of
 * MainActivity.host; a hosts file (stubs/hosts, -Djdk.net.hosts.file) points the app's names there.
 *
 * Each request: a header holding "Authorization: Bearer <base64 of the app's PEM public key>",
 * answered with "OK"; then a base64 block ended by a blank line, encrypted for SERVER_PRIVATE_KEY.
 */
package net.rennolio.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class VpnBackend {
    /** The private half of MainActivity.publicKeyPem. */
    static final String SERVER_PRIVATE_KEY =
            "-----BEGIN PRIVATE KEY-----\n" +
            "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQDG67kRH0iu1Gnl\n" +
            "pze7Ar4T65sWJZI1Hs2/jutGfpVhfgFVZ88IWq35FJmkJcF7ewmZ277vxHBSjiUH\n" +
            "aCVAqddHE1zGeKtaNmWbq0dZest3lL2i8C5HfvN0wx9DCuzaUDdW/m9eSmRVB29+\n" +
            "JsS2cW7wU0M4kVqo10zl+GfhMHyGqoOBSDctlhpz3cWB4MudnutetJRgEo7xr766\n" +
            "n7Ho6zto7wDZzntbINrFFxPVATBHcn8oUbOVKIJxOLqZURq1x6WcEn9kmT301Q25\n" +
            "sP0OMONmN/7tvcvaKLL2IcK/yd4k0HnOGJLeOixrWuU07w8mqTtmTUawVatR7wOE\n" +
            "tEltNmtzAgMBAAECggEAIiMsBHs47v/3GHllAAwNcL+7Qsa527Hon1o4mEV6/1sv\n" +
            "gWeqSQW+24Mkht4P4VARKr1ifCVbHV/VjPrbgchj8IerIUhuJ7I0J83yFbIUHvaA\n" +
            "wOi1GIH55+zgfZHvadvgU2ag2C6uH0WCZcTjd2fqIQY5AAk55MXmJYVG1oeKp1Vo\n" +
            "aS5jEgcRqMQY2OvHwlTfgIAeBnIMwYTNOgBXrzNPrqX8ZgLLbELUPBlTu/twHEwf\n" +
            "lp4G75KAn6ofiNumfJ4yJHubNehhgXPV2sN2hPqByHizzN258Km5A1xrVYtHqRUQ\n" +
            "x/EQiIy3+Y2HNSb/AJjMo8kqYcPp4hfCb8UK72Dn6QKBgQDsK5k9j7DqY5dMlviD\n" +
            "9dZnZGurJheOh7Cv7WxkGPQD9AwWlctSFtzczI8Gt/sVzoKOb7bTEYqqj1HFm3Xg\n" +
            "fBiXxqMmpSoZNwi+zOTTqV8NgZHgaXuBUzlvFC0DQ7dOSUK9YFG39bp8unk4UcS9\n" +
            "GjFoprXG2LG/LtSMDCwJu/xuNwKBgQDXn3Vh5q8Lgxz8l9vQVh93/x5y2mzrQWwj\n" +
            "J6o3xEoA2jS4JQeFhKzdyZthMBJHXUbNILm01/vjzkPAaaa1YeNXyycEZ34Wp97x\n" +
            "beq/M2dRCLcMNA7JNZ1xynqdtQ27WMta2X0Bbf1urXSyuLumY8lCSjEXTL3+Erkg\n" +
            "PHnklzaupQKBgCX20DhkK9VR0xV9w087Ko8ORnyJsAm6aD2vldf1Zuxnw7WxuLBm\n" +
            "enSH8Ynr81HLE5OgA6ykSj0mssdoOSev6ygix0FEFaNeBGrfdv1LYbtDE9cWPcNJ\n" +
            "RJdFkALRVNshzbexjxFaT/MS6r+R7WVUm5KuEdR4KwKHnaUxo7ag4HA7AoGAfkzV\n" +
            "AQeSuPeP3xVEmIAZ5rv1Jelzq0mjAeSV/BxqDJ3EC6kFAtx4NWGGNiNmUY79jeIB\n" +
            "ZUCuNv33CZnZIJ26AQ7qR9YnMTYbjOeJfX2qovir3+YOUyWol6K2t/H5nSeh1hFW\n" +
            "+6Nls5K+rIEwyYHhvYafwroc/9oPviYucAty6FECgYEAxaWUjTl8dxF/ZWIESTXp\n" +
            "q8SSEAMovBFVSOQOy6IA/507oLzn9wxJ1UbbQXZlYxjq8zByRzFPQaqW0MkSsl+s\n" +
            "us3LpjE02TQ3ruYdAlOBEjXiOD1USPSt8VSdK0dlVdD0RllP8i7h2M//mGyo+nUv\n" +
            "cb7nOccQuIRMOy4O98DphWQ=\n" +
            "-----END PRIVATE KEY-----\n";
    private static final Pattern BEARER = Pattern.compile("Authorization: Bearer ([A-Za-z0-9+/=]*)");

    private final int port;
    private final String lbAddress;
    private final String proxyAddress;
    private final String proxyHostName;
    private final Set<String> tokens;
    private final String config;
    private final InetSocketAddress target;
    private final List<ServerSocket> sockets = new ArrayList<>();
    private final List<Thread> listeners = new ArrayList<>();

    /**
     * @param proxyHostName the name the load balancer hands out; it must resolve to proxyAddress
     * @param tokens the API tokens it accepts
     * @param config the OpenVPN config the config service sends
     * @param target where the tunnel end relays a client's bytes
     */
    public VpnBackend(int port, String lbAddress, String proxyAddress, String proxyHostName,
                      Set<String> tokens, String config, InetSocketAddress target) {
        this.port = port;
        this.lbAddress = lbAddress;
        this.proxyAddress = proxyAddress;
        this.proxyHostName = proxyHostName;
        this.tokens = tokens;
        this.config = config;
        this.target = target;
    }

    public void start() throws IOException {
        listen(lbAddress, true);
        listen(proxyAddress, false);
    }

    /** Returns once the ports are free: a socket closed during accept is freed when accept ends. */
    public void stop() throws IOException, InterruptedException {
        for (ServerSocket socket : sockets) {
            socket.close();
        }
        for (Thread listener : listeners) {
            listener.join();
        }
    }

    private void listen(String address, final boolean loadBalancer) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(address), port));
        sockets.add(server);
        Thread listener = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve(client, loadBalancer)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        listeners.add(listener);
        listener.start();
    }

    private void serve(Socket client, boolean loadBalancer) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            PublicKey appKey = readAppKey(in);
            writeLine(out, "OK");
            Map<String, String> request = readBlock(in);
            if (loadBalancer) {
                String token = request.get("tz_token");
                String answer = token != null && tokens.contains(token) ? proxyHostName : "MSG:Unknown token, please sign in again.";
                writeLine(out, Base64.getEncoder().encodeToString(rsa(Cipher.ENCRYPT_MODE, appKey, answer.getBytes())));
            } else if ("CONFIG".equals(request.get("tz_service"))) {
                for (String line : config.split("\n")) {
                    writeLine(out, Base64.getEncoder().encodeToString(line.getBytes(StandardCharsets.UTF_8)));
                }
                writeLine(out, "DONE");
            } else if (tokens.contains(request.get("tz_token"))) {
                readLine(in); // the blank line that follows the block
                Socket remote = new Socket(target.getAddress(), target.getPort());
                relay(remote.getInputStream(), out, client, remote);
                relay(in, remote.getOutputStream(), client, remote);
                return;
            }
        } catch (Exception e) {
            System.err.println("VpnBackend: " + e);
        }
        close(client, null);
    }

    /** Reads the request header until its bearer key is whole, and returns that key. */
    private static PublicKey readAppKey(InputStream in) throws Exception {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (true) {
            int read = in.read(buf);
            if (read == -1) {
                throw new IOException("header ended early");
            }
            header.write(buf, 0, read);
            Matcher m = BEARER.matcher(header.toString("UTF-8"));
            if (m.find()) {
                String b64 = m.group(1);
                String pem = new String(Base64.getDecoder().decode(b64.substring(0, b64.length() / 4 * 4)), StandardCharsets.UTF_8);
                if (pem.contains("-----END PUBLIC KEY-----")) {
                    return (PublicKey) key(pem);
                }
            }
        }
    }

    /** Reads base64 lines up to a blank line, decrypts them and splits the "name: value" lines. */
    private static Map<String, String> readBlock(InputStream in) throws Exception {
        StringBuilder b64 = new StringBuilder();
        String line;
        while ((line = readLine(in)) != null && !(line.isEmpty() && b64.length() > 0)) {
            b64.append(line);
        }
        byte[] plain = rsa(Cipher.DECRYPT_MODE, key(SERVER_PRIVATE_KEY), Base64.getMimeDecoder().decode(b64.toString()));
        Map<String, String> fields = new HashMap<>();
        for (String field : new String(plain, StandardCharsets.UTF_8).split("\r\n")) {
            String[] pair = field.split(": ", 2);
            fields.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        return fields;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString("UTF-8");
    }

    private static void writeLine(OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static Key key(String pem) throws Exception {
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
        KeyFactory factory = KeyFactory.getInstance("RSA");
        return pem.contains("PRIVATE") ? factory.generatePrivate(new PKCS8EncodedKeySpec(der)) : factory.generatePublic(new X509EncodedKeySpec(der));
    }

    private static byte[] rsa(int mode, Key key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    private static void relay(final InputStream from, final OutputStream to, final Socket a, final Socket b) {
        new Thread(() -> {
            byte[] buf = new byte[8192];
            try {
                int read;
                while ((read = from.read(buf)) != -1) {
                    to.write(buf, 0, read);
                    to.flush();
                }
            } catch (IOException e) {
                // the other side closed
            }
            close(a, b);
        }).start();
    }

    private static void close(Socket a, Socket b) {
        try {
            a.close();
            if (b != null) {
                b.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
