/*
 * Copies one direction of a tunnel on its own thread: each chunk read is written first to every
 * sink, then to the output, which is then flushed. End of stream, or any IOException, including
 * one thrown by a sink, ends the loop and closes the owning connection. Closing the connection
 * closes both sockets, which also ends the other direction's read.
 */
package net.rennolio.proxy.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import net.rennolio.proxy.mirror.DataSink;
import net.rennolio.proxy.ProxyParams;

public class StreamPump extends Thread {
   private InputStream input = null;
   private OutputStream output = null;
   private final ProxyParams params;
   private ProxyConnection owner = null;
   private final List<DataSink> sinks;

   public StreamPump(ProxyConnection owner, InputStream input, OutputStream output, ProxyParams params, boolean down, String desc) {
      this.owner = owner;
      this.input = input;
      this.output = output;
      this.params = params;

      // down selects the down sink list; ProxyConnection passes true for the client-to-remote
      // pump.
      if(down) {
         this.sinks = params.buildDownSinks(desc);
      } else {
         this.sinks = params.buildUpSinks(desc);
      }

   }

   public void run() {

      byte[] buf = new byte[99999];

      while(true) {
         try {
            int bytesRead = this.input.read(buf);
            if(bytesRead == -1) {
               break;
            }

            Iterator<DataSink> it = this.sinks.iterator();

            while(it.hasNext()) {
               DataSink sink = it.next();
               sink.write(buf, 0, bytesRead);
            }
             this.output.write(buf, 0, bytesRead);
                this.output.flush();
         } catch (IOException e) {
            break;
         }
      }

      this.owner.close();
   }
}
