/*
 * Accepts connections on a loopback port on its own thread and starts one ProxyConnection per
 * client. It tracks live connections so that stop can shut them all down. Connections remove
 * themselves through removeConnection when they close; the copy-on-write list lets that removal
 * run on other threads while stop iterates.
 */
package net.rennolio.proxy;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.rennolio.proxy.tunnel.ProxyConnection;
import net.rennolio.app.MainActivity;

public class ProxyServer implements Runnable {
   private final List<ProxyConnection> connections = new CopyOnWriteArrayList<>();
   private final ProxyParams params;
   private ServerSocket serverSocket;
   /**
    * Volatile so the accept loop sees the write made by stop; the loop checks it again only after
    * accept returns, and closing the socket forces that return.
    */
   private volatile boolean running = true;

   private Thread thread = null;

    public ProxyServer(final ProxyParams params) {
      this.params = params;
   }

   public void start(){
       thread = new Thread(this);
       thread.start();
   }


   public void run() {
      System.out.println("Starting proxy");
      try
      {
      // Binding to the loopback address with a backlog of 50 means only apps on this device can
      // reach the proxy port.
      this.serverSocket = new ServerSocket(this.params.getSourcePort(), 50, InetAddress.getLoopbackAddress());

         while (this.running)
         {
            try {
               final Socket clientSocket = this.serverSocket.accept();
               ProxyConnection connection = new ProxyConnection(this.params,clientSocket, MainActivity.host.split(":")[0],this);
               this.connections.add(connection);
               connection.start();
            } catch (SocketException e) {
               Log.d("proxy","socket accept error.");
            }
         }
      }
      catch (IOException e) {
         Log.d("proxy","ioexception");
         e.printStackTrace();
      }
   }

   public void removeConnection(final ProxyConnection connection) {
      this.connections.remove(connection);
   }

   public void stop() {
      this.running = false;

      try {
         if (this.serverSocket != null) {
            this.serverSocket.close();
         }
      }
      catch (IOException e) {
         if (this.params.isVerbose()) {
            System.err.println("Error closing server socket");
            e.printStackTrace();
         }

      }

      for (ProxyConnection connection : this.connections) {
         connection.shutdown();
      }
   }
}
