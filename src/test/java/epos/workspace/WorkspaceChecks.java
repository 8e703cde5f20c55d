/*
 * Holds the checks every storage kind must pass, shared by the manager tests. `store` builds a
 * small tree of entities, folders, references and links. Through a listener it checks the file
 * events the copy, move and rename produce, and it returns the ids of the two entities.
 * `checkAndRemove` takes those ids, possibly on a restarted manager. It checks lookups, folder
 * contents, links and search, then removes the first entity and checks what goes with it.
 */
package epos.workspace;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import epos.Epos;
import epos.EposStarter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.java.plugin.extension.InstanceFactory;

/**
 * The checks every storage kind must pass, on a manager the program started.
 */
class WorkspaceChecks {

    /**
     * Starts the program without UI on the directory with the given storage and returns its
     * manager.
     */
    static WorkspaceManager start(File dir, EposStarter.Storage storage) {
        // Starts the whole program the way the command line would, so the returned manager is
        // configured as in real use.
        new EposStarter("Epos", "EPoS", new String[]{"-s", "-w", dir.getAbsolutePath()}).storage(storage).start();
        return Epos.getEpos().getWorkspaceManager();
    }

    /**
     * A new manager of the same kind on the same directory, made as the program makes it.
     */
    static WorkspaceManager restart(WorkspaceManager m) throws Exception {
        m.shutdown();
        // Gets a new instance of the same concrete manager class from the instance factory.
        // Starting it on the old directory shows what the storage kept.
        WorkspaceManager next = InstanceFactory.getInstance().get(m.getClass());
        next.start(m.getWorkspaceDir());
        return next;
    }

    /**
     * Records file events as the workspace panel receives them.
     */
    static class Events implements FileSystemListener {
        /**
         * Filled on the event dispatch thread and read in `take` after that thread has been
         * flushed.
         */
        final List<String> log = new ArrayList<String>();

        void add(String kind, FileSystemEvent e) {
            // File events must arrive on the Swing thread, as the workspace panel expects.
            assertTrue(SwingUtilities.isEventDispatchThread());
            for (int i = 0; i < e.getChildren().length; i++) {
                // The event's parents, child indices and children are parallel arrays. Each child
                // gives one entry such as `add data:0:sub`, where a null parent means the root.
                log.add(kind + " " + e.getParents()[i] + ":" + e.getChildIndices()[i] + ":" + e.getChildren()[i]);
            }
        }

        public void fileAdded(FileSystemEvent e) { add("add", e); }
        public void fileChanged(FileSystemEvent e) { add("changed", e); }
        public void fileRemoved(FileSystemEvent e) { add("removed", e); }
        public void fileTemporaryRemoved(FileSystemEvent e) { add("left", e); }

        List<String> take() throws Exception {
            // Waits until every event already queued on the Swing thread has been delivered before
            // copying the log.
            SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
            List<String> taken = new ArrayList<String>(log);
            log.clear();
            return taken;
        }
    }

    /**
     * Builds an unsaved entity with the given name and note. Either may be null.
     */
    static BaseEntity entity(String name, String note) {
        BaseEntity e = new BaseEntity();
        e.setName(name);
        e.setNote(note);
        return e;
    }

    static List<String> names(List<? extends BaseEntity> entities) {
        List<String> names = new ArrayList<String>();
        for (BaseEntity e : entities) {
            names.add(e.getName());
        }
        return names;
    }

