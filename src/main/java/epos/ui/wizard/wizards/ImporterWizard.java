/*
 * Shows an import wizard and runs the import as a background task. With no reader given, a file
 * panel and the per-file importer panels it fills build a file-to-reader map; with a reader given,
 * every chosen file maps to that reader, and the reader may add its own configuration page.
 * ImporterTask reads each file with its reader, persists any BaseEntity results in the workspace,
 * links them into a target folder if one is given, and runs HookedReader post-import hooks. The
 * fields counter and importedType are written in doInBackground and read in succeeded to build the
 * closing dialog.
 */
package epos.ui.wizard.wizards;

import appcore.io.Reader;
import appcore.io.ReaderHandler;

import epos.Epos;
import epos.io.HookedReader;
import epos.ui.ViewManager;
import epos.ui.applications.OverviewHandler;
import epos.ui.util.DialogUtils;
import epos.ui.util.EposTask;
import epos.ui.wizard.EposWizardComponenetFactory;
import epos.ui.wizard.WizardDialog;
import epos.ui.wizard.WizardPanel;
import epos.ui.wizard.panels.ImporterMultiFileOpenPanel;
import epos.ui.wizard.panels.MultiFileOpenPanel;
import epos.ui.wizard.panels.SelectImporterPanel;
import epos.workspace.BaseEntity;
import epos.workspace.EntityReference;
import epos.workspace.FileSystem;
import epos.workspace.Folder;
import epos.workspace.Link;
import epos.workspace.Workspace;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.java.plugin.extension.InstanceFactory;

public class ImporterWizard {

    /**
     * Passes a null folder, so imported entities are not linked into any folder.
     */
    public static ImporterTask show(JComponent parent, Reader reader) {
        return show(parent, reader, null);
    }

