package epos.util;

/**
 * Tells the operating system from the os.name property.
 */
public class OperatingSystemChecker {

    private static String osName() {
        // A missing property gives "", so every check is false. Lowercasing makes the checks
        // ignore case.
        return System.getProperty("os.name", "").toLowerCase();
    }

    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    public static boolean isMacOSX() {
        return osName().startsWith("mac os x");
    }
}
