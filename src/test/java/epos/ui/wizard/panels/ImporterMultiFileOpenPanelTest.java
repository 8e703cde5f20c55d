/*
 * Tests which reader ImporterMultiFileOpenPanel assigns to a file and which page it offers next.
 * Two plugin extensions declare a "Names" file type with the extension "names" and a reader for
 * that type. start boots the program once in a fresh home directory so that the registered readers
 * and file types are available. next builds the panel on the event thread, displays it in a wizard
 * and adds one empty temporary file through the file list's private importData. It then returns
 * the panel's next page together with the reader mapped to that file.
 */
package epos.ui.wizard.panels;

import static epos.ui.Gui.edt;
import static org.junit.Assert.*;

import appcore.io.FileReader;

import epos.Epos;
import epos.io.EposEntityImporter;
import epos.ui.util.components.FileListPanel;
import epos.ui.wizard.WizardDialog;
import epos.workspace.BaseEntity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.java.plugin.extension.annotations.Extension;
import org.java.plugin.extension.annotations.Parameter;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The reader a file gets from the registered readers and file types.
 */
public class ImporterMultiFileOpenPanelTest {

    /**
     * NamesReader's fileTypes parameter refers to this type by its class name. The type ties the
     * "names" extension to that reader.
     */
    @Extension(value = "CorePlugin@FileType", parameter = {@Parameter(id = "name", value = "Names"),
            @Parameter(id = "extensions", value = "names")})
    public static class NamesType {
    }

    /** Reads one entity per line of a ".names" file. */
    @Extension(value = "CorePlugin@Reader", parameter = {@Parameter(id = "name", value = "Names"),
            @Parameter(id = "sourceType", value = "java.io.File"), @Parameter(id = "dataType", value = "epos.workspace.BaseEntity"),
            @Parameter(id = "fileTypes", value = "NamesType")})
    public static class NamesReader implements FileReader<List<BaseEntity>> {
        // The test never calls read; it only checks which reader was chosen. An empty file would
        // yield an empty list.
        public List<BaseEntity> read(File file) throws Exception {
            List<BaseEntity> list = new ArrayList<BaseEntity>();
            for (String line : Files.readAllLines(file.toPath())) {
                BaseEntity e = new BaseEntity();
                e.setName(line);
                list.add(e);
            }
            return list;
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        // A new temporary directory as appcore.home keeps settings from earlier runs out of this
        // one.
        System.setProperty("appcore.home", Files.createTempDirectory("epos-home").toString());
        Epos.main(new String[]{"-s", "--tmp"});
    }

    /** Runs the file page for one file; returns the page that follows and the chosen reader. */
    private Object[] next(final String fileName) throws Exception {
        final File file = tmp.newFile(fileName);
        return edt(() -> {
            ImporterMultiFileOpenPanel panel = new ImporterMultiFileOpenPanel(null, new ArrayList<SelectImporterPanel>());
            // The panel is displayed before any file is added, as a wizard would do before the
            // user picks files.
            panel.displayed(new WizardDialog(null));
            // importData is private on FileListPanel, so it is called by reflection on the panel
            // component's first child to add the file without a file chooser.
            Method add = FileListPanel.class.getDeclaredMethod("importData", List.class);
            add.setAccessible(true);
            add.invoke(panel.getComponent().getComponent(0), Arrays.asList(file));
            // Both values are read in the same event-thread task right after the file was added.
            return new Object[]{panel.getNext(), panel.getHashReaderByFile().get(file)};
        });
    }

    @Test
    public void readerIsChosenByFileType() throws Exception {
        Object[] xml = next("data.xml");
        // When a file type matches, a reader is assigned and there is no page for choosing an
        // importer.
        assertNull(xml[0]);
        assertTrue(xml[1] instanceof EposEntityImporter);
        Object[] names = next("data.names");
        assertNull(names[0]);
        assertTrue(names[1] instanceof NamesReader);
        // a file of no known type has no reader: the user chooses among all of them
        Object[] unknown = next("data.dat");
        assertNull(unknown[1]);
        assertTrue(unknown[0] instanceof SelectImporterPanel);
    }
}
