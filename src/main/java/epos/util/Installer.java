/*
 * Defines a tool installer that can install locally or from a base URI and records the tool's
 * executable, optionally per version. A key identifies the installer, while the tool keys and
 * descriptions cover the tools it manages.
 */
package epos.util;

import java.io.File;
import java.util.Map;
import java.util.Set;

public interface Installer {

    public final static String OS_WINDOWS = "Windows";
    public final static String OS_LINUX = "Linux";
    public final static String OS_MAC = "Max OS X";
    public final static String OS_SUN_X86 = "Solaris (x86)";

    public File getExecutable();

    public File getExecutable(String version);


    public void setExecutable(File executable);

    public void setExecutable(File executable, String version);


    public void install(final File target) throws Exception;

    public Map<String, String> remoteInstall(File target, String baseURI) throws Exception;

    public boolean canInstall();

    public String getBaseURL();


    public String getKey();

    public void setToolKey(String toolKey);

    public String getToolKey();

    public Set<String> getToolKeys();


    public String getDescription();

    public String getDescription(String toolKey);
}
