/*
 * Receives copies of relayed bytes; implementations may throw IOException from write.
 */
package net.rennolio.proxy.mirror;

import java.io.IOException;

public interface DataSink {
   void write(byte[] data, int offset, int length) throws IOException;
}
