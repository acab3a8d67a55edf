/*
 * Runs the two-stage socket handshake that obtains an OpenVPN configuration and installs it as a
 * saved profile. startVpn first calls requestProxyHost, which asks the load balancer for a proxy
 * host, then connects to that host on the same port, reads the config line by line, writes three
 * edited copies to app storage and hands the unedited text to the OpenVPN profile manager. Both
 * stages read host, port and keys from static fields of MainActivity, and every helper here uses
 * the static appContext, which must be set first. Failures reach the user through MainActivity
 * dialogs.
 */
package net.rennolio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ProfileManager;

public class VpnHelper
{
    /**
     * Set to true on any exception or server message in requestProxyHost; nothing in this class
     * sets it back to false.
     */
    public static boolean vpnStarted = false;
    public static Context appContext = null;
    /**
     * Holds the last result of requestProxyHost, which may be null, empty or a host name.
     */
    public static String proxyHost = "";

    /**
     * Returns the host the load balancer sends back, null when the server answered with a message
     * that was shown in a dialog, and an empty string on any other outcome.
     */
    public static String requestProxyHost() {
        String reply = "";
        try
        {
            Socket clientSocket = new Socket();
            DebugLog.log("ExampleNET-Proxy", "Connecting to Load Balancer...");
            // The port comes from MainActivity.host in host:port form; a value without a colon
            // throws an index exception, which lands in the catch below.
            clientSocket.connect(new InetSocketAddress("loader.vpnapp.example", Integer.parseInt(MainActivity.host.split(":")[1])), 5000);

            if (clientSocket.isConnected()) {
                RsaHelper rsaHelper = new RsaHelper();
                // Output and input stream from socket
                OutputStream os = clientSocket.getOutputStream();
                InputStreamReader isr = new InputStreamReader(clientSocket.getInputStream());
                BufferedReader br = new BufferedReader(isr);
                // Client sends the initial request
                os.write(
                        String.format("GET / HTTP/1.1\r\nHost: %s\r\nAuthorization: Bearer %s",
                                MainActivity.host.split(":")[0],
                                Base64.encodeToString(MainActivity.publicKey.getBytes(), Base64.DEFAULT)
                                        .replace("\n", "").replace(" ", "").replace("\r", "")).getBytes()
                );
                // No blank line follows the headers; the Base64 key above has line breaks, spaces
                // and carriage returns removed so the Authorization header stays on one line.
                os.flush();
                // Read the response
                String ok = br.readLine();
                // Accepts a first line that contains OK but not HTTP, so a standard status line
                // such as "HTTP/1.1 200 OK" is rejected and the method returns an empty string; a
                // null line throws into the catch.
                if (ok.contains("OK") && !(ok.contains("HTTP"))) {
                    DebugLog.log("ExampleNET-Proxy", "Load Balancer responded with OK.");
                    // Integer division drops the milliseconds, giving whole seconds.
                    long timestamp = System.currentTimeMillis() / 1000;
                    byte[] dataBytes = String.format("tz_server: AUTO\r\n" +
                                    "tz_gps: %s\r\n" +
                                    "tz_token: %s\r\n" +
                                    "hash: 1\r\n" +
                                    "timestamp: %s", URLEncoder.encode("NOT-FOUND"),
                            MainActivity.apiToken, timestamp).getBytes();
                    // Send messages to socket
                    byte[] encrypted = rsaHelper.encrypt(dataBytes,
                            MainActivity.publicKeyPem);
                    // The key-value block was RSA-encrypted with the PEM public key;
                    // Base64.DEFAULT wraps its output across lines, so the trailing blank line
                    // marks the end of the message.
                    String enc = Base64.encodeToString(encrypted, Base64.DEFAULT);
                    os.write((enc + "\r\n\r\n").getBytes());
                    os.flush();
                    // Read the response
                    String msg = br.readLine();
                    // Only the first reply line is decoded, so the whole answer must fit on one
                    // line; a null reply falls through to the empty-string return.
                    if (msg != null) {
                        // Decode it from base64 to string
                        byte[] decoded = Base64.decode(msg.getBytes(), Base64.DEFAULT);
                        // Decrypt it with the key-pair
                        byte[] decrypted = rsaHelper.decrypt(decoded, MainActivity.privateKey);
                        reply = new String(decrypted);
                        // A reply starting with MSG: is text for the user, not a host: every
                        // occurrence of the prefix is removed, the text shown, and null returned
                        // so startVpn does not connect.
                        if (reply.startsWith("MSG:")) {
                            reply = reply.replace("MSG:", "");
                            vpnStarted = true;
                            MainActivity.showLimitOrErrorDialog(appContext, reply);
                            return null;
                        } else {
                            return reply;
                        }
                    }
                }
            } else {
                throw new Exception("Can't connect to load balancer");
            }
        }
        catch (Exception ex)
        {
            // Any failure, including a parse or crypto error, ends here and shows a dialog: a
            // missing active network gets a specific hint, otherwise the exception message is
            // shown and logged.
            vpnStarted = true;
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Only checks that some network is active, not that it reaches the internet.
            boolean isConnected = activeNetwork != null;
            if (!isConnected) {
                MainActivity.showLimitOrErrorDialog(appContext, "You have to enable Data or Wifi on your device.");
            }
            else
            {
                ex.printStackTrace();
                MainActivity.showLimitOrErrorDialog(appContext, "Something went wrong. Please try connecting again. Exception: " + ex.getMessage());
                DebugLog.log("ExampleNET-Proxy", "Load Balancer threw exception: " + ex.getMessage());
            }
            // Return empty host
            return "";
        }

        return "";
    }

