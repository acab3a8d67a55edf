/*
 * Maps an IP address to a friendly name using a properties file that is loaded once when the class
 * initializes; if that load fails, the table stays empty and every lookup returns "unknown".
 */
package net.rennolio.proxy;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class HostNameMapper {
   public static String lineSeparator = System.getProperty("line.separator");
   private static final Properties nameMappings = new Properties();

   static {
      try {
         nameMappings.load(new FileInputStream("tcptunnel_namemap.properties"));
      } catch (IOException e) {
         String message = "Unable to load name mapping properties from tcptunnel_namemap.properties. No mappings used." + lineSeparator;
         System.err.println(message + "You can write IP address mappings ");
      }

   }

   public HostNameMapper() {
   }

   public static String resolveName(String hostNameAndPort) {
      hostNameAndPort = hostNameAndPort.substring(0, hostNameAndPort.indexOf(':'));
      String name = nameMappings.getProperty(hostNameAndPort);
      return name == null?"unknown":name;
   }
}
