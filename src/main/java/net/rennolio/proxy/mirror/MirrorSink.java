/*
 * Copies relayed bytes to a mirror host. When either drop flag is set, each write becomes one UDP
 * datagram; otherwise the bytes go over a TCP connection opened on the first write. A
 * StreamDrainer thread reads and discards whatever the mirror sends back and closes the sink when
 * that stream ends. A failed TCP write also closes the sink, so the next write reconnects. Write
 * and close are synchronized because the drainer thread calls close.
 */
package net.rennolio.proxy.mirror;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

import net.rennolio.proxy.ProxyParams;

public class MirrorSink implements DataSink {
   private final String host;
   private final int port;
   private Socket socket = null;
   private OutputStream output;
   private DatagramSocket datagramSocket = null;
   private ProxyParams params;
   private String source;

   public MirrorSink(ProxyParams params, String host, int port, String desc) {
      this.params=params;
      this.host = host;
      this.port = port;
      this.source = desc;
   }

   /**
    * Setting socket to null makes the next TCP write open a new connection; if socket is already
    * null, the close call throws and the catch ignores it.
    */
   public synchronized void close() {
      try {
         this.socket.close();
      } catch (Exception e) {
         ;
      }

      this.socket = null;
   }

   public synchronized void write(byte[] data, int offset, int length) throws IOException {
           // When either direction is dropped, mirror over UDP instead of a TCP stream
           if (this.params.getDropDownstream() || this.params.getDropUpstream()) {
               if (this.datagramSocket == null || this.datagramSocket.isClosed()) {
                   this.datagramSocket = new DatagramSocket();
               }

               // Each write goes out as its own datagram, keeping chunk boundaries, and the host
               // name is resolved again on every send.
               DatagramPacket packet = new DatagramPacket(data, offset, length);
               packet.setAddress(InetAddress.getByName(this.host));
               packet.setPort(this.port);
               this.datagramSocket.send(packet);
               return;
           }

           StreamDrainer streamDrainer = null;
           // streamDrainer stays null on later writes, so only a failure on the first write asks
           // that drainer to stop; in other cases the drainer ends when the closed socket makes
           // its read fail.
           if (this.socket == null) {
               System.out.println("Creating mirror stream to " + this.host + ":" + this.port + ". Source = " + this.source);
               this.socket = new Socket(this.host, this.port);
               this.output = this.socket.getOutputStream();
               InputStream input = this.socket.getInputStream();
               streamDrainer = new StreamDrainer(input, this);
               (new Thread(streamDrainer)).start();
           }

           try {
               this.output.write(data, offset, length);
               this.output.flush();
           } catch (IOException e) {
               if (streamDrainer != null) {
                   streamDrainer.requestStop();
               }

               this.close();
           }
   }

   private static final class StreamDrainer implements Runnable {
      private final InputStream input;
      private final MirrorSink sink;
      private boolean stopped = false;

      public StreamDrainer(InputStream input, MirrorSink sink) {
         this.input = input;
         this.sink = sink;
      }

      public void requestStop() {
         this.stopped = true;
      }

      public void run() {
         try {
            // stopped is checked only between reads, so a stop request takes effect only after the
            // current blocking read returns.
            while(!this.stopped) {
               byte[] buffer = new byte[8192];
               int bytesRead = this.input.read(buffer);
               if(bytesRead == -1) {
                  break;
               }
            }
         } catch (IOException e) {
            ;
         }

         this.sink.close();
      }
   }
}
