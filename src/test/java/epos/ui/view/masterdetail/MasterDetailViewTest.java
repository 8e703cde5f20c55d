/*
 * Drives a master/detail view of stored entities from end to end. It starts the program on a
 * temporary workspace, stores 30 entities, sets a small cache and shows the view in a frame. It
 * then checks paging, header sorting with a real mouse, search filtering, and editing and saving
 * in the detail view. Further steps cover the links of an entity in a LinkPanel, a save refused by
 * a workspace listener, a master view on a given list, and the algorithm offered for the selected
 * row. The nested classes supply the extensions and the listener the test needs.
 */
package epos.ui.view.masterdetail;

import static epos.ui.Gui.*;
import static org.junit.Assert.*;

import com.google.inject.Inject;

import epos.Epos;
import epos.Preferences;
import epos.algo.Algorithm;
import epos.algo.Input;
import epos.ui.util.components.LinkPanel;
import epos.util.JPAEventList;
import epos.workspace.BaseEntity;
import epos.workspace.Link;
import epos.workspace.StorageService;
import epos.workspace.StorageServiceEvent;
import epos.workspace.StorageServiceListener;
import epos.workspace.Workspace;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.java.plugin.extension.annotations.Extension;
import org.java.plugin.extension.annotations.Parameter;
import org.junit.Test;

/**
 * A master/detail view over the stored entities, as a data view built on these classes uses it.
 */
public class MasterDetailViewTest {

    /** The overview and data view of the stored entities. */
    @Extension(value = "CorePlugin@Application", parameter = {@Parameter(id = "name", value = "Entities"),
            @Parameter(id = "types", value = "overview,dataview"), @Parameter(id = "dataType", value = "epos.workspace.BaseEntity")})
    public static class Entities extends MasterDetailView<BaseEntity> {
        // Takes the workspace by injection when loaded as an extension; the test passes it
        // directly.
        @Inject
        public Entities(Workspace workspace) {
            super(workspace, BaseEntity.class);
        }

        // The detail and master halves are built by these two factories from the same workspace.
        protected DetailView<BaseEntity> createDetail() {
            return new EntityDetailView(getWorkspace());
        }

        protected MasterView<BaseEntity> createMaster() {
            return new EntityMasterView(getWorkspace(), BaseEntity.class);
        }
    }

    /** An algorithm that takes one link. */
    @Extension(value = "EposCore@Algorithm", parameter = {@Parameter(id = "name", value = "Link Info")})
    public static class LinkInfo extends Algorithm {
        // Its only input is a Link, matching the link row selected in the last step.
        @Input
        Link link;

        public Object call() {
            return null;
        }
    }

    /** Refuses every save while it listens to the workspace. */
    public static class Veto implements StorageServiceListener {
        /**
         * A non-null message refuses the save.
         */
        public String canSave(StorageServiceEvent event) {
            return "read only";
        }

        public String canRemove(StorageServiceEvent event) {
            return null;
        }

        public void entitiesSaved(StorageServiceEvent event) {
        }

        public void entitiesRemoved(StorageServiceEvent event) {
        }

        public void globalTransactionEvent(StorageService service) {
        }
    }

    /**
     * Clicks with a real mouse at the centre of the header cell on screen, so the frame must be
     * visible; the 300 ms pause gives the click time to take effect.
     */
    private static void clickHeader(JTable table, int column) throws Exception {
        Rectangle r = edt(() -> table.getTableHeader().getHeaderRect(column));
        Point p = edt(() -> table.getTableHeader().getLocationOnScreen());
        Robot robot = new Robot();
        robot.setAutoDelay(50);
        robot.mouseMove(p.x + r.x + r.width / 2, p.y + r.y + r.height / 2);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        Thread.sleep(300);
    }

    private static Object name(JTable table, int row) throws Exception {
        return edt(() -> table.getValueAt(row, 1));
    }

