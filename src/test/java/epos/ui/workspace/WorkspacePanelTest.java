/*
 * Drives the workspace panel of a running program on a fresh Derby workspace: folder actions,
 * inline renaming, clipboard, drag and drop, the import and export wizards and the dump of the
 * whole database. One program, workspace and file system, set up in start and kept in static
 * fields, serve every test. The tests run in name order, and viewsOpenFromThePanel, the last one,
 * uses the "Imports" folder left by importIntoTheShownFolder. run fires an action from the panel's
 * action map, type fills the inline editor, rows reads the names shown in the table, and
 * importFiles goes through the Import dialog. Most steps run on the event thread through edt, and
 * asynchronous results are awaited with waitFor.
 */
package epos.ui.workspace;

import static epos.ui.Gui.*;
import static org.junit.Assert.*;

import appcore.io.Reader;

import epos.Epos;
import epos.ui.Applications;
import epos.ui.util.components.FileListPanel;
import epos.ui.view.masterdetail.MasterDetailViewTest;
import epos.ui.wizard.wizards.ImporterWizard;
import epos.io.EposEntityImporter;
import epos.workspace.BaseEntity;
import epos.workspace.EmbeddedWorkspaceManager;
import epos.workspace.EntityReference;
import epos.workspace.FileSystem;
import epos.workspace.Folder;
import epos.workspace.JPAWorkspace;
import epos.workspace.Link;
import epos.workspace.Workspace;
import epos.workspace.WorkspaceFile;
import epos.workspace.WorkspaceManager;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.TransferHandler;

