/*
 * Builds the main or secondary application window on top of the Swing Application Framework's
 * FrameView. The injected constructor only stores the handlers; initialize then installs the
 * content component, the close behaviour, the menu bar, the status bar and any stored window
 * geometry. The menu bar is assembled from sorted algorithm descriptions, HUD actions, tool and
 * creator applications, plus actions looked up by name in the action maps of this frame, the view
 * manager, its workspace panel, the jobs application and the algorithm handler. The status bar
 * shows system messages for two seconds and a busy spinner, both fed by listeners on the system
 * event dispatcher. setSubFrame has to be called before initialize, because initialize reads the
 * flag once to choose between exiting the application and disposing just this window.
 */
package epos.ui;

import appcore.application.ApplicationDescription;
import appcore.application.ApplicationHandler;
import appcore.message.EventDispatcher;
import appcore.message.events.MessageEvent;
import appcore.worker.WorkerHandler;
import appcore.worker.WorkerStateEvent;
import appcore.worker.WorkerStates;

import com.explodingpixels.macwidgets.BottomBar;
import com.explodingpixels.macwidgets.BottomBarSize;
import com.explodingpixels.widgets.WindowDragger;
import com.google.inject.Inject;

import de.unijena.bioinf.trac.TracService;

import epos.Epos;
import epos.Preferences;
import epos.algo.AlgorithmDescription;
import epos.algo.AlgorithmHandler;
import epos.ui.applications.ApplicationTypeHandler;
import epos.ui.applications.CreatorTypeHandler;
import epos.ui.applications.ToolTypeHandler;
import epos.ui.applications.jobs.JobsApplication;
import epos.ui.huds.HudTypeHandler;
import epos.ui.util.ComponentUtils;
import epos.ui.util.CutCopyPasteUtils;
import epos.ui.util.DialogUtils;
import epos.ui.util.FileDialogs;
import epos.ui.view.ApplicationContainer;
import epos.ui.view.Menubar;
import epos.ui.wizard.wizards.WorkspaceWizard;
import epos.util.OperatingSystemChecker;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;
import org.java.plugin.extension.InstanceFactory;
import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationContext;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.SessionStorage;
import org.jdesktop.swingx.JXBusyLabel;

public class EposFrame extends FrameView {

    private Logger log = Logger.getLogger(EposFrame.class);
    private ApplicationContext context;
    private ViewManager viewManager;
    private HudTypeHandler hudTypeHandler;
    private AlgorithmHandler algorithmHandler;
    private ApplicationHandler applicationHandler;
    private ToolTypeHandler toolHandler;
    private ApplicationTypeHandler appHandler;
    private CreatorTypeHandler creatorHandler;
    private UIConfiguration uiConfiguration;
    /**
     * Read only in initialize: false makes closing this window exit the application, true makes it
     * save its geometry and dispose itself.
     */
    private boolean subFrame = false;
    private JXBusyLabel busyLabel;
    private JLabel messageLabel;
    private WorkerHandler worker;
    /**
     * Tracks running background tasks: RUNNING adds one and every other state except PENDING
     * removes one, down to zero (a task may have started before this frame). The busy spinner
     * shows while the count is above zero.
     */
    private WorkerStateEvent.Listener workerListener = new WorkerStateEvent.Listener() {

        public void stateChanged(Object source, WorkerStateEvent event) {
            WorkerStates state = event.getState();
            if (state == WorkerStates.RUNNING) {
                runningTasks++;
            } else if (state != WorkerStates.PENDING && runningTasks > 0) {
                runningTasks--;
            }
            busyLabel.setBusy(runningTasks > 0);
        }
    };
    /**
     * Number of tasks seen as RUNNING that have not yet reached another non-PENDING state; the
     * listener never lets it drop below zero.
     */
    private int runningTasks = 0;
    /**
     * Created lazily on the first message and then reused; each new message restarts the
     * countdown, so the label clears 2000 ms after the latest message, not the first.
     */
    private Timer messageTimer;
    private MessageEvent.Listener messageListener = new MessageEvent.Listener() {

        // The null check covers messages that arrive before createStatusBar has built the label.
        public void messageReceived(MessageEvent message) {
            if (messageLabel != null) {
                messageLabel.setText(message.getMessage().toString());
                if (messageTimer == null) {
                    messageTimer = new Timer(2000, new ActionListener() {

                        // Swing timers repeat by default, so stop is what makes this a one-shot
                        // clear.
                        public void actionPerformed(ActionEvent e) {
                            messageLabel.setText("");
                            messageTimer.stop();
                        }
                    });
                }
                messageTimer.restart();
            }
        }
    };

