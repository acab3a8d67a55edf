/*
 * Holds one proxy's settings and builds, for each connection and direction, the list of sinks that
 * copies of relayed bytes are written to. Each build call returns a fresh list. The list starts
 * with the shared configured sinks and, when mirroring is enabled for that direction, ends with a
 * new MirrorSink for the given description.
 */
package net.rennolio.proxy;

import java.util.ArrayList;
import java.util.List;

import net.rennolio.proxy.mirror.ByteArraySink;
import net.rennolio.proxy.mirror.DataSink;
import net.rennolio.proxy.mirror.MirrorSink;

public class ProxyParams {
   /**
    * -1 marks a port that has not been set; the three-argument constructor supplies the source and
    * remote ports.
    */
   private int sourcePort = -1;
   private String remoteHost = null;
   private int remotePort = -1;
   private String downMirrorHost = null;
   private int downMirrorPort = -1;
   private String upMirrorHost = null;
   private int upMirrorPort = -1;
   private int bufferSize = 8192;
   private String downFilePath = "tcp_down";
   private String upFilePath = "tcp_up";
   private String encoding = "UTF8";
   private boolean verbose = true;
   private String tag = "";
   private boolean downMirrorEnabled = false;
   private boolean upMirrorEnabled = false;
   /**
    * If either drop flag is set, every MirrorSink built from these params sends UDP datagrams
    * instead of using a TCP stream.
    */
   private boolean dropUpstream = false;
   private boolean dropDownstream = false;
   /**
    * Sinks shared by every connection; addAll copies only the references, so the same sink objects
    * receive bytes from every connection that uses these params.
    */
   private List<DataSink> upSinks = new ArrayList<>();
   private List<DataSink> downSinks = new ArrayList<>();
   private ByteArraySink upCapture = null;
   private ByteArraySink downCapture = null;

   private boolean enabled = true;

   public ProxyParams() {
   }

   public ProxyParams(int sourcePort, String remoteHost, int remotePort) {
      this.sourcePort = sourcePort;
      this.remoteHost = remoteHost;
      this.remotePort = remotePort;
   }

   public boolean getDropUpstream(){return dropUpstream;}
   public boolean getDropDownstream(){return dropDownstream;}

   public int getSourcePort() {
      return this.sourcePort;
   }

   public String getRemoteHost() {
      return this.remoteHost;
   }

   public int getRemotePort() {
      return this.remotePort;
   }

   public boolean isVerbose() {
      return this.verbose;
   }

   public List<DataSink> buildUpSinks(String desc) {
      List<DataSink> sinks = new ArrayList<>();
      sinks.addAll(this.upSinks);
      if(this.upMirrorEnabled) {
         // A new MirrorSink on each call means each pump opens its own mirror connection, lazily,
         // on its first write.
         sinks.add(new MirrorSink(this, this.upMirrorHost, this.upMirrorPort, desc));
      }

      return sinks;
   }

   public List<DataSink> buildDownSinks(String desc) {
      List<DataSink> sinks = new ArrayList<>();
      sinks.addAll(this.downSinks);
      if(this.downMirrorEnabled) {
         sinks.add(new MirrorSink(this, this.downMirrorHost, this.downMirrorPort, desc));
      }

      return sinks;
   }

   @Override
   public String toString() {
      return "Params{" +
              "encoding='" + encoding + '\'' +
              ", sourcePort=" + sourcePort +
              ", remoteHost='" + remoteHost + '\'' +
              ", remotePort=" + remotePort +

              ", bufferSize=" + bufferSize +
              ", inFilePath='" + downFilePath + '\'' +
              ", outFilePath='" + upFilePath + '\'' +
              '}';
   }
}