    /**
     * Returns false when no proxy host was obtained or the socket is not connected, and true both
     * after a profile is saved and after an empty configuration, which only shows an error dialog.
     * Socket, file and parse exceptions propagate to the caller.
     */
    public static boolean startVpn(Context context) throws Exception {

        // Get a dynamic VPN proxy host
        proxyHost = VpnHelper.requestProxyHost();
        if (proxyHost != null && !proxyHost.isEmpty())
        {
            Socket clientSocket = new Socket();
            DebugLog.log("ExampleNET-Proxy", "Connecting to Proxy...");
            // The proxy is dialled on the same port as the load balancer, taken from
            // MainActivity.host.
            clientSocket.connect(new InetSocketAddress(proxyHost, Integer.parseInt(MainActivity.host.split(":")[1])), 5000);

            if (clientSocket.isConnected()) {
                RsaHelper rsaHelper = new RsaHelper();
                StringWriter conf = new StringWriter();
                OutputStream os = clientSocket.getOutputStream();
                InputStreamReader isr = new InputStreamReader(clientSocket.getInputStream());
                BufferedReader br = new BufferedReader(isr);
                // Unlike the load balancer request, this one puts a blank line between the Host
                // and Authorization headers.
                os.write(
                        String.format("GET / HTTP/1.1\r\nHost: %s\r\n\r\nAuthorization: Bearer %s",
                                MainActivity.host.split(":")[0],
                                Base64.encodeToString(MainActivity.publicKey.getBytes(), Base64.DEFAULT)
                                        .replace("\n", "").replace(" ", "").replace("\r", "")).getBytes()
                );
                os.flush();
                String ok = br.readLine();
                // Same OK-without-HTTP check as in requestProxyHost; a failed check leaves conf
                // empty, which the length test below reports.
                if (ok.contains("OK") && !(ok.contains("HTTP"))) {
                    DebugLog.log("ExampleNET-Proxy", "Server responded with OK.");
                    // Send messages to socket
                    byte[] data = String.format("tz_service: CONFIG").getBytes();
                    byte[] encrypted = rsaHelper.encrypt(data,
                            MainActivity.publicKeyPem);
                    String enc = Base64.encodeToString(encrypted, Base64.DEFAULT);
                    os.write((enc + "\r\n\r\n").getBytes());
                    os.flush();
                    boolean confDone = false;
                    // Each line before one containing DONE is a Base64 chunk decoded and written
                    // as one config line. The stream must send DONE: if it closes first, readLine
                    // returns null and the contains call throws.
                    while (!confDone) {
                        String line = br.readLine();
                        if (line.contains("DONE")) {
                            confDone = true;
                            continue;
                        }
                        conf.write(new String(Base64.decode(line, Base64.DEFAULT)) + "\n");
                    }
                    conf.flush();
                }

                // Empty when the OK check failed or DONE came first; this still returns true
                // although no profile was saved.
                if (conf.toString().length() <= 0) {
                    MainActivity.showErrorDialog(appContext, "Invalid kak", true);
                    return true;
                }

                // Write configurations
                String wwwPath = "/data/data/" + context.getPackageName() + "/hswww";
                // HANDSETS
                String hswwwConfig = conf.toString().replace("http-proxy 127.0.0.1 46224", "http-proxy 192.168.43.1 46224\nscript-security 2\ndhcp-option DNS 1.1.1.1");
                // All three copies go to an hswww folder in the app's data directory; mkdirs
                // creates it if absent and each FileWriter overwrites its file. Each copy replaces
                // the exact local http-proxy line with one at another address plus DNS and
                // script-security options.
                new File(wwwPath).mkdirs();
                FileWriter hswwwFileWriter = new FileWriter(wwwPath + "/config.ovpn");
                hswwwFileWriter.write(hswwwConfig);
                hswwwFileWriter.close();
                // WINDOWS
                String winConfig = conf.toString().replace("http-proxy 127.0.0.1 46224", "http-proxy 192.168.43.1 46224\nmanagement 127.0.0.1 7505\nscript-security 2\ndhcp-option DNS 1.1.1.1")
                        .replace("auth-user-pass", "auth-user-pass auth");
                // The Windows copies also add a management line and give auth-user-pass a file
                // named auth. If the config lacks the exact proxy line, only the auth change is
                // applied.
                FileWriter winFileWriter = new FileWriter(wwwPath + "/config-win.ovpn");
                winFileWriter.write(winConfig);
                winFileWriter.close();
                // WINDOWS over USB tethering
                String winUsbConfig = conf.toString().replace("http-proxy 127.0.0.1 46224", "http-proxy 192.168.42.129 46224\nmanagement 127.0.0.1 7505\nscript-security 2\ndhcp-option DNS 1.1.1.1")
                        .replace("auth-user-pass", "auth-user-pass auth");
                // Same edits as the Windows copy but with the proxy at the USB tethering address.
                FileWriter winUsbFileWriter = new FileWriter(wwwPath + "/config-win-usb.ovpn");
                winUsbFileWriter.write(winUsbConfig);
                winUsbFileWriter.close();


                // The profile is built from the unedited config, so it keeps the original local
                // proxy line.
                ConfigParser parser = new ConfigParser();
                parser.parseConfig(new StringReader(conf.toString()));
                VpnProfile vp = parser.convertProfile();

                ProfileManager profileManager = ProfileManager.getInstance(appContext);

                profileManager.getProfiles().clear();
                vp.mName = "Server";
                // User name and password are device identifiers, the telephony device id and the
                // upper-cased Android id; either can be the text "error".
                vp.mUsername = getDeviceId();
                vp.mPassword = getAndroidId();
                vp.mDNS1 = "1.1.1.1";
                vp.mDNS2 = "1.0.0.1";
                vp.mOverrideDNS = true;

                profileManager.addProfile(vp);
                profileManager.saveProfileList(appContext);
            } else {
                return false;
            }
        }
        else
        {
            return false;
        }
        return true;
    }

    public static String getDeviceId() {
        TelephonyManager telephonyManager;

        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // Only a SecurityException becomes "error"; the method can also return whatever the
            // telephony service gives, including null.
            return telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            return "error";
        }
    }

    public static String getAndroidId()
    {
        try
        {
            // Only a SecurityException becomes "error"; any other exception propagates to the
            // caller.
            return Settings.Secure.getString(appContext.getContentResolver(), "android_id").toUpperCase();
        }
        catch (SecurityException e)
        {
            return "error";
        }
    }

    public static String getApiToken()
    {
        SharedPreferences preferences = VpnHelper.appContext.getSharedPreferences("RennolioPrefs", Context.MODE_PRIVATE);

        // Returns null when no token was stored, in which case PostFetchTask sends the header
        // "Bearer null".
        return preferences.getString("apiToken", null);
    }

    public static String getSerial()
    {
        return Build.SERIAL;
    }
}