    /**
     * Stores two entities, a folder with a subfolder holding a reference to the first, a hard and a
     * named link; copies, moves and renames the subfolder. Gives the ids of the two entities.
     */
    static long[] store(WorkspaceManager m) throws Exception {
        Workspace w = m.getWorkspace();
        FileSystem fs = m.getFileSystem();
        Events events = new Events();
        fs.addFilesystemListener(events);
        BaseEntity kinase = entity("Kinase", "binds ATP");
        BaseEntity atp = entity("ATP", null);
        w.persist(asList(kinase, atp));
        assertEquals("Kinase", w.find(kinase.getId()).getName());

        Folder data = fs.createFiles(asList(new Folder("data")), null).get(0);
        Folder sub = fs.createFiles(asList(new Folder("sub")), data).get(0);
        EntityReference ref = fs.createFiles(asList(new EntityReference(kinase)), sub).get(0);
        w.createLinks(asList(new Link(kinase, ref, true)));
        w.createLink(kinase, atp, "binds", false);
        // Three adds: `data` at the root, `sub` in `data`, and the reference, which shows under
        // the referenced entity's name.
        assertEquals(asList("add null:0:data", "add data:0:sub", "add sub:0:Kinase"), events.take());

        fs.copyFiles(asList(sub), null);
        // Copying `sub` to the root announces the new folder and then the copied reference inside
        // it.
        assertEquals(asList("add null:1:sub", "add sub:0:Kinase"), events.take());
        fs.moveFiles(asList(sub), null);
        // A move is announced as the folder leaving its old parent, then being added at its new
        // place.
        assertEquals(asList("left data:0:sub", "add null:1:sub"), events.take());
        sub.setName("moved");
        fs.saveFiles(asList((WorkspaceFile) sub));
        // A rename only fires a change event at the folder's position, here index 1 of the root.
        assertEquals(asList("changed null:1:moved"), events.take());
        return new long[]{kinase.getId(), atp.getId()};
    }

    /**
     * Finds, lists and searches what store left, then removes the first entity, which takes its
     * references and links along.
     */
    static void checkAndRemove(WorkspaceManager m, long[] ids) throws Exception {
        Workspace w = m.getWorkspace();
        FileSystem fs = m.getFileSystem();
        BaseEntity kinase = w.find(ids[0]);
        BaseEntity atp = w.find(ids[1]);
        List<WorkspaceFile> root = fs.getRootElements();
        // The root lists `data`, the moved folder and the copy. `data` is now empty because `sub`
        // moved out.
        assertEquals(asList("data", "moved", "sub"), names(root));
        assertEquals(0, ((Folder) root.get(0)).list().size());
        // Both the moved folder and the copy hold a reference to the kinase, and each reference
        // has its own folder as parent.
        for (WorkspaceFile f : root.subList(1, 3)) {
            EntityReference ref = (EntityReference) ((Folder) f).list().get(0);
            assertEquals(kinase, ref.getReference());
            assertEquals(f, ref.getParent());
        }
        Link binds = w.getIncomingLinks(atp).get(0);
        // The kinase's outgoing links hold the hard link to its reference at index 0 and the named
        // link to ATP at index 1.
        assertEquals(asList(kinase, kinase), asList(binds.getSource(), w.getOutgoingLinks(kinase).get(1).getSource()));
        assertEquals("binds", binds.getName());
        assertTrue(w.getOutgoingLinks(kinase).get(0).isHardLink());

        List<SearchService.SearchResult<BaseEntity>> hits = m.getSearchService().search("atp");
        // Searching `atp` finds ATP by name and the kinase by its note `binds ATP`. ATP scores
        // higher, and no score exceeds 1.
        assertEquals(asList(atp, kinase), asList(hits.get(0).getHit(), hits.get(1).getHit()));
        assertTrue(hits.get(0).getScore() <= 1 && hits.get(0).getScore() > hits.get(1).getScore());

        Events events = new Events();
        fs.addFilesystemListener(events);
        w.remove(asList(kinase));
        // Removing the kinase removes its reference from both folders, one event each.
        assertEquals(asList("removed moved:0:Kinase", "removed sub:0:Kinase"), events.take());
        assertNull(w.find(ids[0]));
        // Refreshing reloads the moved folder from storage, which now has no children.
        assertEquals(0, ((Folder) fs.refreshFiles(root).get(1)).list().size());
        assertEquals(0, w.getIncomingLinks(atp).size());
        // Folders are entities too, so the remaining entities are ATP and the three folders.
        assertEquals(asList("ATP", "data", "moved", "sub"), names(w.getAll(BaseEntity.class)));
    }
}
