/*
 * Describes how to download and locate the core application for each operating system, and leaves
 * the download, extraction and registration to a DefaultInstaller keyed "core". Builder.addOS
 * fills propertyMap with one entry per OS. install and remoteInstall pick an OS, turn its entry
 * into download and executable properties through generateProperties, and pass them to the
 * delegate. Builder keeps a single instance in a static field, so every Builder and every addOS
 * call works on the first instance created.
 */
package epos;

import epos.util.DefaultInstaller;
import epos.util.Installer;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

class CoreInstaller implements Installer, Serializable {


    private static final long serialVersionUID = -4797984187350163682L;
    private DefaultInstaller installer;
    /**
     * Holds one entry per operating system and is filled only by Builder.addOS; adding the same OS
     * again replaces its earlier entry.
     */
    private Map<DefaultInstaller.OS, InstallerProperty> propertyMap;

    private CoreInstaller(String baseUrl, String description) {
        // All executable getters and setters below forward to this delegate.
        installer = new DefaultInstaller("core", baseUrl, (String) null, description);
        propertyMap = new HashMap<DefaultInstaller.OS, InstallerProperty>();
    }

    public File getExecutable() {
        return installer.getExecutable();
    }

    public File getExecutable(String key) {
        return installer.getExecutable(key);
    }

    public void setExecutable(File executable) {
        installer.setExecutable(executable);
    }

    public void setExecutable(File executable, String key) {
        installer.setExecutable(executable, key);
    }

    /**
     * Installs for the OS this JVM runs on. Throws IllegalArgumentException when that OS is
     * unknown, and RuntimeException when no addOS entry exists for it.
     */
    public void install(File baseDir) throws Exception {
        DefaultInstaller.OS os = DefaultInstaller.getOS();
        Properties p = generateProperties(os);
        installer.installAndRegister(baseDir, null, p);
    }

    /**
     * locationOS must equal one of the four OS constants exactly. Anything else, including null,
     * stays unknown and fails with the same IllegalArgumentException. For example, OS_MAC selects
     * the mac entry; its properties and the original string go to downloadAndExtract, and that
     * method's map is returned.
     */
    public Map<String, String> remoteInstall(File baseDir, String locationOS) throws Exception {
        DefaultInstaller.OS os = DefaultInstaller.OS.unknown;
        if (locationOS != null) {
            if (locationOS.equals(OS_LINUX))
                os = DefaultInstaller.OS.linux;
            else if (locationOS.equals(OS_MAC))
                os = DefaultInstaller.OS.mac;
            else if (locationOS.equals(OS_SUN_X86))
                os = DefaultInstaller.OS.sun;
            else if (locationOS.equals(OS_WINDOWS))
                os = DefaultInstaller.OS.win;
        }
        if (os == DefaultInstaller.OS.unknown)
            throw new IllegalArgumentException("locationOS must not be null!");
        Properties p = generateProperties(os);
        return installer.downloadAndExtract(baseDir, locationOS, null, p);
    }

    public boolean canInstall() {
        DefaultInstaller.OS os = DefaultInstaller.getOS();
        // True only when the current OS has an entry with a download URL; the executable path is
        // not checked.
        return (propertyMap.get(os) != null && propertyMap.get(os).getDownload() != null);
    }

    public String getBaseURL() {
        return installer.getBaseURL();
    }

    public String getKey() {
        return installer.getKey();
    }

    public void setToolKey(String toolKey) {
        installer.setToolKey(toolKey);
    }

    public String getToolKey() {
        return installer.getToolKey();
    }

    public Set<String> getToolKeys() {
        return new TreeSet<String>();
    }

    public String getDescription() {
        return installer.getDescription();
    }

    public String getDescription(String toolKey) {
        // Ignores toolKey and always asks the delegate with null.
        return installer.getDescription(null);
    }

    /**
     * Builds two properties whose keys come from DefaultInstaller.getOSKey with the
     * "download.core" and "executable.core" prefixes. Properties rejects null values, so an entry
     * added with a null download or executable fails here.
     */
    private Properties generateProperties(DefaultInstaller.OS os) {
        if (os == DefaultInstaller.OS.unknown)
            throw new IllegalArgumentException("locationOS must not be null!");
        InstallerProperty ip = propertyMap.get(os);
        if (ip == null)
            throw new RuntimeException("no properties set for os: " + os);
        Properties p = new Properties();
        p.setProperty(DefaultInstaller.getOSKey("download.core", os), ip.getDownload());
        p.setProperty(DefaultInstaller.getOSKey("executable.core", os), ip.getExecutable());
        return p;
    }

    private static class InstallerProperty {

        private String download, executable;

        public InstallerProperty(String download, String executable) {
            this.download = download;
            this.executable = executable;
        }

        public String getExecutable() {
            return executable;
        }

        public String getDownload() {
            return download;
        }

    }

    public static class Builder {

        /**
         * Static, so it outlives every Builder. The first constructor call creates the installer;
         * later calls only log a warning and ignore their baseUrl and description.
         */
        private static CoreInstaller coreInstaller;

        public Builder(String baseUrl, String description) {
            if (coreInstaller == null)
                coreInstaller = new CoreInstaller(baseUrl, description);
            else
                Logger.getLogger(this.getClass()).warn("Core Installer already initialized");
        }

        public CoreInstaller get() {
            return coreInstaller;
        }

        /**
         * Adds or replaces the entry for os on the shared installer and returns this, so calls can
         * be chained.
         */
        public Builder addOS(DefaultInstaller.OS os, String download, String executable) {
            coreInstaller.propertyMap.put(os, new InstallerProperty(download, executable));
            return this;
        }
    }
}
