/*
 * Serves one client accepted by ProxyServer on its own thread. It connects to the configured
 * remote host and waits until the client sends something that contains "Host". It then performs a
 * handshake with the remote and answers the client with an HTTP CONNECT success line. Finally it
 * hands the sockets to two StreamPump threads, one per direction, and returns. The pumps call
 * close when either side ends, which closes both sockets and removes the connection from the
 * server.
 */
package net.rennolio.proxy.tunnel;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.rennolio.proxy.ProxyParams;
import net.rennolio.proxy.ProxyServer;
import net.rennolio.proxy.HostNameMapper;
import net.rennolio.app.MainActivity;
import net.rennolio.app.RsaHelper;

public class ProxyConnection extends Thread{
   private Socket remoteSocket;
   private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MMM.dd HH:mm:ss");
   private boolean connected = false;
   private final ProxyParams params;
   private Socket clientSocket;
   private final ProxyServer server;
   private String proxyHost;

   public ProxyConnection(ProxyParams params, Socket clientSocket, String proxyHost, ProxyServer server) {
      this.params = params;
      this.clientSocket = clientSocket;
      this.server = server;
      this.proxyHost=proxyHost;
   }

   public void run() {
      String timestamp = this.dateFormat.format(new Date());

      try {
         this.remoteSocket = new Socket(this.params.getRemoteHost(), this.params.getRemotePort());
         this.remoteSocket.setKeepAlive(true);
          clientSocket.setKeepAlive(true);

         InputStream clientIn = this.clientSocket.getInputStream();
         OutputStream clientOut = this.clientSocket.getOutputStream();
         InputStream serverIn = this.remoteSocket.getInputStream();
         OutputStream serverOut = this.remoteSocket.getOutputStream();
         this.connected = true;
         String fullSourceName = describeSocket(this.clientSocket);
         String fullDestName = describeSocket(this.remoteSocket);
         String srcName = HostNameMapper.resolveName(fullSourceName);
         String destName = HostNameMapper.resolveName(fullDestName);
         srcName = fullSourceName + " (" + srcName + ")";
         destName = fullDestName + " (" + destName + ")";

          // Wait for the client's request headers before opening the tunnel
          byte[] buf;
          int hostSeen=0;
          // The bytes read here are discarded; only whether a chunk contains "Host" matters. The
          // whole 8192-byte buffer is decoded, not just the bytes read. If the client's stream
          // ends first, the connection closes.
          while (hostSeen==0){
              buf = new byte[8192];
              int read = clientIn.read(buf);
              if (read == -1) {
                  this.close();
                  return;
              }
              String chunk = new String(buf);
              if(chunk.contains("Host"))hostSeen=1;
          }

          // Sends a GET to the remote with the tunnel host name and, as the bearer token, the
          // Base64 of MainActivity.publicKey's bytes; line breaks and spaces are stripped because
          // Base64.DEFAULT wraps long output.
          String message = String.format("GET / HTTP/1.1\r\n" +
                  "Host: %s\r\n" +
                  "Connection: Keep-Alive\r\n" +
                  "Authorization: Bearer %s\r\n" +
                  "\r\n", MainActivity.host.split(":")[0],Base64.encodeToString(MainActivity.publicKey.getBytes(), Base64.DEFAULT).replace("\n","").replace(" ","").replace("\r",""));
          serverOut.write(message.getBytes());
          serverOut.flush();
          buf = new byte[8192];
          // Reads one chunk of the remote's reply and ignores both its content and its length
          // before confirming to the client.
          serverIn.read(buf);


          message = "HTTP/1.1 200 Connection established\r\n" +
                  "\r\n";
          clientOut.write(message.getBytes());
          clientOut.flush();
          long epochSeconds = System.currentTimeMillis()/1000;
          try {
              // Build the authentication string to encrypt
              String authKey = "tz_token: " + MainActivity.apiToken + "\r\n" +
                          "hash: 1" + "\r\n" +
                          "timestamp: " + epochSeconds;


              RsaHelper rsaHelper = new RsaHelper();
              // The token, hash and timestamp lines are RSA-encrypted with
              // MainActivity.publicKeyPem, Base64-encoded and sent followed by a blank line; any
              // failure is only printed, and the pumps start anyway.
              byte[] encrypted = rsaHelper.encrypt(authKey.getBytes(), MainActivity.publicKeyPem);

              message =android.util.Base64.encodeToString(encrypted, android.util.Base64.DEFAULT) + "\r\n" + "\r\n";

              serverOut.write(message.getBytes());
              serverOut.flush();
          }catch (Exception e){
              e.printStackTrace();
          }

          // The client pump passes down=true, so client-to-remote bytes go to the down sinks and
          // remote-to-client bytes go to the up sinks.
          StreamPump clientPump = new StreamPump(this, clientIn, serverOut, this.params, true, srcName);
          StreamPump serverPump = new StreamPump(this, serverIn, clientOut, this.params, false, destName);

         clientPump.start();
         serverPump.start();

         if(this.params.isVerbose()) {
            Log.d("RennolioProxy",String.format("%s: RennolioLocalProxy %s connected to %s", new Object[]{timestamp, srcName, destName}));
         }
      } catch (IOException e) {
         if(this.params.isVerbose()) {
            String remote = this.params.getRemoteHost() + ":" + this.params.getRemotePort();
            String name = HostNameMapper.resolveName(remote);
            remote = remote + " (" + name + ")";
            Log.d("RennolioProxy",String.format("%s: Failed to connect to remote host (%s)", new Object[]{timestamp, remote}));
         }

         // close also runs when the remote connect fails, while remoteSocket is still null; its
         // try block absorbs that case.
         this.close();
      }

   }

   private String describeSocket(Socket socket) {
      if(socket.isConnected()) {
         return socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
      } else {
         return "error";
      }
   }

   public void shutdown() {
      this.close();
   }

   /**
    * Each socket close is wrapped separately so that a null or already-closed socket doesn't skip
    * the rest; both pumps may call this method, so removeConnection can run twice, and the second
    * removal finds nothing to remove.
    */
   public synchronized void close() {
      try {
         this.remoteSocket.close();
      } catch (Exception e) {
         ;
      }

      try {
         this.clientSocket.close();
      } catch (Exception e) {
         ;
      }

      if(this.connected) {
         this.connected = false;
      }

      this.server.removeConnection(this);
   }


}
