/*
 * Collects every written byte range, in write order, into an in-memory buffer that grows as
 * needed.
 */
package net.rennolio.proxy.mirror;

import java.io.ByteArrayOutputStream;

public class ByteArraySink implements DataSink {
   private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

   public ByteArraySink() {
   }

   public void write(byte[] data, int offset, int length) {
      this.buffer.write(data, offset, length);
   }
}