import org.java.plugin.extension.InstanceFactory;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The workspace panel of the running program (Derby workspace): folders, import, export and the
 * whole-database dump.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorkspacePanelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set once in start and shared by every test, together with the four fields below.
     */
    private static WorkspacePanel wp;
    private static ActionMap actions;
    private static WorkspaceTable table;
    private static Workspace ws;
    private static FileSystem fs;

    @BeforeClass
    public static void start() throws Exception {
        // Each run gets a new workspace directory, so no earlier content appears in it.
        File dir = Files.createTempDirectory("epos-ws").toFile();
        home(true, "a@localhost");
        JFrame frame = epos.ui.Gui.start("-w", dir.getPath());
        wp = Epos.getEpos().getViewManager().getWorkspacePanel();
        actions = Applications.getActions(wp);
        table = find(frame, WorkspaceTable.class);
        ws = Epos.getEpos().getWorkspaceManager().getWorkspace();
        fs = Epos.getEpos().getWorkspaceManager().getFileSystem();
    }

    private static void run(String action) throws Exception {
        action(actions.get(action), wp);
        // The 300 ms pause gives the action time to open its dialog or editor; steps that need a
        // given state still wait with waitFor.
        Thread.sleep(300);
    }

    /** Types the name into the running inline editor. */
    private static void type(final String name) throws Exception {
        // Waits at most 20 × 100 ms for the table to start editing.
        for (int i = 0; i < 20 && !edt(() -> table.isEditing()); i++) Thread.sleep(100);
        if (!edt(() -> table.isEditing())) {
            // a late refresh of the list ended the editing: start it again
            select(rows().indexOf("<unnamed>"));
            run("rename");
        }
        waitFor("editor", () -> table.isEditing());
        edt(() -> {
            ((JTextField) table.getEditorComponent()).setText(name);
            return table.getCellEditor().stopCellEditing();
        });
    }

    private static List<String> rows() throws Exception {
        return edt(() -> {
            List<String> names = new ArrayList<String>();
            // Column 0 holds the names; inside a folder the first row is "..".
            for (int i = 0; i < table.getRowCount(); i++) names.add(table.getValueAt(i, 0).toString());
            return names;
        });
    }

    private static void select(final int row) throws Exception {
        edt(() -> {
            table.setRowSelectionInterval(row, row);
            return null;
        });
    }

    private static void showFolder(final Folder f) throws Exception {
        edt(() -> {
            // A null folder makes the list show the root.
            table.getListModel().setFolder(f);
            return null;
        });
    }

    private static Folder folder(String name) {
        // Only root-level folders are searched, by exact name. The first match is returned, or
        // null if there is none.
        for (WorkspaceFile f : fs.getRootElements()) if (f instanceof Folder && f.getName().equals(name)) return (Folder) f;
        return null;
    }

    /** Imports the files through the panel's import action, into the folder the list shows. */
    static void importFiles(File... files) throws Exception {
        run("importData");
        // The files are added through FileListPanel's private importData instead of a file
        // chooser. Callers answer whatever message follows Finish.
        final FileListPanel list = find(dialog("Import"), FileListPanel.class);
        final Method add = FileListPanel.class.getDeclaredMethod("importData", List.class);
        add.setAccessible(true);
        edt(() -> add.invoke(list, Arrays.asList(files)));
        click("Finish");
    }

    private static File write(File file, String text) throws Exception {
        // Overwrites the file with the text encoded as UTF-8 and returns the same file, so calls
        // can be nested.
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /**
     * Two entities, "Seq A" with the note "first" and "Seq B" with "second". The tests check the
     * import order through these notes.
     */
    private static final String TWO = "<list><epos.workspace.BaseEntity><name>Seq A</name><note>first</note></epos.workspace.BaseEntity>"
            + "<epos.workspace.BaseEntity><name>Seq B</name><note>second</note></epos.workspace.BaseEntity></list>";

    @Test
    public void foldersCopyPasteMoveAndDelete() throws Exception {
        showFolder(null);
        run("addFolder");
        type("Alpha");
        run("addFolder");
        type("Beta");
        // The current rows serve as the failure message.
        assertTrue(rows().toString(), rows().containsAll(Arrays.asList("Alpha", "Beta")));
        select(rows().indexOf("Alpha"));
        run("addSubFolder");
        type("Sub");
        // Adding a subfolder switches the list to Alpha, which shows the ".." row and the new Sub.
        assertEquals(Arrays.asList("..", "Sub"), rows());
        // F2 on the ".." row starts no rename
        assertFalse(edt(() -> table.editCellAt(0, 0, new ActionEvent(table, 0, "F2"))));
        select(1);
        run("rename");
        type("Renamed");
        // Row 1 was Sub, so the rename shows up in Alpha's content in the file system.
        assertEquals("Renamed", folder("Alpha").list().get(0).getName());

        // copy Renamed to the root, then cut Beta and paste it into Alpha
        select(1);
        edt(() -> {
            // TransferHandler's shared actions act on the component that is the event's source,
            // here the workspace table.
            TransferHandler.getCopyAction().actionPerformed(new ActionEvent(table, 0, "copy"));
            return null;
        });
        showFolder(null);
        edt(() -> {
            TransferHandler.getPasteAction().actionPerformed(new ActionEvent(table, 0, "paste"));
            return null;
        });
        assertTrue(rows().toString(), rows().contains("Renamed"));
        select(rows().indexOf("Beta"));
        edt(() -> {
            TransferHandler.getCutAction().actionPerformed(new ActionEvent(table, 0, "cut"));
            return null;
        });
        // The cut Beta is pasted into Alpha, while the copied Renamed was pasted at the root.
        showFolder(folder("Alpha"));
        edt(() -> {
            TransferHandler.getPasteAction().actionPerformed(new ActionEvent(table, 0, "paste"));
            return null;
        });
        assertTrue(rows().toString(), rows().containsAll(Arrays.asList("Renamed", "Beta")));

        // drag the root's Renamed onto Alpha
        showFolder(null);
        final int from = rows().indexOf("Renamed"), to = rows().indexOf("Alpha");
        select(from);
        // The drag starts 30 px inside the table's left edge at the middle of the source row. Over
        // 21 steps it moves down by i × (b.y - a.y) / 20; at i = 20 that is the whole distance, so
        // the release lands in the middle of Alpha's row.
        Rectangle a = edt(() -> table.getCellRect(from, 0, true)), b = edt(() -> table.getCellRect(to, 0, true));
        Point p = edt(() -> table.getLocationOnScreen());
        Robot robot = new Robot();
        robot.setAutoDelay(60);
        robot.mouseMove(p.x + 30, p.y + a.y + a.height / 2);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        for (int i = 0; i <= 20; i++) robot.mouseMove(p.x + 30 + i, p.y + a.y + a.height / 2 + i * (b.y - a.y) / 20);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // Alpha then holds its own Renamed, the pasted Beta and the dropped Renamed, three entries
        // in all.
        waitFor("drop", () -> folder("Alpha").list().size() == 3);
        assertFalse(rows().contains("Renamed"));

        // delete asks first: No keeps the folder, Yes removes it with its content
        select(rows().indexOf("Alpha"));
        run("removeSelected");
        click("No");
        assertNotNull(folder("Alpha"));
        run("removeSelected");
        click("Yes");
        waitFor("delete", () -> folder("Alpha") == null);
        assertFalse(rows().contains("Alpha"));

        run("showTree");
        assertTrue(wp.getView() == WorkspacePanel.View.TREE);
        run("showList");
    }

    @Test
    public void importIntoTheShownFolder() throws Exception {
        showFolder(null);
        final Folder target = fs.createFiles(Arrays.asList(new Folder("Imports")), null).get(0);
        showFolder(target);
        importFiles(write(tmp.newFile("bad.xml"), "no xml"));
        // The file that is not XML ends in a message, which is answered with Ok.
        click("Ok");
        // after a popup on the ".." row the data still go into the shown folder
        edt(() -> {
            // A right-button press marked as a popup trigger at (5, 3), on the ".." row, is handed
            // straight to the table's listeners. The menu it opens is then closed by clearing the
            // menu selection.
            java.awt.event.MouseEvent e = new java.awt.event.MouseEvent(table, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, 5, 3, 1, true, java.awt.event.MouseEvent.BUTTON3);
            for (java.awt.event.MouseListener l : table.getMouseListeners()) l.mousePressed(e);
            javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
            return null;
        });
        importFiles(write(tmp.newFile("two.xml"), TWO));
        click("Continue");
        List<String> names = new ArrayList<String>();
        // The entities are stored in the order of the file, which the notes show.
        for (WorkspaceFile f : ((Folder) ws.find(target.getId())).list()) names.add(((EntityReference) f).getReference().getNote());
        assertEquals(Arrays.asList("first", "second"), names);
        // Three rows: ".." and the two entities.
        waitFor("list", () -> table.getRowCount() == 3);

        // a reader given by a view reads every file, whatever its type
        final int count = ws.getAll(BaseEntity.class).size();
        // A reader obtained for File to BaseEntity is passed straight to the wizard. Even the
        // ".dat" file, which has no matching type, is read, which adds two entities.
        final Reader reader = Epos.getEpos().getCore().getReaderHandler().getReader(File.class, BaseEntity.class);
        later(() -> ImporterWizard.show(wp, reader));
        final FileListPanel list = find(dialog("Import"), FileListPanel.class);
        final Method add = FileListPanel.class.getDeclaredMethod("importData", List.class);
        add.setAccessible(true);
        final File dat = write(tmp.newFile("two.dat"), TWO);
        edt(() -> add.invoke(list, Arrays.asList(dat)));
        click("Finish");
        click("Continue");
        assertEquals(count + 2, ws.getAll(BaseEntity.class).size());

        // a streamed import that the workspace refuses to store ends its transaction
        final Reader<File, Object> stream = f -> Arrays.asList(new BaseEntity()).iterator();
        MasterDetailViewTest.Veto veto = new MasterDetailViewTest.Veto();
        ws.addStorageServiceListener(veto);
        later(() -> new ImporterWizard.ImporterTask(wp, stream, Arrays.asList(dat), null).execute());
        click("Ok");
        ws.removeStorageServiceListener(veto);
        assertFalse(ws.isTransactionActive());
    }

    @Test
    public void exportAndImportBack() throws Exception {
        showFolder(null);
        Folder source = fs.createFiles(Arrays.asList(new Folder("Source")), null).get(0);
        showFolder(source);
        importFiles(write(tmp.newFile("two.xml"), TWO));
        click("Continue");
        waitFor("imported", () -> table.getRowCount() == 3);
        List<WorkspaceFile> refs = ((Folder) ws.find(source.getId())).list();
        // Links Seq A to Seq B with a link named "derived" that is not a hard link; the import
        // checks this link after the round trip.
        ws.createLink(((EntityReference) refs.get(0)).getReference(), ((EntityReference) refs.get(1)).getReference(), "derived", false);

        edt(() -> {
            // Rows 1 and 2 are the two entities; row 0 is "..".
            table.setRowSelectionInterval(1, 2);
            return null;
        });
        File out = tmp.newFile("out.xml");
        run("exportData");
        click("Next >");
        // an existing file needs the overwrite question answered
        click("Browse...");
        choose(out);
        click("Ok");
        click("Finish");
        click("Close");
        // out was created empty by newFile, so any length above zero means the export has written
        // it.
        waitFor("export", () -> out.length() > 0);

        showFolder(null);
        Folder back = fs.createFiles(Arrays.asList(new Folder("Back")), null).get(0);
        showFolder(back);
        importFiles(out);
        click("Continue");
        List<WorkspaceFile> imported = ((Folder) ws.find(back.getId())).list();
        assertEquals(2, imported.size());
        BaseEntity a = ((EntityReference) imported.get(0)).getReference(), b = ((EntityReference) imported.get(1)).getReference();
        assertEquals("first", a.getNote());
        // Importing creates new entities with new ids instead of reusing the exported ones.
        assertFalse(a.getId() == ((EntityReference) refs.get(0)).getReference().getId());
        List<String> links = new ArrayList<String>();
        // Hard links are skipped, so only the soft link "derived" remains to compare.
        for (Link l : ws.getOutgoingLinks(a)) if (!l.isHardLink()) links.add(l.getName() + ":" + l.getTarget().getNote());
        assertEquals(Arrays.asList("derived:second"), links);
        // the exported folder entries are not imported along
        assertEquals(2, ((Folder) ws.find(source.getId())).list().size());

        // A second embedded workspace in a new folder, apart from the running one, reads the same
        // file directly.
        WorkspaceManager other = InstanceFactory.getInstance().get(EmbeddedWorkspaceManager.class);
        other.start(tmp.newFolder());
        List<?> read = new EposEntityImporter(other.getWorkspace()).read(out);
        List<String> stored = new ArrayList<String>();
        for (BaseEntity e : other.getWorkspace().getAll(BaseEntity.class)) stored.add(e.getName());
        // The fresh workspace holds three BaseEntity objects, the third named after the link,
        // while the reader returns only the two entities.
        assertEquals(Arrays.asList("Seq A", "Seq B", "derived"), stored);
        assertEquals(2, read.size());
    }

    @Test
    public void dumpAndLoadTheDatabase() throws Exception {
        showFolder(null);
        importFiles(write(tmp.newFile("two.xml"), TWO));
        click("Continue");
        final int count = ws.getAll(BaseEntity.class).size();
        File dump = tmp.newFile("dump.xml");
        // Deleted so that the chooser gets a path that does not exist yet; its length stays 0
        // until the dump writes to it.
        dump.delete();
        run("exportAllData");
        choose(dump);
        waitFor("dump", () -> dump.length() > 0);
        Thread.sleep(1000);

        // No leaves the database alone and asks for no file
        run("importAllData");
        click("No");
        Thread.sleep(500);
        // After No, no window with a file chooser is showing.
        assertNull(window(w -> find(w, javax.swing.JFileChooser.class) != null));
        // All entities are removed, so after the load the count must match the one taken before
        // the dump.
        ws.remove(ws.getAll(BaseEntity.class));
        assertEquals(0, ws.getAll(BaseEntity.class).size());
        run("importAllData");
        click("Yes");
        choose(dump);
        // the tables are dropped and filled again meanwhile
        waitFor("load", () -> {
            try {
                // A new entity manager queries the tables directly. A RuntimeException while the
                // tables are being rebuilt counts as not yet loaded.
                return ((JPAWorkspace) ws).getDBFactory().createManager().createQuery("SELECT e FROM BaseEntity e").getResultList().size() == count;
            } catch (RuntimeException e) {
                return false;
            }
        });
        // the session shows the loaded data and stores new folders
        waitFor("reloaded", () -> ws.getAll(BaseEntity.class).size() == count && table.getRowCount() > 0);
        run("addFolder");
        type("After Load");
        assertNotNull(folder("After Load"));
    }

    @Test
    public void viewsOpenFromThePanel() throws Exception {
        // Imports comes from importIntoTheShownFolder; row 1 is its first entity, Seq A, below
        // "..".
        showFolder(folder("Imports"));
        // double-click opens the entity's view, the folder's popup shows its content
        select(1);
        edt(() -> {
            wp.handleDoubleClick(wp.getSelected().get(0));
            return null;
        });
        waitFor("data view", () -> mainFrame().getTitle().endsWith("Entities [ Seq A ]"));
        showFolder(null);
        select(rows().indexOf("Imports"));
        final JPopupMenu pop = new JPopupMenu();
        edt(() -> {
            wp.createPopup(wp.getSelected(), pop);
            return null;
        });
        // The third popup item is the folder's content menu, and its first entry opens the
        // Entities view.
        JMenu content = (JMenu) pop.getComponent(2);
        assertEquals("Entities", content.getItem(0).getText());
        assertTrue(content.isEnabled() && MasterDetailViewTest.Entities.class != null);
        edt(() -> {
            content.getItem(0).doClick();
            return null;
        });
        // The folder's overview shows its two entities and no selection.
        waitFor("overview of the folder", () -> find(mainFrame(), JLabel.class, c -> c.isShowing() && "2 Elements / 0 Selected".equals(c.getText())) != null);
        assertTrue(mainFrame().getTitle().endsWith("| Entities"));

        // an entity copied in the overview is pasted once into the shown folder
        final Folder pasted = edt(() -> fs.createFiles(Arrays.asList(new Folder("Pasted")), null).get(0));
        edt(() -> {
            // Every showing table other than the workspace table copies its first row. The
            // clipboard is then pasted into the new folder, which must end up with exactly one
            // entry.
            for (JTable t : findAll(mainFrame(), JTable.class, c -> c.isShowing() && c != table)) {
                t.setRowSelectionInterval(0, 0);
                TransferHandler.getCopyAction().actionPerformed(new ActionEvent(t, 0, "copy"));
            }
            table.getListModel().setFolder(pasted);
            TransferHandler.getPasteAction().actionPerformed(new ActionEvent(table, 0, "paste"));
            return null;
        });
        assertEquals(1, ((Folder) ws.find(pasted.getId())).list().size());
    }
}