    /**
     * Guice supplies the handlers; the frame is tied to the running Application singleton, whose
     * context later supplies action maps and session storage. Nothing visible is built here;
     * initialize does that.
     */
    @Inject
    public EposFrame(ViewManager viewManager, HudTypeHandler hudTypeHandler, final AlgorithmHandler algorithmHandler, final ApplicationHandler applicationHandler, final ToolTypeHandler toolHandler, final ApplicationTypeHandler appHandler, CreatorTypeHandler creatorHandler, UIConfiguration uiConfiguration) {
        super(Application.getInstance());
        this.viewManager = viewManager;
        this.hudTypeHandler = hudTypeHandler;
        this.algorithmHandler = algorithmHandler;
        this.applicationHandler = applicationHandler;
        this.toolHandler = toolHandler;
        this.appHandler = appHandler;
        this.creatorHandler = creatorHandler;
        this.uiConfiguration = uiConfiguration;
        this.context = getApplication().getContext();
    }

    /**
     * Call once after construction, and after setSubFrame when needed; the icon must not be null
     * because its image is read directly. The frame name is set before the restore step so
     * sessionFilename can derive a file, and the 800x600 size is set before it so stored geometry,
     * when found, overrides that default.
     */
    public void initialize(JComponent component, String title, String name, ImageIcon icon) {
        setComponent(component);
        ComponentUtils.makeFrame(getFrame());
        getFrame().setLocationRelativeTo(null);
        getFrame().setIconImage(icon.getImage());

        if (!subFrame) {
            // The window doesn't close by itself; closing goes through Application.exit so the
            // application controls shutdown.
            getFrame().setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            getFrame().addWindowListener(new WindowAdapter() {

                public void windowClosing(WindowEvent e) {
                    getApplication().exit();
                }
            });
        } else {
            getFrame().setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            getFrame().addWindowListener(new WindowAdapter() {

                // Geometry is saved under the frame's name while the window still exists, before
                // it is disposed; a failure is only logged.
                public void windowClosing(WindowEvent e) {
                    try {
                        context.getSessionStorage().save(getFrame(), sessionFilename(getFrame()));
                    } catch (IOException e1) {
                        log.error("Error while storing frame properties for " + sessionFilename(getFrame()));
                    }
                }

                // Runs after disposal, so the view manager stops tracking the container that was
                // shown in the closed window.
                public void windowClosed(WindowEvent e) {
                    if (getComponent() instanceof ApplicationContainer) {
                        viewManager.closeViewFor((ApplicationContainer) getComponent());
                    }
                }
            });
        }

        getFrame().setSize(800, 600);
        getFrame().setLocationRelativeTo(null);
        getFrame().setTitle(title);
        // An explicit name wins over the component's name; with neither, the frame keeps whatever
        // name it already had.
        if (name != null) {
            getFrame().setName(name);
        } else if (component.getName() != null) {
            getFrame().setName(component.getName());
        }

        createMainMenu();

        createStatusBar();

        SessionStorage storage = context.getSessionStorage();
        try {
            // Restores size and location from "<name>.session.xml"; a missing file is logged as a
            // warning and leaves the centred 800x600 defaults in place.
            storage.restore(getFrame(), sessionFilename(getFrame()));
        } catch (IOException e) {
            e.printStackTrace();
            if (e instanceof FileNotFoundException) {
                log.warn("Main Frame storage not found");
            }
        }

        worker = WorkerHandler.getInstance();

        // Registered only after createStatusBar, because the listener writes to busyLabel.
        EventDispatcher.getSystemDispatcher().addListener(WorkerStateEvent.class, workerListener);
    }

