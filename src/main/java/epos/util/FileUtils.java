package epos.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.security.AnyTypePermission;
import com.thoughtworks.xstream.io.xml.XppDriver;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.CodeSource;
import java.util.EnumSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.persistence.indirection.IndirectList;
import org.java.plugin.extension.AllPluginsClassLoader;

public class FileUtils {

    /**
     * Deletes the directory with all it holds.
     *
     * @return true if nothing of it is left
     */
    public static boolean deleteDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files) {
                // A link to a directory is deleted as a link, so the directory it points to is
                // left alone.
                if (f.isDirectory() && !Files.isSymbolicLink(f.toPath()))
                    deleteDirectory(f);
                else
                    f.delete();
            }
        // Also true when the directory was already gone. listFiles returns null when dir is not a
        // readable directory, and then only the delete is tried.
        return dir.delete() || !dir.exists();
    }

    /**
     * A new empty directory in the system's temporary directory.
     */
    public static File createTempDir(String prefix) throws IOException {
        return Files.createTempDirectory(prefix).toFile();
    }

    /**
     * A new empty directory in the parent directory.
     */
    public static File createTempDir(String prefix, File parent) throws IOException {
        return Files.createTempDirectory(parent.toPath(), prefix).toFile();
    }

    private static XStream xstream(boolean pluginClasses) {
        XStream stream = new XStream(new XppDriver());
        // XStream creates only classes in these packages; any other type in the XML makes fromXML
        // fail.
        stream.allowTypesByWildcard(new String[]{"epos.**", "de.unijena.bioinf.**"});
        // the children of a folder read from the database are a lazy list
        stream.registerConverter(new CollectionConverter(stream.getMapper(), IndirectList.class));
        if (pluginClasses) {
            // Without this loader, classes defined in plugins cannot be resolved when reading.
            stream.setClassLoader(AllPluginsClassLoader.getInstance());
            // plugins name their own packages
            stream.addPermission(AnyTypePermission.ANY);
        }
        return stream;
    }

    public static Object fromXStream(File file) throws IOException {
        return fromXStream(file, false);
    }

    /**
     * Reads an object written by toXStream.
     *
     * @param pluginClasses resolve the classes through all plugins too
     */
    public static Object fromXStream(File file, boolean pluginClasses) throws IOException {
        // The stream is closed even when XStream throws.
        InputStream in = new BufferedInputStream(Files.newInputStream(file.toPath()));
        try {
            return xstream(pluginClasses).fromXML(in);
        } finally {
            in.close();
        }
    }

    public static void toXStream(Object object, File file) throws IOException {
        toXStream(object, file, false);
    }

    /**
     * Writes the object as XML.
     *
     * @param pluginClasses resolve the classes through all plugins too
     */
    public static void toXStream(Object object, File file, boolean pluginClasses) throws IOException {
        // Creates the file or truncates it. A failed write leaves a partial file behind.
        OutputStream out = new BufferedOutputStream(Files.newOutputStream(file.toPath()));
        try {
            xstream(pluginClasses).toXML(object, out);
        } finally {
            out.close();
        }
    }

    /**
     * @return the jar file the class was loaded from, or null if it does not come from a jar
     */
    public static File findJarFile(Class<?> c) {
        // Is null for classes that come with no code source, such as those of the bootstrap
        // loader.
        CodeSource source = c.getProtectionDomain().getCodeSource();
        if (source == null)
            return null;
        URL location = source.getLocation();
        try {
            // toURI fails for locations that are not valid URIs. new File throws for URIs that are
            // not file URIs. Both give null, and so does a class directory, which fails isFile.
            File f = new File(location.toURI());
            return f.isFile() && f.getName().endsWith(".jar") ? f : null;
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Sets the permissions given in octal, e.g. "775"; where the file system knows none, only the
     * owner's execute right is set.
     */
    public static void chmod(String mode, File file) throws IOException {
        // "775" is parsed as octal 0775 (509). Bit i grants all[i], from bit 0 (others execute) to
        // bit 8 (owner read). So "640" gives owner read and write plus group read. Higher bits, as
        // in "4755", are ignored, and a digit like 8 throws NumberFormatException.
        int bits = Integer.parseInt(mode, 8);
        PosixFilePermission[] all = {PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE,
                PosixFilePermission.OTHERS_READ, PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE,
                PosixFilePermission.GROUP_READ, PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE,
                PosixFilePermission.OWNER_READ};
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (int i = 0; i < all.length; i++)
            if ((bits & (1 << i)) != 0)
                permissions.add(all[i]);
        try {
            Files.setPosixFilePermissions(file.toPath(), permissions);
        } catch (UnsupportedOperationException e) {
            // Octal 0100 is the owner execute bit; no other bit of the mode is applied on such
            // file systems.
            file.setExecutable((bits & 0100) != 0);
        }
    }

    /**
     * Shows the file's directory in the system's file manager.
     */
    public static void openFinder(File file) {
        File dir = file.isDirectory() ? file : file.getParentFile();
        try {
            // Any failure, including a desktop that does not support opening, is logged and not
            // thrown.
            Desktop.getDesktop().open(dir);
        } catch (Exception e) {
            Logger.getLogger(FileUtils.class).error("Unable to open " + dir + " : " + e.getMessage(), e);
        }
    }

    public static String readFileContent(File file) throws IOException {
        // Decodes with the platform's default charset, so the same file can read differently on
        // other systems.
        return new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset());
    }
}