    public static ImporterTask show(JComponent parent, Reader reader, Folder folder) {
        // This is null when parent has no JFrame ancestor.
        JFrame frame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, parent);
        // Without a given reader the readers are chosen per file; a given reader reads all files.
        if(reader == null) {
            List<SelectImporterPanel> importerPanels = new ArrayList<SelectImporterPanel>();
            // importerPanels is passed in empty and read only after the dialog finishes, so the
            // panel has to fill it while the dialog runs.
            ImporterMultiFileOpenPanel filePanel = new ImporterMultiFileOpenPanel(frame, importerPanels);
            List<ReaderHandler.ReaderDescription> rd = filePanel.getAllAvailableReaderDescriptions();
            // If no reader descriptions are registered, the wizard is never shown and the caller
            // gets null.
            if(rd.size() == 0) {
                DialogUtils.showErrorMessage("No Importer found!", "No importer is registered to the system, so no data can be imported. Please register any reader to import your data.");
                return null;
            }
            WizardDialog dialog = new WizardDialog(new EposWizardComponenetFactory());
            dialog.add(filePanel);
            int r = dialog.show(frame, "Import");
            if(r == WizardDialog.FINISHED) {
                List<File> files = filePanel.getFiles();
                HashMap<File, Reader> fileHashsReader = filePanel.getHashReaderByFile();
                // Per-file panel selections are applied last, so they replace any reader the file
                // panel mapped for the same file.
                for(SelectImporterPanel sip:importerPanels) {
                    fileHashsReader.put(sip.getFile(), sip.getSelectedReader());
                }
                // In shared mode the first non-null reader met in HashMap iteration order is used
                // for every file; if all values are null, sharedReader stays null.
                if(!filePanel.selectForEachFile) {
                    Reader sharedReader = null;
                    Iterator<Map.Entry<File, Reader>> iterator = fileHashsReader.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<File, Reader> entry = iterator.next();
                        if(entry.getValue() != null) {
                            sharedReader = entry.getValue();
                            break;
                        }
                    }
                    ImporterTask task = new ImporterTask(parent, sharedReader, files, folder);
                    task.execute();
                    return task;
                } else {
                    // In per-file mode the whole map goes to the task, and each file looks up its
                    // own reader there.
                    new ImporterTask(parent, fileHashsReader, files, folder).execute();
                }
            }
        } else {
            SelectImporterPanel importerPanel = new SelectImporterPanel();
            MultiFileOpenPanel filePanel = new MultiFileOpenPanel();
            WizardDialog dialog = new WizardDialog(new EposWizardComponenetFactory());
            dialog.add(filePanel);
            if(reader == null) {
                dialog.add(importerPanel);
            } else {
                // The reader may supply its own configuration page; null means the wizard shows
                // only the file page.
                WizardPanel panel = SelectImporterPanel.createConfigurationPanel(reader);
                if(panel != null) {
                    dialog.add(panel);
                }
            }
            int r = dialog.show(frame, "Import");
            if(r == WizardDialog.FINISHED) {
                List<File> files = filePanel.getFiles();
                // Each chosen file maps to the same reader, so the map constructor is used and
                // mainReader stays null.
                HashMap<File, Reader> fileHashsReader = new HashMap<File, Reader>(files.size());
                for(File file:files) {
                    fileHashsReader.put(file, reader);
                }
                ImporterTask task = new ImporterTask(parent, fileHashsReader, files, folder);
                task.execute();
                return task;
            }
        }
        // Reached when the dialog does not finish, and also after the per-file task is started, so
        // callers get null in that case too.
        return null;
    }

    /**
     * Each constructor sets exactly one of mainReader and fileHashsReader; doInBackground uses
     * mainReader when it is set.
     */
    public static class ImporterTask extends EposTask<List<BaseEntity>> {

        private Reader mainReader;
        private List<File> files;
        private Folder folder;
        /**
         * Counts items read rather than only those persisted: a Collection adds its full size even
         * when its first element is not a BaseEntity.
         */
        private int counter;
        /**
         * Set only from a non-empty Collection whose first element is a BaseEntity, to that
         * element's class (the last such file wins); Iterator and single-entity results leave it
         * unchanged, and succeeded offers the overview choice only when it is set.
         */
        private Class importedType;
        private HashMap<File, Reader> fileHashsReader;

        public ImporterTask(JComponent parentComponent, Reader reader, List<File> files, Folder folder) {
            super(parentComponent, "Importing");
            this.mainReader = reader;
            this.files = files;
            this.folder = folder;
        }
        public ImporterTask(JComponent parentComponent, HashMap<File, Reader> fhr, List<File> files, Folder folder) {
            super(parentComponent, "Importing");
            this.fileHashsReader = fhr;
            this.files = files;
            this.folder = folder;
        }

        /**
         * Files are read in list order; cancellation is checked before each file and returns null,
         * so entities already persisted stay stored.
         */
        protected List<BaseEntity> doInBackground() throws Exception {
            setMessage("Reading data");
            Workspace workspace = Epos.getEpos().getWorkspaceManager().getWorkspace();
            FileSystem fileSystem = Epos.getEpos().getWorkspaceManager().getFileSystem();
            counter = 0;
            List<BaseEntity> storedEntities = new ArrayList<BaseEntity>();
            // Holds only the entities persisted from the current file; it is cleared per file and
            // used for folder linking and the post-import hook.
            List<BaseEntity> perReaderEntities = new ArrayList<BaseEntity>();

            for (File file : files) {
                if(isCancelled())
                    return null;
                setMessage("Reading " + file.getName());
                Reader reader = mainReader == null ? fileHashsReader.get(file) : mainReader;
                perReaderEntities.clear();
                // read may return a Collection, an Iterator, a single BaseEntity or anything else;
                // any other result persists nothing and leaves counter unchanged.
                Object r = reader.read(file);
                if (r instanceof Collection) {
                    // The first element decides for the whole list: three entities with a
                    // BaseEntity first are persisted in one call and counter rises by 3, while
                    // three Strings raise counter by 3 and persist nothing.
                    List result = new ArrayList((Collection) r);
                    if (result != null && result.size() > 0) {
                        if (result.get(0) instanceof BaseEntity) {
                            importedType = result.get(0).getClass();
                            setMessage("Importing to Database");
                            List persisted = workspace.persist(result);
                            storedEntities.addAll(persisted);
                            perReaderEntities.addAll(persisted);
                        }
                        counter += result.size();
                    }
                } else if (r instanceof Iterator) {
                    // Items are persisted one at a time inside a single transaction;
                    // non-BaseEntity items are skipped and not counted, and these entities are
                    // neither returned nor linked to the folder.
                    Iterator iter = (Iterator) r;
                    workspace.beginTransaction();
                    // An interrupt stops the loop early, and a failure ends it; the transaction is
                    // ended either way.
                    try {
                        while (iter.hasNext() && !Thread.currentThread().isInterrupted()) {
                            Object next = iter.next();
                            if (next instanceof BaseEntity) {
                                workspace.persist(Arrays.asList((BaseEntity) next));
                                counter++;
                            }
                        }
                    } finally {
                        workspace.endTransaction();
                    }
                } else if (r instanceof BaseEntity) {
                    setMessage("Importing to Database");
                    List<BaseEntity> list = workspace.persist(Arrays.asList((BaseEntity) r));
                    storedEntities.addAll(list);
                    perReaderEntities.addAll(list);
                    counter++;
                }
                // counter runs across all files, so after a first file of 5 and a second of 7 this
                // reports 12.
                setMessage("Imported " + counter + " data sets from " + file.getName());
                // Linking is skipped once the thread is interrupted.
                if (folder != null && !Thread.currentThread().isInterrupted()) {
                    setMessage("Linking data to folder");
                    importEntities(perReaderEntities, folder, workspace, fileSystem);
                    setMessage("Data linked");
                }
                if(reader instanceof HookedReader && !Thread.currentThread().isInterrupted()) {
                    setMessage("Process imported data");
                    // An Iterator result is handed to the hook as the exhausted iterator itself;
                    // other results hand over the entity list, and if that throws
                    // ClassCastException the hook is called once per entity.
                    if(r instanceof Iterator) {
                        ((HookedReader)reader).postImport(r);
                    } else {
                        try {
                            ((HookedReader) reader).postImport(perReaderEntities);
                        } catch (ClassCastException e) {
                            for (BaseEntity entity : perReaderEntities) {
                                ((HookedReader)reader).postImport(entity);
                            }
                        }
                    }
                }
            }
            // Contains only entities from Collection and single-entity results, in file order.
            return storedEntities;
        }

        /**
         * Gives each entity an EntityReference created in the parent folder, plus a Link from the
         * entity to that reference; returns false for empty input or when creation fails, which is
         * logged and not rethrown.
         */
        protected boolean importEntities(List<BaseEntity> entities, Folder parent, Workspace workspace, FileSystem fileSystem) {
            if (entities == null || entities.size() == 0)
                return false;
            List<EntityReference> refs = new ArrayList<EntityReference>();
            List<Link> links = new ArrayList<Link>();
            for (BaseEntity e : entities) {
                EntityReference ref = new EntityReference(e);
                refs.add(ref);
                links.add(new Link(e, ref, true));
            }
            try {
                refs = fileSystem.createFiles(refs, parent);
                workspace.createLinks(links);
                return true;
            } catch (Exception e) {
                Logger.getLogger(getClass()).error("Error while creating EntityReferences !", e);
            }
            return false;
        }

        /**
         * The error is always logged; the dialog appears only outside shell mode.
         */
        protected void failed(Throwable throwable) {
            super.failed(throwable);
            Logger.getLogger(getClass()).error("Error while importing " + throwable.getMessage(), throwable);
            if(!Epos.isShellMode())
                DialogUtils.showErrorMessage(getParentComponent(), "Error while importing data", "An error occured while executing a background task." +
                    "<br>" + throwable.getMessage() + "<br>" + "Please check your input files. You can also take a look at the " +
                    Epos.getApplicationName() + ".log file (use the Logger HUD in the View menu), it might contain more information about the error. Sorry :)");
        }

        protected void succeeded(List<BaseEntity> entities) {
            super.succeeded(entities);
            // ret is the index of the chosen option: 0 opens the overview for importedType, 1
            // opens the first stored entity, and any other value does nothing.
            if(importedType != null) {
                int ret = DialogUtils.showCustomDialog(getParentComponent(), Epos.getApplicationName() + " successfully imported " + counter + " data sets.",
                        "Do you want to continue with the current view or switch to the imported data overview ? You can also " +
                        "show the imported data directly, but note that this will only open the first data set.", null ,
                        new String[] {"Show Overview", "Show Data", "Continue"}, 1);
                if(ret == 0) {
                   OverviewHandler appHandler = InstanceFactory.getInstance().get(OverviewHandler.class);
                   if(appHandler.showDefaultOverview(importedType))
                       return;
                } else if(ret == 1) {
                    ViewManager vm = InstanceFactory.getInstance().get(ViewManager.class);
                    // Only the first stored entity is opened, and nothing opens if none were
                    // stored.
                    if(entities != null && entities.size() > 0)
                        vm.showDefaultView(entities.get(0));
                }
            } else {
                DialogUtils.showInfoMessage(getParentComponent(), "Import finished", Epos.getApplicationName() + " successfully imported " + counter + " data sets.");
            }
        }
    };

}
