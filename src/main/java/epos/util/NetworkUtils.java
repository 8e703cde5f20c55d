/*
 * Turns the stored proxy preferences into JVM networking system properties for four protocols:
 * HTTP, HTTPS, FTP and SOCKS. For each protocol, a stored host sets the host and port properties,
 * and no stored host clears both. It then records in the preferences whether any proxy is
 * configured.
 */
package epos.util;

import epos.Preferences;

/**
 * Utility class for the network
 *
 */
public class NetworkUtils {

    /**
     * Applies preferred proxy settings
     */
    public static void applyProxySettings() {
        boolean use = false;
        String httpProxy = Preferences.get("epos.proxy.http", null);
        String httpsProxy = Preferences.get("epos.proxy.https", null);
        String ftpProxy = Preferences.get("epos.proxy.ftp", null);
        String socksProxy = Preferences.get("epos.proxy.socks", null);
        // True if any of the four hosts is stored; for example, a stored SOCKS host alone is
        // enough.
        use = ((httpProxy != null) || (httpsProxy != null) || (ftpProxy != null) || (socksProxy != null));
        if (httpProxy != null) {
            System.setProperty("http.proxyHost", httpProxy);
            // The port is read separately. A host without a stored port clears the port property,
            // so the protocol's default port applies.
            setPort("http.proxyPort", Preferences.get("epos.proxy.http.port", null));
        } else {
            // Clearing both properties removes a proxy set by an earlier call, so the JVM settings
            // always match the current preferences.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        if (httpsProxy != null) {
            System.setProperty("https.proxyHost", httpsProxy);
            setPort("https.proxyPort", Preferences.get("epos.proxy.https.port", null));
        } else {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        if (ftpProxy != null) {
            System.setProperty("ftp.proxyHost", ftpProxy);
            setPort("ftp.proxyPort", Preferences.get("epos.proxy.ftp.port", null));
        } else {
            System.clearProperty("ftp.proxyHost");
            System.clearProperty("ftp.proxyPort");
        }
        if (socksProxy != null) {
            System.setProperty("socksProxyHost", socksProxy);
            setPort("socksProxyPort", Preferences.get("epos.proxy.socks.port", null));
        } else {
            System.clearProperty("socksProxyHost");
            System.clearProperty("socksProxyPort");
        }
        // Stores 2 when at least one proxy host is stored and 1 when none is.
        Preferences.put("epos.proxy.use", use ? 2 : 1);
    }

    /**
     * Copies the port string as stored, with no check that it is a number; a null port clears the
     * property.
     */
    private static void setPort(String property, String port) {
        if (port != null) {
            System.setProperty(property, port);
        } else {
            System.clearProperty(property);
        }
    }
}
