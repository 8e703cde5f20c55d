/*
 * Downloads and unpacks a tool for an operating system and records where its executable lies.
 * Download URLs and executable paths come from a Properties table keyed by tool name and OS.
 * downloadAndExtract fetches each distinct URL once into a hidden staging directory, unpacks zip
 * and tar.gz archives or copies any other file, and only when every download succeeds replaces
 * baseDir/key with the result. installAndRegister then stores each executable's absolute path in
 * Preferences under a key for the installer, tool and current OS, which getExecutable reads back.
 */
package epos.util;

import epos.Preferences;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installs a tool from a download per operating system. The properties name the download
 * ("download.NAME.OS") and the executable inside it ("executable.NAME.OS"), where NAME is a tool
 * key or, for an installer without tool keys, the installer key, and OS one of {@link OS}. A zip
 * or tar.gz download is unpacked into a directory named after the installer key; the executable is
 * registered in the preferences for this operating system.
 */
public class DefaultInstaller implements Installer, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The enum names form the last part of the property keys, as in "download.blast.linux".
     */
    public enum OS {linux, mac, sun, win, unknown}

    private final String key;
    private final String baseUrl;
    private String toolKey;
    private final String description;
    private Properties properties;
    private transient PropertyChangeSupport pcs;

    public DefaultInstaller(String key, String baseUrl, String toolKey, String description) {
        // The tool key is set after delegating because the four-argument constructor does not take
        // one; the properties start out empty here.
        this(key, baseUrl, new Properties(), description);
        this.toolKey = toolKey;
    }

    public DefaultInstaller(String key, String baseUrl, Properties properties, String description) {
        this.key = key;
        this.baseUrl = baseUrl;
        this.properties = properties;
        this.description = description;
    }

    public static OS getOS() {
        // Matched by substring in this order; a name such as "Mac OS X" gives mac, and anything
        // unmatched gives unknown.
        String name = System.getProperty("os.name").toLowerCase();
        if (name.contains("linux")) return OS.linux;
        if (name.contains("mac")) return OS.mac;
        if (name.contains("sunos") || name.contains("solaris")) return OS.sun;
        if (name.contains("windows")) return OS.win;
        return OS.unknown;
    }

    public static String getOSKey(String key, OS os) {
        return key + "." + os.name();
    }

    /** The OS of one of the names Installer gives (OS_LINUX, ...), unknown for any other. */
    static OS getOS(String label) {
        if (OS_LINUX.equals(label)) return OS.linux;
        if (OS_MAC.equals(label)) return OS.mac;
        if (OS_SUN_X86.equals(label)) return OS.sun;
        if (OS_WINDOWS.equals(label)) return OS.win;
        return OS.unknown;
    }

    /**
     * Inverse of getOS(String). unknown has no label and gives null, which getOS(String) turns
     * back into unknown.
     */
    private static String getLabel(OS os) {
        switch (os) {
            case linux: return OS_LINUX;
            case mac: return OS_MAC;
            case sun: return OS_SUN_X86;
            case win: return OS_WINDOWS;
            default: return null;
        }
    }

    private String getName(String toolKey) {
        // With no tool key, the installer key names the download and executable properties.
        return toolKey != null ? toolKey : key;
    }

    private String getPreferenceKey(String toolKey) {
        // For installer "x" and tool "y" on Linux this is "installer.x.y.linux"; without a tool it
        // is "installer.x.linux".
        return getOSKey("installer." + key + (toolKey != null ? "." + toolKey : ""), getOS());
    }

    public File getExecutable() {
        return getExecutable(toolKey);
    }

    public File getExecutable(String toolKey) {
        // Null when nothing has been registered for this OS.
        String path = Preferences.get(getPreferenceKey(toolKey), null);
        return path != null ? new File(path) : null;
    }

    public void setExecutable(File executable) {
        setExecutable(executable, toolKey);
    }

    public void setExecutable(File executable, String toolKey) {
        // A null file removes the registration.
        if (executable == null) Preferences.remove(getPreferenceKey(toolKey));
        else Preferences.put(getPreferenceKey(toolKey), executable.getAbsolutePath());
    }

    public void install(File target) throws Exception {
        install(target, null);
    }

    public void install(File target, Download.DownloadListener listener) throws Exception {
        installAndRegister(target, toolKey, properties, listener);
    }

    public Map<String, String> remoteInstall(File target, String os) throws Exception {
        return downloadAndExtract(target, os, null, properties);
    }

    /** Installs for this operating system and registers the executables. */
    public void installAndRegister(File baseDir, String toolKey, Properties p) throws Exception {
        installAndRegister(baseDir, toolKey, p, null);
    }

    private void installAndRegister(File baseDir, String toolKey, Properties p, Download.DownloadListener listener) throws Exception {
        // Runs for the current OS only. Each installed tool's path is stored under its own
        // preference key, with the null key standing for the installer itself.
        Map<String, String> installed = downloadAndExtract(baseDir, getLabel(getOS()), toolKey, p, listener);
        for (Map.Entry<String, String> entry : installed.entrySet())
            setExecutable(new File(entry.getValue()), entry.getKey());
    }

    /**
     * Downloads and unpacks the tool (all tools when toolKey is null) for the given operating
     * system into baseDir/key. Returns tool key (null for the installer itself) to executable
     * path. When a download fails nothing is changed.
     */
    public Map<String, String> downloadAndExtract(File baseDir, String os, String toolKey, Properties p) throws Exception {
        return downloadAndExtract(baseDir, os, toolKey, p, null);
    }

    private Map<String, String> downloadAndExtract(File baseDir, String os, String toolKey, Properties p,
                                                   Download.DownloadListener listener) throws Exception {
        OS o = getOS(os);
        // A TreeSet, so tools are handled in sorted order and each only once.
        Set<String> tools = new TreeSet<String>();
        if (toolKey != null) tools.add(toolKey);
        else tools.addAll(getToolKeys(p));
        Map<String, String> result = new LinkedHashMap<String, String>();
        // With no tool keys, a single entry under the null key stands for the installer itself,
        // named by key.
        if (tools.isEmpty()) result.put(null, null);
        for (String tool : tools) result.put(tool, null);

        // Work goes into baseDir/.KEY-install first, emptied of any earlier attempt, so a failed
        // download leaves an existing installation in place.
        File staging = new File(baseDir, "." + key + "-install");
        FileUtils.deleteDirectory(staging);
        staging.mkdirs();
        Set<String> downloads = new TreeSet<String>();
        try {
            for (String tool : result.keySet()) {
                String name = getName(tool);
                String url = p.getProperty(getOSKey("download." + name, o));
                String executable = p.getProperty(getOSKey("executable." + name, o));
                // A missing URL aborts the whole install; the catch below then removes the staging
                // directory.
                if (url == null) throw new Exception("No download URL specified for key " + name + " and " + os);
                // Tools that share a URL download and unpack it only once, since add returns false
                // for a repeated URL.
                if (downloads.add(url)) {
                    // Each download goes to a temporary file that is deleted whether or not
                    // extraction succeeds.
                    File archive = File.createTempFile("download", ".tmp");
                    try {
                        Download.download(new URL(url), archive, listener);
                        extract(archive, url, staging);
                    } finally {
                        archive.delete();
                    }
                }
                // Without an executable property, the file name at the end of the URL is used; a
                // URL ending in "/tool.zip" gives "tool.zip".
                if (executable == null) executable = url.substring(url.lastIndexOf('/') + 1);
                result.put(tool, executable);
            }
        } catch (Exception e) {
            FileUtils.deleteDirectory(staging);
            throw e;
        }
        File target = new File(baseDir, key);
        FileUtils.deleteDirectory(target);
        // The old installation is deleted first so the staging directory can take its place.
        if (!staging.renameTo(target)) throw new IOException("Unable to move the installation to " + target);
        for (Map.Entry<String, String> entry : result.entrySet()) {
            // Executable names are relative to the installation directory; they are marked
            // executable and returned as absolute paths.
            File executable = new File(target, entry.getValue());
            executable.setExecutable(true);
            entry.setValue(executable.getAbsolutePath());
        }
        return result;
    }

    private static void extract(File archive, String url, File dir) throws IOException {
        String name = url.toLowerCase();
        // The archive type is chosen from the URL's ending, ignoring case, not from the downloaded
        // contents.
        if (name.endsWith(".zip")) {
            ZipInputStream in = new ZipInputStream(new FileInputStream(archive));
            try {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    // Entry names are resolved against dir and may include subdirectories, which
                    // write creates.
                    File f = new File(dir, e.getName());
                    if (e.isDirectory()) f.mkdirs();
                    else write(in, f, e.getSize());
                }
            } finally {
                in.close();
            }
        } else if (name.endsWith(".tar.gz") || name.endsWith(".tgz")) {
            untar(new GZIPInputStream(new BufferedInputStream(new FileInputStream(archive))), dir);
        } else {
            // Any other download is stored as it is, under the last part of its URL.
            Files.copy(archive.toPath(), new File(dir, url.substring(url.lastIndexOf('/') + 1)).toPath());
        }
    }

    private static void untar(InputStream in, File dir) throws IOException {
        try {
            // Reads 512-byte tar headers: the name at offset 0 (100 bytes), the mode at 100, the
            // size at 124 as octal text, the type flag at 156, and the ustar name prefix at 345
            // (155 bytes).
            byte[] header = new byte[512];
            String longName = null;
            // Stops at a short read or at a header whose first byte is zero, as in the zero blocks
            // that end a tar archive.
            while (in.readNBytes(header, 0, 512) == 512 && header[0] != 0) {
                // A name from a preceding 'L' entry replaces the 100-byte name, for this one entry
                // only.
                String entry = longName != null ? longName : field(header, 0, 100);
                longName = null;
                String prefix = field(header, 345, 155);
                // The prefix is joined only to a name taken from this header, never to a long
                // name.
                if (prefix.length() > 0 && entry.equals(field(header, 0, 100))) entry = prefix + "/" + entry;
                int mode = (int) octal(header, 100, 8);
                long size = octal(header, 124, 12);
                char type = (char) header[156];
                // An 'L' entry carries the long name of the following entry as its data; that data
                // is read, its padding skipped, and the loop continues.
                if (type == 'L') {
                    longName = new String(in.readNBytes((int) size)).trim();
                    in.skipNBytes((512 - size % 512) % 512);
                    continue;
                }
                File f = new File(dir, entry);
                if (type == '5') {
                    f.mkdirs();
                } else if (type == '0' || type == 0) {
                    write(in, f, size);
                    // 0100 is the owner's execute bit in the octal mode: 0755 has it set and 0644
                    // does not.
                    if ((mode & 0100) != 0) f.setExecutable(true);
                } else {
                    // Entries of any other type are passed over together with their data.
                    in.skipNBytes(size);
                }
                // Data fills whole 512-byte blocks: 1000 bytes leave 24 bytes of padding, and 1024
                // bytes leave none, since (512 - 0) % 512 is 0.
                if (type != '5') in.skipNBytes((512 - size % 512) % 512);
            }
        } finally {
            in.close();
        }
    }

    private static String field(byte[] header, int offset, int length) {
        // A field ends at its first zero byte or at its length, whichever comes first; surrounding
        // blanks are trimmed.
        int end = offset;
        while (end < offset + length && header[end] != 0) end++;
        return new String(header, offset, end - offset).trim();
    }

    private static long octal(byte[] header, int offset, int length) {
        String s = field(header, offset, length);
        // An empty field counts as 0; otherwise the text is read as octal, so "00000001750" gives
        // 1000.
        return s.length() == 0 ? 0 : Long.parseLong(s, 8);
    }

    private static void write(InputStream in, File f, long size) throws IOException {
        // Creates any missing parent directories of the entry first.
        f.getParentFile().mkdirs();
        java.io.OutputStream out = new java.io.FileOutputStream(f);
        try {
            // A known size copies exactly that many bytes and fails if the stream ends first. A
            // negative size, which a zip entry of unknown size reports, copies until the stream
            // ends; for a ZipInputStream that is the end of the entry.
            if (size >= 0) {
                byte[] buffer = new byte[8192];
                long left = size;
                while (left > 0) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (n < 0) throw new IOException("Archive ends early");
                    out.write(buffer, 0, n);
                    left -= n;
                }
            } else {
                in.transferTo(out);
            }
        } finally {
            out.close();
        }
    }

    public boolean canInstall() {
        // True when a download URL exists for the current OS for this installer's tool, or for the
        // installer itself when no tool key is set.
        return properties.getProperty(getOSKey("download." + getName(toolKey), getOS())) != null;
    }

    public String getBaseURL() {
        return baseUrl;
    }

    public String getKey() {
        return key;
    }

    public void setToolKey(String toolKey) {
        String old = this.toolKey;
        this.toolKey = toolKey;
        getPropertyChangeSupport().firePropertyChange("toolKey", old, toolKey);
    }

    public String getToolKey() {
        return toolKey;
    }

    public Set<String> getToolKeys() {
        return getToolKeys(properties);
    }

    /** The names of "executable.NAME.OS" entries other than the installer key. */
    private Set<String> getToolKeys(Properties p) {
        Set<String> keys = new TreeSet<String>();
        for (String name : p.stringPropertyNames()) {
            // The last dot must come after the prefix, so the tool name is never empty:
            // "executable.blast.linux" yields "blast" and "executable.a.b.linux" yields "a.b".
            if (name.startsWith("executable.") && name.lastIndexOf('.') > "executable.".length()) {
                String tool = name.substring("executable.".length(), name.lastIndexOf('.'));
                // The installer's own executable entry is not counted as a tool.
                if (!tool.equals(key)) keys.add(tool);
            }
        }
        return keys;
    }

    public String getDescription() {
        return description;
    }

    public String getDescription(String toolKey) {
        return toolKey != null ? description + " (" + toolKey + ")" : description;
    }

    private PropertyChangeSupport getPropertyChangeSupport() {
        // Created on demand because the field is transient and therefore null after
        // deserialization.
        if (pcs == null) pcs = new PropertyChangeSupport(this);
        return pcs;
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        getPropertyChangeSupport().addPropertyChangeListener(property, listener);
    }
}
