/*
 * Runs MainActivity's connect flow end to end against a local VpnBackend and an echo server. The
 * backend accepts one token, is built with CONFIG, and sends tunnels to the echo address. After
 * connecting, the app is expected to write three config files, import one profile and open a local
 * proxy whose CONNECT tunnel reaches the echo target. startBackend seeds android_id, which shows
 * up uppercased as the profile password. awaitState polls the status text while idling the looper,
 * because the connect work runs on real threads. Other tests check the dialogs for an unknown
 * token, a stopped backend and a missing network, and check that a standalone ProxyServer closes
 * its client when the remote fails.
 */
package net.rennolio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import net.rennolio.proxy.ProxyParams;
import net.rennolio.proxy.ProxyServer;
import net.rennolio.stub.VpnBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Its http-proxy port is the one the local proxy listens on and tunnelClient dials.
     */
    private static final String CONFIG = "client\ndev tun\nremote fr1.vpnapp.example 1194\nhttp-proxy 127.0.0.1 46224\nauth-user-pass";
    private ServerSocket echo;
    /**
     * Counted down when the echo thread's socket ends, on close or on error, so the test can wait
     * for the far side of the tunnel to close.
     */
    private final CountDownLatch echoClosed = new CountDownLatch(1);
    private VpnBackend backend;

    @Before
    public void startBackend() throws Exception {
        // Port 0 picks a free port; the socket is bound to loopback with a backlog of 50.
        echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Serves one connection only, writing back each chunk it reads until end of stream.
            try (Socket s = echo.accept()) {
                InputStream in = s.getInputStream();
                byte[] buf = new byte[1024];
                int read;
                while ((read = in.read(buf)) != -1) {
                    s.getOutputStream().write(buf, 0, read);
                }
            } catch (Exception e) {
                // closed
            }
            echoClosed.countDown();
        }).start();
        backend = new VpnBackend(443, "127.0.0.1", "127.0.0.2", "fr1.vpnapp.example",
                Collections.singleton("tok-1"), CONFIG, (InetSocketAddress) echo.getLocalSocketAddress());
        backend.start();
        // Read back uppercased as the imported profile's password.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", "a1b2");
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
        echo.close();
    }

    private MainActivity mainWithToken(String token) {
        // commit writes synchronously, so the token is stored before the activity reads it during
        // setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("RennolioPrefs", Context.MODE_PRIVATE).edit().putString("apiToken", token).commit();
        return Robolectric.setupActivity(MainActivity.class);
    }

    private String awaitState(MainActivity main, String expected) throws InterruptedException {
        TextView status = main.findViewById(R.id.statusText);
        // Polls up to 100 rounds of 50 ms, about five seconds. It returns whatever text is shown
        // at the end, so callers assert on the result.
        for (int i = 0; i < 100 && !status.getText().toString().equals(expected); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return status.getText().toString();
    }

    private static Socket tunnelClient() throws Exception {
        // Retries refused connects every 50 ms, about two seconds in all, because the proxy may
        // not be listening yet.
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", 46224);
            } catch (ConnectException e) {
                if (i > 40) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    private static String readHead(InputStream in) throws Exception {
        StringBuilder head = new StringBuilder();
        int c;
        // Reads one byte at a time so that nothing after the blank line is consumed; each byte is
        // taken as one char.
        while (!head.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1) {
            head.append((char) c);
        }
        return head.toString();
    }

    @Test
    public void connectWritesConfigsImportsProfileAndTunnels() throws Exception {
        MainActivity main = mainWithToken("tok-1");
        main.findViewById(R.id.connectButton).performClick();
        // CONNECTING is shown right after the click, before the background work finishes.
        assertEquals("CONNECTING", ((TextView) main.findViewById(R.id.statusText)).getText().toString());
        assertEquals("CONNECTED", awaitState(main, "CONNECTED"));
        assertEquals("fr1.vpnapp.example", VpnHelper.proxyHost);

        String dir = "/data/data/net.rennolio.app/hswww/";
        String handset = new String(Files.readAllBytes(Paths.get(dir + "config.ovpn")));
        // The handset copy puts its own proxy address on the http-proxy line, followed directly by
        // the script-security and DNS lines.
        assertTrue(handset.contains("http-proxy 192.168.43.1 46224\nscript-security 2\ndhcp-option DNS 1.1.1.1"));
        String win = new String(Files.readAllBytes(Paths.get(dir + "config-win.ovpn")));
        assertTrue(win.contains("management 127.0.0.1 7505") && win.contains("auth-user-pass auth"));
        assertTrue(new String(Files.readAllBytes(Paths.get(dir + "config-win-usb.ovpn"))).contains("http-proxy 192.168.42.129 46224"));

        assertEquals(1, ProfileManager.getInstance(main).getProfiles().size());
        VpnProfile profile = ProfileManager.getInstance(main).getProfiles().get(0);
        assertEquals("Server", profile.mName);
        assertEquals("A1B2", profile.mPassword);
        assertEquals("1.1.1.1", profile.mDNS1);
        assertEquals("1.0.0.1", profile.mDNS2);
        assertTrue(profile.mOverrideDNS);
        assertEquals("fr1.vpnapp.example 1194", profile.options.get("remote"));

        // The 200 reply and the echoed ping show that bytes go through the proxy to the echo
        // target and come back.
        try (Socket client = tunnelClient()) {
            client.getOutputStream().write("CONNECT fr1.vpnapp.example:1194 HTTP/1.1\r\nHost: fr1.vpnapp.example\r\n\r\n".getBytes());
            assertEquals("HTTP/1.1 200 Connection established\r\n\r\n", readHead(client.getInputStream()));
            client.getOutputStream().write("ping".getBytes());
            byte[] back = new byte[4];
            new DataInputStream(client.getInputStream()).readFully(back);
            assertArrayEquals("ping".getBytes(), back);
        }
        // The client closing ends the tunnel through to the echo target.
        assertTrue(echoClosed.await(5, TimeUnit.SECONDS));

        // A second click on the same button disconnects and is expected to stop the proxy.
        main.findViewById(R.id.connectButton).performClick();
        assertEquals("IDLE", awaitState(main, "IDLE"));
        // Gives the listener time to close before the port is probed.
        Thread.sleep(200);
        // Reaching the body means the port still accepted a connection, which fails the test; a
        // refused connect is the pass.
        try (Socket refused = new Socket("127.0.0.1", 46224)) {
            throw new AssertionError("the proxy still listens");
        } catch (ConnectException expected) {
            // stopped
        }
    }

    /**
     * Each failure returns the screen to IDLE with an alert; the latest dialog's message is
     * returned.
     */
    private String dialogAfterConnect(MainActivity main) throws Exception {
        main.findViewById(R.id.connectButton).performClick();
        assertEquals("IDLE", awaitState(main, "IDLE"));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void refusedTokenNoNetworkAndBackendDownShowTheirDialogs() throws Exception {
        MainActivity main = mainWithToken("tok-unknown");
        assertEquals("Unknown token, please sign in again.", dialogAfterConnect(main));

        backend.stop();
        // With the backend stopped, only the start of the message is fixed.
        assertTrue(dialogAfterConnect(main).startsWith("Something went wrong. Please try connecting again."));

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes connect show the connectivity message.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("You have to enable Data or Wifi on your device.", dialogAfterConnect(main));
    }

    @Test
    public void proxyClosesClientWhenRemoteIsDown() throws Exception {
        // A standalone proxy on the tunnel port whose remote, port 9 on loopback, the test expects
        // to fail.
        ProxyServer proxy = new ProxyServer(new ProxyParams(46224, "127.0.0.1", 9));
        proxy.start();
        try (Socket client = tunnelClient()) {
            client.getOutputStream().write("CONNECT x HTTP/1.1\r\nHost: x\r\n\r\n".getBytes());
            client.setSoTimeout(5000);
            // read returning -1 within 5 s means the proxy closed the client; a timeout would
            // throw instead.
            assertEquals(-1, client.getInputStream().read());
        } finally {
            proxy.stop();
        }
    }
}
