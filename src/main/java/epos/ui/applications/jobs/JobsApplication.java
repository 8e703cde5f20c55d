/*
 * Shows a Swing panel with two tabs, one listing job-execution locations and one listing the jobs
 * held at those locations. From it the user can create, configure, load and save remote locations,
 * delete jobs, view their logs and fetch their results into the workspace. The JobHandler holds
 * the real state: refreshJobsAndLocations rebuilds the two shared event lists from it whenever the
 * body is requested, on each scheduler poll event, and after fetches and refreshes. A fetch goes
 * through fetchResults into a temporary directory, then storeResults into the WorkspaceManager,
 * then removal of the job from its location. getBody builds the UI once, and it must run before
 * the actions that use tabs, the location table or the job selection model.
 */
package epos.ui.applications.jobs;

import appcore.application.AbstractApplication;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.gui.AdvancedTableFormat;
import ca.odell.glazedlists.gui.TableFormat;
import ca.odell.glazedlists.swing.EventSelectionModel;
import ca.odell.glazedlists.swing.EventTableModel;

import com.explodingpixels.macwidgets.MacIcons;
import com.explodingpixels.widgets.PopupMenuCustomizer;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jgoodies.forms.builder.DefaultFormBuilder;

import de.unijena.bioinf.scheduler.Job;
import de.unijena.bioinf.scheduler.Scheduler;
import de.unijena.bioinf.scheduler.SchedulerPoller;
import de.unijena.bioinf.scheduler.SchedulerPollerAdapter;
import de.unijena.bioinf.scheduler.SchedulerPollerEvent;
import de.unijena.bioinf.scheduler.SchedulerPollerListener;

import epos.Epos;
import epos.Preferences;
import epos.algo.Algorithm;
import epos.algo.jobs.Location;
import epos.algo.jobs.RemoteLocation;
import epos.jobs.JobHandler;
import epos.ui.Applications;
import epos.ui.huds.HudFactory;
import epos.ui.util.ComponentUtils;
import epos.ui.util.DialogUtils;
import epos.ui.util.EposTask;
import epos.ui.util.FileDialogs;
import epos.ui.util.components.ElementTablePanel;
import epos.ui.util.tables.TableUtils;
import epos.ui.wizard.EposWizardComponenetFactory;
import epos.ui.wizard.WizardDialog;
import epos.util.FileUtils;
import epos.util.MessageService;
import epos.workspace.WorkspaceManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.EventObject;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;
import org.java.plugin.extension.InstanceFactory;
import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.Task;

@SuppressWarnings("all")
@Singleton
public class JobsApplication extends AbstractApplication {

  private static Logger log = Logger.getLogger(JobsApplication.class);

  /**
   * Starts as a standalone list; getBody swaps it for the location table's own element list, so
   * later edits show up in the table.
   */
  private EventList<Location> locations;

  private ElementTablePanel<Location> locationsTable;

  private JobHandler jobHandler;

  private WorkspaceManager workspaceManager;

  private JComponent content;

  private JTabbedPane tabs;

  /**
   * Null until getBody has built the job table; deleteJobs and showLogs check for that before
   * using it.
   */
  private EventSelectionModel<JobForLocation> jobSelectionModel;

  /**
   * Flat rows of location and job pairs, rebuilt wholesale by refreshJobsAndLocations; the table
   * sees them through a SortedList.
   */
  private EventList<JobForLocation> jobs;

  /**
   * Registered on every location's poller, so any poll result triggers a full rebuild of both
   * lists.
   */
  private SchedulerPollerListener schedulerListener = new SchedulerPollerAdapter() {

    @Override
    public void schedulerPolled(SchedulerPollerEvent event) {
      refreshJobsAndLocations();
    }

  };

  /**
   * When set, refreshJobsAndLocations fetches, stores and removes every finished job on its own;
   * it is restored from and saved to the preferences.
   */
  private boolean autoFetch = false;

  @Inject
  public JobsApplication(final JobHandler jobHandler, final WorkspaceManager workspaceManager) {
    this.jobHandler = jobHandler;
    this.workspaceManager = workspaceManager;
    this.locations = new BasicEventList<>();
    this.jobs = new BasicEventList<>();
  }

