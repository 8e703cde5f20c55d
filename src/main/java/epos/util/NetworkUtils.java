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
        // The use flag is true if any one protocol has a proxy host set.
        use = ((httpProxy != null) || (httpsProxy != null) || (ftpProxy != null) || (socksProxy != null));
        if (httpProxy != null) {
            System.setProperty("http.proxyHost", httpProxy);
            // The port is read separately. With a host but no stored port, setting the property to
            // null throws NullPointerException.
            System.setProperty("http.proxyPort", Preferences.get("epos.proxy.http.port", null));
        } else {
            // Protocols without a host have their properties cleared, so stale settings from an
            // earlier call do not stay in effect.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        if (httpsProxy != null) {
            System.setProperty("https.proxyHost", httpsProxy);
            System.setProperty("https.proxyPort", Preferences.get("epos.proxy.https.port", null));
        } else {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        if (ftpProxy != null) {
            System.setProperty("ftp.proxyHost", ftpProxy);
            System.setProperty("ftp.proxyPort", Preferences.get("epos.proxy.ftp.port", null));
        } else {
            System.clearProperty("ftp.proxyHost");
            System.clearProperty("ftp.proxyPort");
        }
        if (socksProxy != null) {
            System.setProperty("socksProxyHost", socksProxy);
            System.setProperty("socksProxyPort", Preferences.get("epos.proxy.socks.port", null));
        } else {
            System.clearProperty("socksProxyHost");
            System.clearProperty("socksProxyPort");
        }
        // Stores 2 when at least one proxy is configured, and 1 otherwise.
        Preferences.put("epos.proxy.use", use ? 2 : 1);
    }
}