    protected void createMainMenu() {
        ActionMap actions = context.getActionMap(this);
        ActionMap vm_actions = context.getActionMap(viewManager);
        ActionMap wp_actions = context.getActionMap(viewManager.getWorkspacePanel());


        // Maps a full group path such as "Tree/Consensus" to its submenu under Run; addSubMenus
        // fills it so that algorithms sharing a group reuse one submenu.
        HashMap<String, JMenu> algoGroups = new HashMap<String, JMenu>();
        List<AlgorithmDescription> list = new ArrayList<AlgorithmDescription>(algorithmHandler.getAlgorithmDescriptions());
        // Sorts by "group/name" so that grouped algorithms end up together; for example an
        // ungrouped "ML" sorts before "NJ" in group "Tree" (compared as "Tree/NJ"), since 'M' <
        // 'T'. The comparison is case-sensitive, so uppercase sorts before lowercase.
        Collections.sort(list, new Comparator<AlgorithmDescription>() {

            public int compare(AlgorithmDescription o1, AlgorithmDescription o2) {
                String o1n = o1.getName();
                if (o1.getGroup() != null) {
                    o1n = o1.getGroup() + "/" + o1n;
                }
                String o2n = o2.getName();
                if (o2.getGroup() != null) {
                    o2n = o2.getGroup() + "/" + o2n;
                }
                return o1n.compareTo(o2n);
            }
        });

        ArrayList<Action> hudActions = new ArrayList<Action>(hudTypeHandler.getHudActions());
        Collections.sort(hudActions, new Comparator<Action>() {

            public int compare(Action o1, Action o2) {
                // Every HUD action needs a NAME value; a missing one raises a NullPointerException
                // while sorting.
                return o1.getValue(Action.NAME).toString().compareTo(o2.getValue(Action.NAME).toString());
            }
        });

        ArrayList<ApplicationDescription> toolApps = new ArrayList<ApplicationDescription>(toolHandler.getApplications());
        Collections.sort(toolApps, new Comparator<ApplicationDescription>() {

            public int compare(ApplicationDescription o1, ApplicationDescription o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        List<Action> tools = new ArrayList<Action>();
        for (ApplicationDescription toolApp : toolApps) {
            tools.add(new ViewManager.DisplayViewAction(viewManager, toolApp));
        }

        Menubar menubar = Applications.buildMenu();

        List<ApplicationDescription> creators = creatorHandler.getAll();
        Collections.sort(creators, new Comparator<ApplicationDescription>() {

            public int compare(ApplicationDescription o1, ApplicationDescription o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        Menubar.MenuBuilder fileMenu = menubar.menu("File");
        Menubar.MenuBuilder newMenu = fileMenu.menu("New");
        // The New submenu lists the creators by name, followed by the workspace and folder
        // actions.
        for (ApplicationDescription creator : creators) {
            newMenu.add(new HudTypeHandler.DisplayHudAction(creator));
        }
        newMenu.addSeparator().
                add(actions.get("newWorkspace")).
                add(wp_actions.get("addFolder")).
                add(wp_actions.get("addSubFolder"));
        fileMenu.add(actions.get("openWorkspace"));
        Menubar.MenuBuilder recent = fileMenu.menu("Recent Worpsaces");
        // Recent workspaces are read once, each time the menu is built, so the submenu shows the
        // stored list as it was at that moment; choosing an entry reopens that directory through
        // Epos.
        Serializable serializable = Preferences.get("epos.recent.workspaces", null);
        if (serializable != null) {
            // The stored value is taken to be a List of File; anything else fails here or in the
            // loop with a ClassCastException.
            List<File> wsList = (List<File>) serializable;
            for (final File file : wsList) {
                recent.add(file.getAbsolutePath(), new ActionListener() {
                    public void actionPerformed(ActionEvent actionEvent) {
                        Epos.getEpos().openWorkspace(file);
                    }
                });
            }
        }
        fileMenu.
                add(wp_actions.get("importData")).
                addSeparator().
                    add(wp_actions.get("exportAllData")).
                    add(wp_actions.get("importAllData")).addSeparator().
                addQuitAction(vm_actions.get("close")).
                bar();
        menubar.menu("Edit").
                    add(CutCopyPasteUtils.getCutAction()).
                    add(CutCopyPasteUtils.getCopyAction()).
                    add(CutCopyPasteUtils.getPasteAction()).
                 bar();
        Menubar.MenuBuilder runBuilder = menubar.menu("Run");
        // Only the first application registered for AlgorithmDescription serves as the view for
        // every algorithm entry; with none, no algorithm items are added, although group submenus
        // are still created.
        ApplicationDescription algoView = null;
        List<ApplicationDescription> algos = applicationHandler.getApplicationDescriptions(AlgorithmDescription.class);
        if (algos != null && algos.size() > 0) {
            algoView = algos.get(0);
        }
        for (AlgorithmDescription d : list) {
            // Ungrouped algorithms go straight into the Run menu, grouped ones into the cached or
            // newly created submenu.
            JMenu algoMenu = runBuilder.getMenu();
            if (d.getGroup() != null) {
                algoMenu = algoGroups.get(d.getGroup());
                if (algoMenu == null) {
                    algoMenu = addSubMenus(d.getGroup(), runBuilder.getMenu(), algoGroups, null);
                }
            }
            if (algoView != null) {
                JMenuItem item = ComponentUtils.createMenuItem(new ViewManager.DisplayDataViewAction(viewManager, algoView, d, true));
                // The item text is replaced by the bare algorithm name, since the submenu already
                // shows the group.
                item.setText(d.getName());
                algoMenu.add(item);
            }
        }

        // The cluster entries come from the action map of the JobsApplication instance.
        JobsApplication locations = InstanceFactory.getInstance().get(JobsApplication.class);
        ActionMap remoteActions = context.getActionMap(locations);

        runBuilder.addSeparator();
        Menubar.MenuBuilder clusterMenu = runBuilder.menu("Clusters & Grids");
        JMenuItem addremote = ComponentUtils.createMenuItem(remoteActions.get("createRemoteLocation"));
        JMenuItem showremote = ComponentUtils.createMenuItem(remoteActions.get("showLocations"));
        JMenuItem showjobs = ComponentUtils.createMenuItem(remoteActions.get("showJobs"));
        clusterMenu.add(showremote);
        clusterMenu.add(showjobs);
        clusterMenu.addSeparator();
        clusterMenu.add(addremote);
        ActionMap algoActions = context.getActionMap(algorithmHandler);
        Action action = algoActions.get("loadAlgorithm");
        JMenuItem loadItem = ComponentUtils.createMenuItem(action);
        loadItem.setText("Load Results..."); //TODO localize
        loadItem.setToolTipText("Load Algorithm results from directory"); 

        runBuilder.addSeparator().add(loadItem);

        Menubar.MenuBuilder viewBuilder = menubar.menu("View");
        viewBuilder.add(vm_actions.get("prevView")).
                    add(vm_actions.get("nextView")).
                    add(vm_actions.get("newWindow")).
                    addSeparator().
                    add(viewManager.getOverviewDisplayActions()).
                    addSeparator().
                menu("HUD").
                    add(hudActions).parent();
        if (uiConfiguration.getPreferencesAction() != null) {
            viewBuilder.addPreferencesAction(uiConfiguration.getPreferencesAction());
        }

        menubar.menu("Tools").
                add(tools);

        Menubar.MenuBuilder helpBuilder = menubar.menu("Help");
        if (uiConfiguration.getHelpAction() != null) {
            helpBuilder.add(uiConfiguration.getHelpAction());
        }
        try {
            // "Submit Bug" appears only when a TracService instance can be obtained; any exception
            // during that lookup just leaves the entry out.
            TracService ts = InstanceFactory.getInstance().get(TracService.class);
            if (ts!=null) helpBuilder.add("Submit Bug", new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    DialogUtils.showBugSubmissionDialog(null);
                }
            });
        } catch (Exception ignore) {}
        if (uiConfiguration.getTipOfTheDayAction() != null) {
            helpBuilder.add(uiConfiguration.getTipOfTheDayAction());
        }

        if (uiConfiguration.getAboutAction() != null) {
            helpBuilder.addAboutAction(uiConfiguration.getAboutAction());
        }

        setMenuBar(menubar.getMenu());
    }

    /**
     * Creates or reuses one JMenu per segment of a slash-separated group path and returns the
     * deepest one. Keys in menus are full paths from the root, so equal names under different
     * parents stay apart. Example: "A/B" with a null prefix fetches or creates menu "A" under
     * parent and stores it as "A", then recurses with "B" and prefix "A", which stores the new
     * menu under "A/B" inside A.
     */
    private JMenu addSubMenus(String path, JMenu parent, Map<String, JMenu> menus, String parent_prefix) {
        // A single trailing slash is dropped, so "A/B/" is handled like "A/B".
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (parent_prefix == null) {
            parent_prefix = "";
        } else if (parent_prefix.endsWith("/")) {
            parent_prefix = parent_prefix.substring(0, parent_prefix.length() - 1);
        }
        if (path.contains("/")) {
            String prefix = path.substring(0, path.indexOf("/"));
            String suffix = path.substring(path.indexOf("/") + 1);
            JMenu m;
            if (parent_prefix.length() > 0) {
                m = menus.get(parent_prefix + "/" + prefix);
            } else {
                m = menus.get(prefix);
            }
            
            if (m == null) {
                m = new JMenu(prefix);
                if (parent_prefix.length() > 0) {
                    menus.put(parent_prefix + "/" + prefix, m);
                } else {
                    menus.put(prefix, m);
                }
                parent.add(m);
            }
            if (parent_prefix.length() > 0) {
                return addSubMenus(suffix, m, menus, parent_prefix + "/" + prefix);
            } else {
                return addSubMenus(suffix, m, menus, prefix);
            }
        } else {
            // The leaf is stored under its full path, e.g. "A/B", which is the same key
            // createMainMenu looks up for the group next time.
            String name = path;
            JMenu m;
            if (parent_prefix.length() > 0) {
                m = menus.get(parent_prefix + "/" + path);
                name = parent_prefix + "/" + path;
            } else {
                m = menus.get(path);
            }
            if (m == null) {
                m = new JMenu(path);
            }
            menus.put(name, m);
            parent.add(m);
            return m;
        }
    }

    /**
     * Puts the message label and the busy spinner on the right of a bottom bar and registers the
     * message listener; this has to run before workerListener is registered, because that listener
     * uses busyLabel.
     */
    protected void createStatusBar() {
        BottomBar bb = new BottomBar(BottomBarSize.EXTRA_SMALL);
        busyLabel = new JXBusyLabel(new Dimension(12, 12));
        busyLabel.setVerticalAlignment(SwingConstants.TOP);
        messageLabel = new JLabel();
        messageLabel.setName("statusbar.message");
        messageLabel.setPreferredSize(new Dimension(200, 16));
        messageLabel.setFont(ComponentUtils.DEFAULT_TEXT_FONT.deriveFont(10f));
        messageLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        messageLabel.setVerticalAlignment(SwingConstants.TOP);
        messageLabel.setText("");

        // A left double-click on either label opens the HUD registered as
        // "EposCore@MessageApplication"; the action is looked up on first use and kept, and
        // nothing happens if none is registered.
        MouseListener messageClickListener = new MouseAdapter() {
            Action messagesAction;

            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                    if (messagesAction == null) {
                        messagesAction = hudTypeHandler.getHudAction("EposCore@MessageApplication");
                    }
                    if (messagesAction != null) {
                        // The action receives a null event, so it must not depend on the event.
                        messagesAction.actionPerformed(null);
                    }
                }
            }
        };

        busyLabel.addMouseListener(messageClickListener);
        messageLabel.addMouseListener(messageClickListener);

        EventDispatcher.getSystemDispatcher().addListener(MessageEvent.class, messageListener);

        bb.addComponentToRight(messageLabel);
        bb.addComponentToRight(busyLabel);
        // On Mac OS X a 3-pixel strut is added after the spinner.
        if (OperatingSystemChecker.isMacOSX()) {
            bb.addComponentToRight((JComponent)Box.createHorizontalStrut(3));
        }

        setStatusBar(bb.getComponent());
    }

    public void setToolBar(JComponent toolbar) {
        replaceContentPaneChild(getToolBar(), toolbar, BorderLayout.NORTH);

        //enable window drag on the whole toolbar
        if (toolbar != null)
            new WindowDragger(getFrame(), toolbar);
    }

    /**
     * Derives the session file from the window name, e.g. a window named "main" uses
     * "main.session.xml"; a null window or a null name gives null.
     */
    private String sessionFilename(Window window) {
        if (window == null) {
            return null;
        }
        String name = window.getName();
        return (name == null) ? null : name + ".session.xml";
    }

    private void replaceContentPaneChild(JComponent oldChild, JComponent newChild, String constraint) {
        // the content pane is reused; only the child is swapped
        Container contentPane = getRootPane().getContentPane();
        if (oldChild != null) {
            contentPane.remove(oldChild);
        }
        if (newChild != null) {
            contentPane.add(newChild, constraint);
        }
    }

    /**
     * Has an effect only before initialize, which reads the flag once to set up the close
     * behaviour.
     */
    public void setSubFrame(boolean subFrame) {
        this.subFrame = subFrame;
    }

    @org.jdesktop.application.Action
    public void openWorkspace() {
            File[] files = FileDialogs.showOpenFileDialog(getFrame().getContentPane(), false, new FileFilter() {

                public boolean accept(File f) {
                    return f.isDirectory();
                }

                public String getDescription() {
                    return "Epos workspace";
                }
            }, true);
            if (files != null && files[0] != null) {
                Epos.getEpos().openWorkspace(files[0]);
            }

    }

    @org.jdesktop.application.Action
    public void newWorkspace() {
        WorkspaceWizard workspaceWizard = new WorkspaceWizard(null);
        File file = workspaceWizard.show(getFrame().getContentPane());
        if (file != null) {
            if (!file.exists()) {
                file.mkdirs();
            }
            Epos.getEpos().openWorkspace(file);
        }
    }


}
