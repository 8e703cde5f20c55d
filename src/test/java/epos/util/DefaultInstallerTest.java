/*
 * Exercises installing an external tool from an archive named in properties. Archives come from
 * `file:` URLs in a temporary folder, so no network is used. Local installs must unpack into a
 * subfolder named after the tool and register the executable for the running OS. A remote install
 * unpacks for a chosen OS and returns paths without registering anything. A path typed into the
 * installer panel is registered. A failed download must leave both the registration and the target
 * folder untouched.
 */
package epos.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import epos.ui.Gui;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultInstallerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds an installer whose property keys carry the current OS enum name as suffix, so the
     * download URL and the executable path inside the archive apply only to the machine the test
     * runs on.
     */
    private DefaultInstaller installer(String url) {
        Properties p = new Properties();
        String os = DefaultInstaller.getOS().name();
        p.setProperty("download.tool." + os, url);
        p.setProperty("executable.tool." + os, "tool-1/bin/tool");
        return new DefaultInstaller("tool", "file:/", p, "Tool");
    }

    /** A tar.gz from a file: URL is unpacked and its executable registered for this OS. */
    @Test
    public void installsTarGzAndRegistersExecutable() throws Exception {
        File src = tmp.newFolder("src");
        File exe = new File(src, "tool-1/bin/tool");
        exe.getParentFile().mkdirs();
        Files.write(exe.toPath(), "#!/bin/sh\necho hi\n".getBytes());
        exe.setExecutable(true);
        File archive = new File(tmp.getRoot(), "tool.tar.gz");
        // Builds the tar.gz with the system `tar` so the archive keeps the executable bit. A
        // non-zero exit code would mean the fixture, not the installer, failed.
        assertEquals(0, new ProcessBuilder("tar", "czf", archive.getPath(), "-C", src.getPath(), "tool-1").start().waitFor());

        DefaultInstaller installer = installer(archive.toURI().toString());
        assertTrue(installer.canInstall());
        File apps = tmp.newFolder("apps");
        installer.install(apps);
        File installed = installer.getExecutable();
        // The executable ends up at the target folder, then the tool name, then the relative path
        // from `executable.tool.<os>`. For example `apps/tool/tool-1/bin/tool`.
        assertEquals(new File(apps, "tool/tool-1/bin/tool").getAbsolutePath(), installed.getAbsolutePath());
        // Checking the execute bit and the exact bytes shows that both the permissions and the
        // content survived unpacking.
        assertTrue(installed.canExecute());
        assertEquals("#!/bin/sh\necho hi\n", new String(Files.readAllBytes(installed.toPath())));
    }

    /** A zip for another OS goes to the given folder without registering anything here. */
    @Test
    public void remoteInstallUnpacksZipForOtherOs() throws Exception {
        File archive = new File(tmp.getRoot(), "tool.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
        zip.putNextEntry(new ZipEntry("tool-1/bin/tool.exe"));
        zip.write("MZ".getBytes());
        zip.close();
        Properties p = new Properties();
        // Only the `win` keys are set, so the Windows install below has a URL and the Linux one
        // has none.
        p.setProperty("download.tool.win", archive.toURI().toString());
        p.setProperty("executable.tool.win", "tool-1/bin/tool.exe");
        DefaultInstaller installer = new DefaultInstaller("tool", "file:/", p, "Tool");
        File target = tmp.newFolder("remote");
        Map<String, String> paths = installer.remoteInstall(target, Installer.OS_WINDOWS);
        // The returned map holds the unpacked executable's absolute path under the null key.
        assertEquals(new File(target, "tool/tool-1/bin/tool.exe").getAbsolutePath(), paths.get(null));
        assertTrue(new File(paths.get(null)).isFile());
        try {
            // With no `download.tool` key for Linux, the remote install must fail before unpacking
            // anything. The message prefix is what the assertion relies on.
            installer.remoteInstall(target, Installer.OS_LINUX);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("No download URL specified for key "));
        }
    }

    /** An executable path typed into the installer panel and confirmed with Enter is registered. */
    @Test
    public void typedExecutableIsRegistered() throws Exception {
        // The URL points at a missing file, so nothing could be downloaded. The registered path
        // can only come from the text field.
        DefaultInstaller installer = installer("file:/missing.tar.gz");
        // The panel is built and driven on the event dispatch thread, where Swing components must
        // be touched.
        Gui.edt(() -> {
            JTextField field = Gui.find(new InstallerPanelBuilder.InstallerPanel(installer), JTextField.class, f -> true);
            field.setText("/opt/tool/bin/tool");
            // Posting the action event acts like pressing Enter in the field, which is what makes
            // the panel register the typed path.
            field.postActionEvent();
            return null;
        });
        assertEquals(new File("/opt/tool/bin/tool"), installer.getExecutable());
    }

    /** A failed download reports an error and leaves the installation and registration as they were. */
    @Test
    public void failedDownloadChangesNothing() throws Exception {
        File apps = tmp.newFolder("apps");
        DefaultInstaller installer = installer(new File(tmp.getRoot(), "missing.tar.gz").toURI().toString());
        File before = new File("/opt/tool");
        // Registers a known executable first so the test can show that the failed install keeps
        // it.
        installer.setExecutable(before);
        try {
            installer.install(apps);
            fail();
        } catch (Exception expected) {
        }
        assertEquals(before.getAbsolutePath(), installer.getExecutable().getAbsolutePath());
        // An empty target folder shows the failed download left no partial unpacking behind.
        assertEquals(0, apps.list().length);
    }
}