  /**
   * Builds the tabs on the first call only, but re-syncs the lists from the handler on every call,
   * so callers that only need a parent component also trigger a refresh.
   */
  @Override
  public JComponent getBody() {

    if (content == null) {

      // create location table
      TableFormat<Location> tableFormat = GlazedLists.tableFormat(Location.class,
          new String[] {"name", "grid" }, new String[] {"Name", "Grid ID" });

      locationsTable = new ElementTablePanel<Location>(
          new ElementTablePanel.AddElementsAction() {
            @Override
            public void addElements(ElementTablePanel l) {
              createRemoteLocation();
            }
          }, tableFormat) {

        // Reads the selection before the superclass removes the rows, so the handler can still be
        // told which locations went away.
        @Override
        public void removeSelected() {
          List<Location> selected = getSelected();
          super.removeSelected();
          for (Location location : selected) {
            jobHandler.removeLocation(location);
            locations.remove(location);
          }

        }
      };

      // Copies any entries already gathered into the table's list, then keeps that list as the
      // field so later adds and clears appear in the table.
      if (locations != null)
        locationsTable.getElements().addAll(locations);
      locations = locationsTable.getElements();

      locationsTable.getControlBar().createAndAddPopdownButton(MacIcons.GEAR,
          new PopupMenuCustomizer() {

            JMenuItem config = null;

            JMenuItem load = null;

            JMenuItem save = null;

            public void customizePopup(JPopupMenu menu) {

              // The null check means the three items are created and added only on the first call;
              // later calls add nothing.
              if (config == null) {
                config = ComponentUtils.createPopupItem("Configure");
                config.addActionListener(new ActionListener() {
                  public void actionPerformed(ActionEvent actionEvent) {
                    configureSelected();
                  }
                });
                menu.add(config);

                save = ComponentUtils.createPopupItem("Save...");
                save.addActionListener(new ActionListener() {
                  public void actionPerformed(ActionEvent actionEvent) {
                    EposTask task = saveLocation();
                    if (task != null)
                      task.execute();
                  }
                });
                menu.add(save);

                load = ComponentUtils.createPopupItem("Load...");
                load.addActionListener(new ActionListener() {
                  public void actionPerformed(ActionEvent actionEvent) {
                    EposTask<RemoteLocation> task = loadLocation();
                    if (task != null)
                      task.execute();
                  }
                });
                menu.add(load);
              }

            }
          });

      // craete a table for the jobs
      SortedList<JobForLocation> sortedJobs = new SortedList<JobForLocation>(jobs, new Comparator<JobForLocation>() {
        // Orders rows by location name only, so the jobs of one location stay together;
        // makeSortable below lets column clicks reorder them.
        public int compare(JobForLocation j1, JobForLocation j2) {
          return j1.getLocation().getName().compareTo(j2.getLocation().getName());
        }
      });

      JobTableFormat jobTableFormat = new JobTableFormat();
      EventTableModel<JobForLocation> jobtableModel = new EventTableModel<JobForLocation>(sortedJobs, jobTableFormat);
      JTable jobtable = ComponentUtils.createTable(jobtableModel);
      TableUtils.makeSortable(jobtable, jobTableFormat, sortedJobs);

      jobSelectionModel = new EventSelectionModel<JobForLocation>(sortedJobs);
      jobtable.setSelectionModel(jobSelectionModel);
      jobtable.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          // A double left click acts on every selected row: running jobs show their log, finished
          // jobs are fetched in one task each, and jobs in any other state are ignored.
          if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() >= 2)
            // on double click
            // show the log or fetch the results
          {
            List<JobForLocation> selected = new ArrayList<JobForLocation>(jobSelectionModel.getSelected());
            if (selected != null && selected.size() > 0) {
              for (JobForLocation jobForLocation : selected) {
                if (jobForLocation.getJob().getState().contains(Job.State.Running))
                  showLog(jobForLocation);
                else if (jobForLocation.getJob().getState().contains(Job.State.Done)) {
                  Task task = fetchSelected(Collections.singletonList(jobForLocation));
                  if (task != null)
                    task.execute();
                }
              }
            }
          }
        }
      });

      final JCheckBox autoFetchBox = ComponentUtils.createCheckbox("Auto Fetch");

      // The toolbar buttons are looked up by the names of this class's @Action methods, so
      // renaming showLogs, refresh, deleteJobs or fetchSelected breaks these lookups.
      ActionMap actions = Applications.getActions(this);
      JComponent bottombar = Applications.buildToolbar()
          .add(autoFetchBox)
          .addFlexibleGap()
          .createGroup()
          .add(actions.get("showLogs"))
          .closeGroup()
          .createGroup()
          .add(actions.get("refresh"))
          .add(actions.get("deleteJobs"))
          .add(actions.get("fetchSelected"))
          .closeGroup()
          .getComponent();

      JPanel jobPanel = new JPanel(new BorderLayout());
      jobPanel.add(ComponentUtils.createScrollPane(jobtable), BorderLayout.CENTER);
      jobPanel.add(bottombar, BorderLayout.SOUTH);

      tabs = ComponentUtils.createTabbedPane();
      tabs.addTab("Locations", locationsTable);
      tabs.addTab("Jobs", jobPanel);
      // Opens on the Jobs tab; index 1 is also what showJobs selects.
      tabs.setSelectedIndex(1);
      content = tabs;

      // Each toggle takes effect at once and is saved under the same preference key that is read
      // at the end of this block.
      autoFetchBox.addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
          autoFetch = autoFetchBox.isSelected();
          Preferences.put("jobapplication.autofetch", autoFetch);
        }

      });

      Epos.getEpos().addExitListener(new Application.ExitListener() {

        // Only locations whose grid is Local are checked. The user is asked once for each queued,
        // running or waiting job, then once for each finished job, and any answer other than OK
        // cancels the exit. If every question is accepted, each polled job is removed from the
        // location. An exception while polling or removing ends the check for that location, and
        // the exit still goes ahead.
        public boolean canExit(EventObject eventObject) {
          for (Location location : jobHandler.getLocations()) {
            if (location.getGrid().equals("Local")) { // do not test remote grids
              try {
                List<Job> jobs = jobHandler.getPoller(location).poll();
                if (jobs.size() > 0) {
                  for (Job job : jobs) {
                    if (job.getState().contains(Job.State.Queued)
                        || job.getState().contains(Job.State.Running)
                        || job.getState().contains(Job.State.Waiting)) {
                      int okey = DialogUtils
                          .showQuestion(content, "Jobs Running",
                              "You have local jobs running ! If you quit now, all jobs will be terminated and removed.", null);
                      if (okey != DialogUtils.OK_OPTION)
                        return false;
                    }
                  }
                  for (Job job : jobs) {
                    if (job.getState().contains(Job.State.Done)) {
                      int okey = DialogUtils
                          .showQuestion(content, "Job Results not stored",
                              "You have local jobs with unstored results. If you quit now, all unstored results will be lost.", null);
                      if (okey != DialogUtils.OK_OPTION)
                        return false;
                    }
                  }
                  for (Job job : jobs)
                    jobHandler.remove(job, location);
                }
              } catch (Exception e) {
              }
            }
          }
          return true;
        }

        // Runs when the application exits and shuts the job handler down.
        public void willExit(EventObject eventObject) {
          shutdown();
        }

      });

      // Restores the saved choice; setSelected fires no action event, so the preference is not
      // rewritten here.
      autoFetch = Preferences.get("jobapplication.autofetch", false);
      autoFetchBox.setSelected(autoFetch);
    }

    // Runs on every call, including calls made only to get a dialog parent.
    refreshJobsAndLocations();

    return content;
  }

  private void refreshJobsAndLocations() {
    // Detaches the listener from each current location's poller before the lists are cleared, so a
    // refresh leaves one registration per location instead of adding another each time.
    locations.getReadWriteLock().readLock().lock();
    try {
      for (Location location : locations)
        jobHandler.getPoller(location).removeSchedulerPollerListener(schedulerListener);
    } finally {
      locations.getReadWriteLock().readLock().unlock();
    }

    // Both write locks are held while clearing and refilling, so readers holding the read lock do
    // not see a half-built list; jobs is locked before locations.
    jobs.getReadWriteLock().writeLock().lock();
    locations.getReadWriteLock().writeLock().lock();
    List<JobForLocation> current;
    try {
      jobs.clear();
      locations.clear();
      for (Location location : jobHandler.getLocations()) {
        locations.add(location);
        for (Job job : location.getJobs())
          jobs.add(new JobForLocation(location, job));
        jobHandler.getPoller(location).addSchedulerPollerListener(schedulerListener);
      }
      // A snapshot is taken so that the auto fetch below runs without holding the list locks.
      current = new ArrayList<JobForLocation>(jobs);
    } finally {
      jobs.getReadWriteLock().writeLock().unlock();
      locations.getReadWriteLock().writeLock().unlock();
    }

    boolean somethingFetched = false;
    for (JobForLocation job : current) {
      // Only finished jobs are fetched, and only while auto fetch is on.
      if (job.job.getState().contains(Job.State.Done) && autoFetch) {
        MessageService messageService = InstanceFactory.getInstance().get(MessageService.class);
        messageService.info(this, "Fetching Results " + job.getJob().getName());

        // The nanoTime suffix gives each fetch its own directory under the system temp folder.
        File tempDir = new File(System.getProperty("java.io.tmpdir"), "results-" + System.nanoTime());
        Algorithm algorithm;
        try {
          algorithm = fetchResults(job.location, job.job, tempDir);
        } catch (Exception e) {
          // logged by fetchResults; the job stays listed for a later fetch
          FileUtils.deleteDirectory(tempDir);
          continue;
        }
        jobHandler.storeResults(workspaceManager, algorithm, false);
        FileUtils.deleteDirectory(tempDir);
        // If removal fails, somethingFetched is not set for this job, so this job alone does not
        // cause another rebuild.
        try {
          jobHandler.remove(job.job, job.location);
          somethingFetched = true;
        } catch (Exception e) {
        }
      }
    }
    // Rebuilds once more so the removed jobs leave the list; jobs that failed to fetch or to be
    // removed do not set the flag, which keeps this recursion from repeating on them.
    if (somethingFetched)
      refreshJobsAndLocations();
  }

  protected void shutdown() {
    jobHandler.shutdown();
  }

  /**
   * Works on the first selected row only, and only when it is a remote location. The wizard edits
   * a copy, so cancelling leaves the live location untouched; on finish the changes are applied
   * and the handler saves.
   */
  protected void configureSelected() {
    List<Location> selected = locationsTable.getSelected();
    if (selected != null && selected.size() > 0 && selected.get(0) instanceof RemoteLocation) {
      RemoteLocation remoteLocation = (RemoteLocation) selected.get(0);
      RemoteLocation copy = new RemoteLocation(remoteLocation);
      int ret = createWizard(copy, true);
      if (ret == WizardDialog.FINISHED) {
        // The old interval is kept so a change can be detected; the poller gets the new value
        // times 1000, so 30 becomes 30000.
        int lastInterval = remoteLocation.getUpdateInterval();
        remoteLocation.applyChanges(copy);
        // check if the update interval has changed
        if (lastInterval != remoteLocation.getUpdateInterval())
          jobHandler.getPoller(remoteLocation)
              .setInterval(remoteLocation.getUpdateInterval() * 1000);
        jobHandler.save();
      }
    }
  }

  /**
   * Asks for the file on the calling thread and returns null if none is chosen. The task reads the
   * XStream file in the background, then shows the wizard, and adds the location to both the list
   * and the handler only if the wizard finishes.
   */
  @Action
  public EposTask<RemoteLocation> loadLocation() {
    final File file = FileDialogs.showOpenFileDialog(getBody(), new FileFilter() {

      @Override
      public boolean accept(File file) {
        return file.isDirectory() || file.getName().endsWith(".xml");
      }

      @Override
      public String getDescription() {
        return ".xml Remote location";
      }
    });
    if (file != null) {
      return new EposTask<RemoteLocation>(getBody(), "Load Location", "Load remote location configuration") {
        protected RemoteLocation doInBackground() throws Exception {
          return (RemoteLocation) FileUtils.fromXStream(file);
        }

        protected void succeeded(RemoteLocation remoteLocation) {
          super.succeeded(remoteLocation);
          int ret = createWizard(remoteLocation, false);
          if (ret == WizardDialog.FINISHED) {
            locations.add(remoteLocation);
            jobHandler.addLocation(remoteLocation);
          }
        }

        // Reports the failure with the file path and the exception message.
        protected void failed(Throwable throwable) {
          super.failed(throwable);
          DialogUtils.showErrorMessage("Loading failed", "An error occurd while trying to load the location configuration from " + file.getAbsolutePath() + ". " + throwable.getMessage());
        }
      };
    }
    return null;
  }

  /**
   * Returns null unless exactly one remote location is selected and a target file is chosen.
   */
  @Action
  public EposTask saveLocation() {

    final List<Location> locationList = locationsTable.getSelected();
    if (locationList == null || locationList.size() != 1 || !(locationList.get(0) instanceof RemoteLocation))
      return null;

    File target = FileDialogs.showSaveDialog(getBody(), new FileFilter() {

      @Override
      public boolean accept(File file) {
        return file.isDirectory() || file.getName().endsWith(".xml");
      }

      @Override
      public String getDescription() {
        return ".xml Remote location";
      }
    });
    if (target == null)
      return null;

    // Adds the extension when it is missing, so a target named remote becomes remote.xml.
    if (target != null && !target.getName().endsWith(".xml"))
      target = new File(target.getAbsolutePath() + ".xml");

    final File finalTarget = target;
    return new EposTask(getBody(), "Save Configuration", "Save the selected remote configuration") {
      @Override
      protected Object doInBackground() throws Exception {
        RemoteLocation location = (RemoteLocation) locationList.get(0);
        // Blanks the user name and password on a copy, so the saved file holds no credentials and
        // the live location keeps them.
        RemoteLocation copy = new RemoteLocation(location);
        copy.setUserName("");
        copy.setPassword("");

        FileUtils.toXStream(copy, finalTarget);
        return null;
      }

      @Override
      protected void failed(Throwable throwable) {
        super.failed(throwable);
        DialogUtils.showErrorMessage("Error", "An error occurd while saving the selected location to " +
            (finalTarget != null ? finalTarget.getAbsolutePath() : "<no file selected>") + ". " + throwable.getMessage());
      }
    };
  }

  /**
   * Relies on tabs, which only getBody sets; index 0 is the Locations tab in the order getBody
   * adds them.
   */
  @Action
  public void showLocations() {
    Applications.showApplication("EposCore@JobsApplication");
    tabs.setSelectedIndex(0);
  }

  @Action
  public void showJobs() {
    Applications.showApplication("EposCore@JobsApplication");
    tabs.setSelectedIndex(1);
  }

  /**
   * Fills a blank location through the wizard, and only a finished wizard adds it. The refresh
   * that follows also registers the scheduler listener on the new location's poller.
   */
  @Action
  public void createRemoteLocation() {

    RemoteLocation remoteLocation = new RemoteLocation();
    int ret = createWizard(remoteLocation, false);
    if (ret == WizardDialog.FINISHED) {
      locations.add(remoteLocation);
      jobHandler.addLocation(remoteLocation);
      refreshJobsAndLocations();
    }
  }

  /**
   * Shows a three-page wizard on the given location and returns the dialog's result, which callers
   * compare with WizardDialog.FINISHED; configureExisting is passed to the first page.
   */
  private int createWizard(RemoteLocation remoteLocation, boolean configureExisting) {
    RemoteLocationPanel panel = new RemoteLocationPanel(remoteLocation, jobHandler, configureExisting);

    WizardDialog wizard = new WizardDialog(new Dimension(600, 500), new EposWizardComponenetFactory());
    wizard.add(panel.getWizardPanel(wizard));
    wizard.add(new RemoteInstallerConfig(remoteLocation));
    wizard.add(new RemoteLocationsTemplates(remoteLocation));
    return wizard.show("Create Location");
  }

  /**
   * Polls every location in the background, then rebuilds the lists from the handler.
   */
  @Action
  public Task refresh() {
    return new EposTask(getBody(), "Update", "Updating job list") {
      protected Object doInBackground() throws Exception {
        setMessage("Updating jobs");
        for (Location location : jobHandler.getLocations())
          jobHandler.getPoller(location).poll();
        refreshJobsAndLocations();
        return null;
      }
    };
  }

  /**
   * Copies the selection at once, so later selection changes do not affect the task. If any
   * selected job is finished, and so may hold unfetched results, the user must confirm; otherwise
   * null is returned.
   */
  @Action
  public Task deleteJobs() {
    if (jobSelectionModel != null) {
      final List<JobForLocation> selectedJobs = new ArrayList<JobForLocation>(jobSelectionModel.getSelected());

      // asks about deleting unfetched results
      boolean containsDone = false;
      for (JobForLocation selectedJob : selectedJobs) {
        if (selectedJob.getJob().getState().contains(Job.State.Done)) {
          containsDone = true;
          break;
        }
      }
      if (containsDone) {
        int choice = DialogUtils
            .showQuestion(getBody(), "Unfetched Results", "You are about to delete jobs that contain unfetched results. Are you sure?", null);
        if (choice != DialogUtils.OK_OPTION)
          return null;
      }

      return new EposTask(getBody(), "Remove Jobs", "Remove selected Jobs") {
        @Override
        protected Object doInBackground() throws Exception {
          setMessage("Remove jobs");
          // Holds the jobs write lock while removing. A job the handler fails to remove is logged
          // and still dropped from the list, and a new refresh task re-syncs with the handler
          // afterwards.
          jobs.getReadWriteLock().writeLock().lock();
          try {
            for (JobForLocation job : selectedJobs) {
              try {
                jobHandler.remove(job.job, job.location);
              } catch (Exception e) {
                log.error("Error while removing job!");
              }
              jobs.remove(job);
            }
          } catch (Exception e) {
            throw e;
          } finally {
            jobs.getReadWriteLock().writeLock().unlock();
          }
          refresh().execute();
          return null;
        }
      };
    }
    return null;
  }

  /**
   * Logs and rethrows any failure, so each caller chooses whether to skip the job or abort.
   */
  Algorithm fetchResults(Location location, Job job, File targetDir) throws Exception {
    job.getResults().put(".", ".");
    try {
      return jobHandler.fetchResults(job, location, targetDir);
    } catch (Exception e) {
      log.error("Error while fetching results from " + location + " : " + e.getMessage(), e);
      throw e;
    }
  }

  @Action
  public Task fetchSelected() {
    InstanceFactory.getInstance().get(AlgorithmActions.class);
    final List<JobForLocation> selected = new ArrayList<JobForLocation>(jobSelectionModel.getSelected());
    return fetchSelected(selected);
  }

  /**
   * Returns null for an empty list. The task handles jobs in order, reporting progress as the
   * index out of the list size; each job is fetched into a fresh temp dir, stored, its dir deleted
   * and the job removed. The first failure aborts the rest, and the earlier jobs stay stored and
   * removed.
   */
  public Task fetchSelected(final List<JobForLocation> selected) {
    if (selected.size() > 0) {
      return new EposTask(getBody(), "Fetching results", "Fetching results from remote location") {
        // Holds the directory of the job being processed, so failed can delete it.
        public File tempDir;

        @Override
        protected Object doInBackground() throws Exception {
          setMessage("Fetching results");
          int i = 0;
          for (JobForLocation job : selected) {
            setProgress(i++, 0, selected.size());
            tempDir = FileUtils.createTempDir("results-");
            Algorithm algorithm = fetchResults(job.location, job.job, tempDir);
            setMessage("Storing Results");
            jobHandler.storeResults(workspaceManager, algorithm, false);
            setMessage("Removing temp directory");
            FileUtils.deleteDirectory(tempDir);
            jobHandler.remove(job.job, job.location);
          }
          // Reached only if every job succeeded.
          refreshJobsAndLocations();
          return null;
        }

        @Override
        protected void failed(Throwable throwable) {
          super.failed(throwable);
          DialogUtils.showErrorMessage(getParentComponent(), "Fetch error", "An error occurd while fetching results from remote location: " + throwable.getMessage());
          if (tempDir != null) {
            FileUtils.deleteDirectory(tempDir);
          }
        }
      };
    }
    return null;
  }

  @Action
  public void showLogs() {
    if (jobSelectionModel != null) {
      List<JobForLocation> selectedJobs = new ArrayList<JobForLocation>(jobSelectionModel.getSelected());
      if (selectedJobs != null && selectedJobs.size() == 1)
        showLog(selectedJobs.get(0));
    }
  }

  /**
   * Downloads the output and error logs into temp files, reads them into memory, deletes the files
   * and shows the text in a HUD with a selector. A log that cannot be read shows "No log file
   * found"; any other failure is printed and no HUD appears.
   */
  private void showLog(JobForLocation jobLocation) {
    SchedulerPoller poller = jobHandler.getPoller(jobLocation.location);
    Scheduler scheduler = poller.getScheduler();
    scheduler.getCommands();
    File stdoLog = null;
    File stdeLog = null;
    try {
      stdoLog = java.io.File.createTempFile("jobo", "log");
      stdeLog = java.io.File.createTempFile("jobe", "log");

      scheduler.fetchLogFile(jobLocation.job, stdoLog);
      scheduler.fetchErrorFile(jobLocation.job, stdeLog);
      final JTextArea text = ComponentUtils.createTextArea();
      final JComboBox type = ComponentUtils.createComboBox(new String[] {"Default Log", "Error Log" }, "Default Log");
      JScrollPane scroll = ComponentUtils.createScrollPane(text);
      scroll.setPreferredSize(new Dimension(500, 600));

      String stdoContent = "No log file found";
      String stdeContent = "No log file found";
      try {
        stdoContent = FileUtils.readFileContent(stdoLog);
      } catch (Exception e) {
      }
      try {
        stdeContent = FileUtils.readFileContent(stdeLog);
      } catch (Exception e) {
      }
      stdoLog.delete();
      stdeLog.delete();
      final String finalStdeContent = stdeContent;
      final String finalStdoContent = stdoContent;

      type.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent actionEvent) {
          // Index 0 shows the output log and index 1 the error log, matching the combo box
          // entries.
          switch (type.getSelectedIndex()) {
            case 0:
              text.setText(finalStdoContent);
              break;
            case 1:
              text.setText(finalStdeContent);
              break;
            default:
          }
        }

      });

      DefaultFormBuilder builder = ComponentUtils.formBuilder("f:d:g");
      builder.append(type);
      builder.appendRow("f:d:g");
      builder.append(scroll);
      // The output log is shown first, matching the combo box default.
      text.setText(stdoContent);
      HudFactory.showHUD(getBody(), "Log Files for " + jobLocation.job.getId(), builder.getPanel());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Pairs a job with the location it runs at. With no equals override, list removals match only
   * the same instances held in the list.
   */
  class JobForLocation {

    Location location;

    Job job;

    JobForLocation(Location location, Job job) {
      this.location = location;
      this.job = job;
    }

    public Location getLocation() {
      return location;
    }

    public Job getJob() {
      return job;
    }

  }

  /**
   * Supplies six columns in the order of the columns array; getColumnValue returns null for any
   * other index.
   */
  class JobTableFormat implements AdvancedTableFormat<JobForLocation> {

    private String[] columns = new String[] {"ID", "Location", "Name", "Queue", "Slots", "State" };

    public int getColumnCount() {
      return columns.length;
    }

    public String getColumnName(int i) {
      return columns[i];
    }

    public Object getColumnValue(JobForLocation row, int i) {
      switch (i) {
        case 0:
          return row.job.getId();
        case 1:
          return row.location.getName();
        case 2:
          return row.job.getName();
        case 3:
          return row.job.getQueue();
        case 4:
          return row.job.getSlots();
        case 5:
          return row.job.getState();
      }
      return null;
    }

    /**
     * Every column reports String, whatever type getColumnValue returns.
     */
    @SuppressWarnings("unchecked")
    public Class getColumnClass(int i) {
      return String.class;
    }

    /**
     * Only the State column gets a custom comparator; every other column gets null.
     */
    @SuppressWarnings("unchecked")
    public Comparator getColumnComparator(int i) {
      if (i == 5)
        return stateComparator;
      return null;
    }

    StateComparator stateComparator = new StateComparator();

    /**
     * Compares state sets by their string form, so a set printing as [Done] sorts before
     * [Running].
     */
    class StateComparator implements Comparator<EnumSet<Job.State>> {

      @Override
      public int compare(EnumSet<Job.State> state, EnumSet<Job.State> state1) {
        return state.toString().compareTo(state1.toString());
      }
    }

  }
}
