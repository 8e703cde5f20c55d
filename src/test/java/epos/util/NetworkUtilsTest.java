/*
 * Checks that proxy hosts saved in preferences without ports are copied into the JVM's proxy
 * system properties, with the port properties left unset.
 */
package epos.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import epos.Preferences;

import org.junit.Test;

public class NetworkUtilsTest {

    /** Proxy hosts stored without ports are applied, each with the default port of its protocol. */
    @Test
    public void hostsWithoutPortsAreApplied() {
        // Stores only a host for each of the four protocols, named after the protocol, such as
        // `http.proxy`.
        for (String protocol : new String[]{"http", "https", "ftp", "socks"}) {
            Preferences.put("epos.proxy." + protocol, protocol + ".proxy");
        }
        NetworkUtils.applyProxySettings();
        assertEquals("http.proxy", System.getProperty("http.proxyHost"));
        // No port was stored, so no port property is set and the JVM keeps its default port for
        // the protocol.
        assertNull(System.getProperty("http.proxyPort"));
        assertEquals("socks.proxy", System.getProperty("socksProxyHost"));
        assertNull(System.getProperty("socksProxyPort"));
        // Applying the settings also writes the `epos.proxy.use` preference, which must read 2
        // afterwards.
        assertEquals(2, (int) Preferences.get("epos.proxy.use", 0));
    }
}
