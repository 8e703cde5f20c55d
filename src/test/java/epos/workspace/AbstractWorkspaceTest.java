/*
 * Tests workspace behaviour shared by the storage kinds, on an in-memory workspace started once
 * for the class. It covers the rules for moving folders and copying a folder into itself, and
 * rejecting a stale copy on save. It also covers listeners that veto or observe saves and
 * removals, announcing only the outermost transaction, and removing a hard link's target together
 * with its source. Storage events reach listeners later on the Swing thread, so the tests flush
 * that thread before checking what was seen.
 */
package epos.workspace;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import epos.EposStarter;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class AbstractWorkspaceTest {

    private static Workspace w;
    /**
     * Workspace and file system of the one manager started in `start`. Every test adds to the same
     * store.
     */
    private static FileSystem fs;

    @BeforeClass
    public static void start() throws Exception {
        WorkspaceManager m = WorkspaceChecks.start(Files.createTempDirectory("ws").toFile(), EposStarter.Storage.MEM);
        w = m.getWorkspace();
        fs = m.getFileSystem();
    }

    @Test
    public void foldersMoveNeitherIntoThemselvesNorBelow() throws Exception {
        Folder a = fs.createFiles(asList(new Folder("a")), null).get(0);
        Folder b = fs.createFiles(asList(new Folder("b")), a).get(0);
        assertFalse(AbstractWorkspace.canMoveFile(a, a));
        // A folder can move neither into itself nor into its own subfolder `b`, which would make a
        // cycle.
        assertFalse(AbstractWorkspace.canMoveFile(a, b));
        assertTrue(AbstractWorkspace.canMoveFile(b, AbstractWorkspace.ROOT));
        try {
            // The file system enforces the same rule and throws rather than moving `a` under `b`.
            fs.moveFiles(asList(a), b);
            fail();
        } catch (FileSystemException expected) {
        }
        // `b` lies under `a`, so only `a` remains. An operation on both then does not handle `b`
        // twice.
        assertEquals(asList(a), AbstractWorkspace.reduceToHighestElements(new ArrayList<WorkspaceFile>(asList(b, a))));
        // Copying a folder into itself is allowed. The copy is a snapshot of `a` taken before the
        // copy is added.
        fs.copyFiles(asList(a), a);
        // `a` now holds its old child `b` and then the new copy named `a`, which holds a copy of
        // `b` and not itself again.
        assertEquals(asList("b", "a"), WorkspaceChecks.names(a.list()));
        assertEquals(asList("b"), WorkspaceChecks.names(((Folder) a.list().get(1)).list()));
    }

    @Test
    public void savingAStaleCopyFails() throws Exception {
        Folder f = fs.createFiles(asList(new Folder("f")), null).get(0);
        Folder copy = new Folder("read before");
        // The copy gets `f`'s id but is built before `f` is renamed and saved, so it stands for a
        // stale read of the same folder.
        copy.setId(f.getId());
        f.setName("renamed");
        fs.saveFiles(asList((WorkspaceFile) f));
        try {
            // Saving the stale copy after the newer save must be refused with a version error.
            fs.saveFiles(asList((WorkspaceFile) copy));
            fail();
        } catch (VersionException expected) {
        }
        // The refused save left the stored name as the earlier successful save wrote it.
        assertEquals("renamed", w.find(f.getId()).getName());
    }

    @Test
    public void listenersSeeSavesAndRemovalsAndVetoThem() throws Exception {
        final List<String> seen = new ArrayList<String>();
        StorageServiceListener listener = new StorageServiceListener() {
            // Vetoes any event that contains an entity named `vetoed`. The veto text becomes the
            // exception message.
            String veto(StorageServiceEvent e) {
                return names(e).contains("vetoed") ? "vetoed" : null;
            }
            List<String> names(StorageServiceEvent e) {
                return WorkspaceChecks.names(new ArrayList<BaseEntity>((Collection<BaseEntity>) e.getEntities()));
            }
            public String canSave(StorageServiceEvent e) { return veto(e); }
            public String canRemove(StorageServiceEvent e) { return veto(e); }
            public void entitiesSaved(StorageServiceEvent e) { seen.add(e.getEventType() + " " + names(e)); }
            public void entitiesRemoved(StorageServiceEvent e) { seen.add(e.getEventType() + " " + names(e)); }
            public void globalTransactionEvent(StorageService s) { }
        };
        w.addStorageServiceListener(listener);
        try {
            BaseEntity e = w.persist(asList(WorkspaceChecks.entity("kept", null))).get(0);
            try {
                // A vetoed persist throws, and no Create event for it appears in the expected log.
                w.persist(asList(WorkspaceChecks.entity("vetoed", null)));
                fail();
            } catch (StorageServiceException expected) {
                assertEquals("vetoed", expected.getMessage());
            }
            w.save(asList(e));
            // events arrive later on the Swing thread and read the names then
            SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
            // Renaming in memory is enough for `canRemove` to veto, since the veto reads names
            // from the event's entities.
            e.setName("vetoed");
            try {
                w.remove(asList(e));
                fail();
            } catch (StorageServiceException expected) {
            }
            // The vetoed remove left the entity stored.
            assertNotNull(w.find(e.getId()));
            // Renaming back lets the remove pass. The Remove event then reads `kept` when it is
            // delivered later.
            e.setName("kept");
            w.remove(asList(e));
            SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
        } finally {
            w.removeStorageServiceListener(listener);
        }
        // Each allowed operation logs its event type and the names at delivery time, and vetoed
        // ones log nothing.
        assertEquals(asList("Create [kept]", "Update [kept]", "Remove [kept]"), seen);
    }

    @Test
    public void onlyTheOutermostTransactionIsAnnounced() {
        final List<Boolean> events = new ArrayList<Boolean>();
        w.addStorageServiceListener(new StorageServiceListener() {
            public String canSave(StorageServiceEvent e) { return null; }
            public String canRemove(StorageServiceEvent e) { return null; }
            public void entitiesSaved(StorageServiceEvent e) { }
            public void entitiesRemoved(StorageServiceEvent e) { }
            // Records whether a transaction is active each time a global transaction event fires.
            public void globalTransactionEvent(StorageService s) { events.add(s.isTransactionActive()); }
        });
        w.beginTransaction();
        w.beginTransaction();
        w.endTransaction();
        w.endTransaction();
        // Nested begins and ends fire one event when the outer transaction starts, seeing it
        // active, and one when it ends, seeing it inactive.
        assertEquals(asList(true, false), events);
    }

    @Test
    public void removingTheSourceOfAHardLinkRemovesItsTarget() throws Exception {
        List<BaseEntity> e = w.persist(asList(WorkspaceChecks.entity("s1", null), WorkspaceChecks.entity("t1", null),
                WorkspaceChecks.entity("s2", null), WorkspaceChecks.entity("t2", null)));
        final List<Link> removed = new ArrayList<Link>();
        w.addLinkListener(new LinkListener() {
            public void linksCreated(List<Link> links) { }
            public void linksRemoved(List<Link> links) { removed.addAll(links); }
        });
        // Two hard links, s1 to t1 and s2 to t2.
        Link first = w.createLink(e.get(0), e.get(1), null, true);
        Link second = w.createLink(e.get(2), e.get(3), null, true);
        // Removes the target of the first link and the source of the second at once.
        w.remove(asList(e.get(1), e.get(2)));
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
        assertNotNull(w.find(e.get(0).getId()));
        // Removing a hard link's target leaves its source, but removing its source takes the
        // target with it.
        assertNull(w.find(e.get(3).getId()));
        // Both links are announced as removed, in creation order, after the Swing thread is
        // flushed.
        assertEquals(asList(first, second), removed);
    }
}