    @Test
    public void showPageSortFilterEditAndLinks() throws Exception {
        File dir = Files.createTempDirectory("epos-md").toFile();
        home(true, "a@localhost");
        start("-w", dir.getPath());
        final Workspace ws = Epos.getEpos().getWorkspaceManager().getWorkspace();
        List<BaseEntity> data = new ArrayList<BaseEntity>();
        // Names E00 to E29, zero-padded, so text order and number order agree.
        for (int i = 0; i < 30; i++) {
            BaseEntity e = new BaseEntity();
            e.setName(String.format("E%02d", i));
            data.add(e);
        }
        final List<BaseEntity> stored = ws.persist(data);
        // a small cache makes the table page through the entities
        Preferences.put("epos.master.cacheSize", 20);

        final Entities view = edt(() -> new Entities(ws));
        final JFrame frame = edt(() -> {
            JFrame f = new JFrame("Entities");
            f.add(view.getBody());
            f.setSize(600, 400);
            f.setVisible(true);
            return f;
        });
        final JTable table = find(frame, JTable.class);
        // Row 0 showing E00 means the first page has loaded.
        waitFor("rows", () -> table.getRowCount() == 30 && "E00".equals(table.getValueAt(0, 1)));
        edt(() -> {
            // Scrolling to row 29 makes the table read past the 20 entities the cache holds.
            table.scrollRectToVisible(table.getCellRect(29, 0, true));
            return null;
        });
        waitFor("last page", () -> "E29".equals(table.getValueAt(29, 1)));

        // The first click sorts the name column ascending and the second descending, so E29 ends
        // up on top.
        clickHeader(table, 1);
        clickHeader(table, 1);
        waitFor("descending", () -> "E29".equals(table.getValueAt(0, 1)) && "E00".equals(table.getValueAt(29, 1)));

        final JTextComponent search = view.getMaster().getSearchField();
        edt(() -> {
            // e1 finds E10 to E19, ten rows, so the search ignores case.
            search.setText("e1");
            ((JTextField) search).postActionEvent();
            return null;
        });
        waitFor("filtered", () -> table.getRowCount() == 10);

        // select E15 and rename it in the detail view
        edt(() -> {
            for (int i = 0; i < table.getRowCount(); i++) if ("E15".equals(table.getValueAt(i, 1))) table.setRowSelectionInterval(i, i);
            return null;
        });
        waitFor("detail", () -> view.getDetail().getEntity() != null && "E15".equals(view.getDetail().getEntity().getName()));
        // The id is kept to read the entity back from the workspace, apart from any later change
        // in the view.
        final long id = view.getDetail().getEntity().getId();
        edt(() -> {
            // Every text field except the search field gets the new name, which marks the detail
            // view as changed until it is saved.
            for (JTextField f : findAll(frame, JTextField.class, c -> c != search)) f.setText("E15 renamed");
            return null;
        });
        assertTrue(view.getDetail().isChanged());
        edt(() -> {
            view.getDetail().save();
            return null;
        });
        assertEquals("E15 renamed", ws.find(id).getName());
        assertFalse(view.getDetail().isChanged());

        // the links of E01, then followed one level further
        edt(() -> {
            // E00 links to E01 as child and E01 to E02 as grandchild, so E01 has two direct links.
            ws.createLink(stored.get(0), stored.get(1), "child", false);
            return ws.createLink(stored.get(1), stored.get(2), "grandchild", false);
        });
        final LinkPanel links = edt(() -> new LinkPanel(ws, Epos.getEpos().getViewManager()));
        final JTable linkTable = find(edt(() -> {
            JFrame f = new JFrame("Links");
            f.add(links);
            f.pack();
            f.setVisible(true);
            return f;
        }), JTable.class);
        edt(() -> {
            links.setEntity(ws.find(stored.get(1).getId()));
            return null;
        });
        waitFor("links", () -> linkTable.getRowCount() == 2);
        edt(() -> {
            // Level 2 also follows the links of linked entities, so more than two rows appear.
            links.setLevel(2);
            return null;
        });
        assertTrue(edt(() -> linkTable.getRowCount()) > 2);
        // A link created after the panel is showing must appear without any reload by the test.
        edt(() -> ws.createLink(stored.get(1), stored.get(5), "new", true));
        waitFor("new link", () -> {
            for (int i = 0; i < linkTable.getRowCount(); i++) if ("new".equals(linkTable.getValueAt(i, 1))) return true;
            return false;
        });

        // a refused save keeps the edit, which is saved when the user changes rows
        final Veto veto = new Veto();
        // Veto is registered only around the one save it refuses.
        ws.addStorageServiceListener(veto);
        edt(() -> {
            for (JTextField f : findAll(frame, JTextField.class, c -> c != search)) f.setText("E15 kept");
            view.getDetail().save();
            return null;
        });
        ws.removeStorageServiceListener(veto);
        assertTrue(view.getDetail().isChanged());
        assertEquals("E15 kept", view.getDetail().getEntity().getName());
        // Queued because changing rows with an unsaved edit brings up a dialog, whose Save button
        // the test then clicks.
        later(() -> table.setRowSelectionInterval(0, 0));
        click("Save");
        waitFor("saved", () -> !view.getDetail().isChanged());
        assertEquals("E15 kept", ws.find(id).getName());

        // a list given to a view takes in all entities stored together
        final EntityMasterView given = edt(() -> new EntityMasterView(ws, new ArrayList<BaseEntity>()));
        // Both entities are persisted in one call.
        edt(() -> ws.persist(Arrays.asList(new BaseEntity(), new BaseEntity())));
        // The given list's parent list must grow to both entities.
        waitFor("given list", () -> ((JPAEventList<?>) given.getEntities()).getParentList().size() == 2);

        // the algorithms offered follow the selection: none for an entity, Link Info for a link
        edt(() -> {
            // Clearing the search shows every row again, so both E00 and the child link can be
            // found.
            search.setText("");
            ((JTextField) search).postActionEvent();
            return null;
        });
        final int entity = row(table, "E00"), link = row(table, "child");
        edt(() -> {
            table.setRowSelectionInterval(entity, entity);
            // For the entity no algorithm is offered; for the link, a window titled Link Info must
            // open, which the next line waits for.
            view.getMaster().runAlgorithm();
            table.setRowSelectionInterval(link, link);
            view.getMaster().runAlgorithm();
            return null;
        });
        window("Link Info", w -> title(w) != null && title(w).contains("Link Info"));
    }

    /**
     * Waits until column 1 of some row holds the name, then returns that row's index read on the
     * event thread, or -1 if the row is gone by the second read.
     */
    private static int row(JTable table, String name) throws Exception {
        waitFor(name, () -> {
            for (int i = 0; i < table.getRowCount(); i++) if (name.equals(table.getValueAt(i, 1))) return true;
            return false;
        });
        return edt(() -> {
            for (int i = 0; i < table.getRowCount(); i++) if (name.equals(table.getValueAt(i, 1))) return i;
            return -1;
        });
    }
}
