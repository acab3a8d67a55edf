/*
 * Main screen of a VPN client. When the class loads, it generates the app's RSA key pair. It
 * publishes keys, host and API token as static fields for VpnHelper and the proxy, and moves
 * between IDLE, CONNECTING and CONNECTED. Connecting runs VpnHelper.startVpn on a worker thread.
 * Back on the main thread, it starts a ProxyServer built from local port 46224,
 * VpnHelper.proxyHost and the port in host; disconnect stops that server. onCreate must run first:
 * it sets VpnHelper.appContext and the token, and finds the views setState writes to.
 */
package net.rennolio.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.rennolio.proxy.ProxyParams;
import net.rennolio.proxy.ProxyServer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

/**
 * The main screen. Holds the keys, the VPN host and the token that VpnHelper and the local proxy
 * use, and shows their dialogs.
 */
public class MainActivity extends AppCompatActivity
{
    /** "name:port" of the VPN service; the load balancer and the proxy host listen on that port. */
    public static String host = "vpn.vpnapp.example:443";
    /** The VPN server's public key, shipped with the app. */
    public static String publicKeyPem =
            "-----BEGIN PUBLIC KEY-----\n" +
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxuu5ER9IrtRp5ac3uwK+\n" +
            "E+ubFiWSNR7Nv47rRn6VYX4BVWfPCFqt+RSZpCXBe3sJmdu+78RwUo4lB2glQKnX\n" +
            "RxNcxnirWjZlm6tHWXrLd5S9ovAuR37zdMMfQwrs2lA3Vv5vXkpkVQdvfibEtnFu\n" +
            "8FNDOJFaqNdM5fhn4TB8hqqDgUg3LZYac93FgeDLnZ7rXrSUYBKO8a++up+x6Os7\n" +
            "aO8A2c57WyDaxRcT1QEwR3J/KFGzlSiCcTi6mVEatcelnBJ/ZJk99NUNubD9DjDj\n" +
            "Zjf+7b3L2iiy9iHCv8neJNB5zhiS3josa1rlNO8PJqk7Zk1GsFWrUe8DhLRJbTZr\n" +
            "cwIDAQAB\n" +
            "-----END PUBLIC KEY-----\n";
    /** The app's own key pair: the public half as PEM text, sent to the servers. */
    public static String publicKey;
    /**
     * The private half of the pair made in the static block; it matches publicKey.
     */
    public static PrivateKey privateKey;
    /**
     * Null until onCreate reads it from VpnHelper.
     */
    public static String apiToken;

    /**
     * Only IDLE accepts a connect and only CONNECTED a disconnect; taps during CONNECTING do
     * nothing.
     */
    private ConnectionState state = ConnectionState.IDLE;
    private ProxyServer proxyServer;
    private TextView statusText;
    private Button connectButton;

    /**
     * Runs once per process, when the class loads, so every instance of this activity and every
     * reader of the static fields see the same pair.
     */
    static
    {
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            // Base64.DEFAULT breaks lines and ends with a newline, so the footer lands on its own
            // line as PEM expects. RsaHelper.encrypt strips headers and whitespace from this same
            // text form.
            publicKey = "-----BEGIN PUBLIC KEY-----\n"
                    + Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT)
                    + "-----END PUBLIC KEY-----\n";
            privateKey = pair.getPrivate();
        }
        catch (NoSuchAlgorithmException e)
        {
            // A runtime without RSA key generation makes the class fail to load, wrapped in
            // ExceptionInInitializerError.
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(newBase);
        // MultiDex.install loads the secondary dex files on runtimes without built-in multidex; it
        // belongs right after the base context is attached.
        MultiDex.install(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Stored statically, so VpnHelper uses this activity as its context from here on.
        VpnHelper.appContext = this;
        apiToken = VpnHelper.getApiToken();

        findViewById(R.id.serverButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(MainActivity.this, ServerListActivity.class));
            }
        });
        statusText = findViewById(R.id.statusText);
        connectButton = findViewById(R.id.connectButton);
        connectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap during CONNECTING matches neither branch, so a second connect cannot start
                // while one is pending.
                if (state == ConnectionState.IDLE)
                {
                    connect();
                }
                else if (state == ConnectionState.CONNECTED)
                {
                    disconnect();
                }
            }
        });
        // Sets the first labels; setState relies on statusText and connectButton, which are found
        // just above.
        setState(ConnectionState.IDLE);
    }

    /** Runs VpnHelper.startVpn off the main thread; once connected, starts the local tunnel proxy. */
    private void connect()
    {
        // Set before the worker starts, so further taps are ignored until it reports back.
        setState(ConnectionState.CONNECTING);
        // The worker posts its result to this main-looper handler, because the views and
        // proxyServer must only be touched on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean started;
                try
                {
                    // Blocking call kept off the main thread; any exception counts as a failed
                    // start.
                    started = VpnHelper.startVpn(MainActivity.this);
                }
                catch (Exception e)
                {
                    DebugLog.log("ExampleNET-Proxy", "Connect failed: " + e);
                    started = false;
                }
                // Copied into a final local so the inner Runnable can read it.
                final boolean connected = started;
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (connected)
                        {
                            // 46224 is the port of the config's "http-proxy 127.0.0.1 46224" line.
                            proxyServer = new ProxyServer(new ProxyParams(46224, VpnHelper.proxyHost, Integer.parseInt(host.split(":")[1])));
                            proxyServer.start();
                            setState(ConnectionState.CONNECTED);
                        }
                        else
                        {
                            // A failed or thrown start returns the screen to IDLE, so connect can
                            // be tried again.
                            setState(ConnectionState.IDLE);
                        }
                    }
                });
            }
        }).start();
    }

    private void disconnect()
    {
        // Only reached from CONNECTED, which is set only after proxyServer is assigned, so it is
        // not null here.
        proxyServer.stop();
        proxyServer = null;
        setState(ConnectionState.IDLE);
    }

    private void setState(ConnectionState newState)
    {
        state = newState;
        // Shows the constant's name as is, for example CONNECTING.
        statusText.setText(newState.name());
        connectButton.setText(newState == ConnectionState.CONNECTED ? "Disconnect" : "Connect");
    }

    public static void showLimitOrErrorDialog(Context context, String message)
    {
        // Always cancelable; limit messages and error messages look the same.
        showDialog(context, message, true);
    }

    public static void showErrorDialog(Context context, String message, boolean cancelable)
    {
        showDialog(context, message, cancelable);
    }

    /** VpnHelper calls from its own thread, so the dialog is shown on the main thread. */
    private static void showDialog(final Context context, final String message, final boolean cancelable)
    {
        // Each call posts a new dialog, so two calls in a row show two dialogs.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setCancelable(cancelable)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }
}
