/*
 * Decides which application view fills the main frame of the Swing UI, and keeps back and forward
 * history stacks plus lookup maps for the views it has built. showUI loads preference extensions
 * from the core plugin and builds the main frame around one of three things: a main application
 * descriptor, a main application looked up by ID, or the default EposUI. Then it makes the frame
 * visible. The showView overloads create or reuse ApplicationContainer instances, register them in
 * the maps and hand them to showPanel. showPanel swaps the main container's contents, maintains
 * lastViews and nextViews, trims both to cacheSize by disposing the oldest entries, and refreshes
 * the enabled actions and the frame title. nextView, prevView and newWindow move views through the
 * history or into a separate frame, and a listener on the system dispatcher retitles frames when
 * an application reports a new title.
 */
package epos.ui;

import appcore.application.Application;
import appcore.application.ApplicationComponent;
import appcore.application.ApplicationDescription;
import appcore.application.ApplicationHandler;
import appcore.application.ApplicationMenu;
import appcore.message.EventDispatcher;

import com.bric.swing.PreferencePanel;
import com.explodingpixels.widgets.WindowDragger;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jgoodies.forms.builder.ButtonBarBuilder;

import de.randgestalten.bean.PropertyComponentFactory;
import de.randgestalten.bean.PropertyEditorBuilder;
import de.randgestalten.bean.PropertyEntry;
import de.randgestalten.bean.validator.ValidationErrorHandler;

import epos.Epos;
import epos.algo.Algorithm;
import epos.algo.AlgorithmHandler;
import epos.ui.applications.ApplicationEvent;
import epos.ui.applications.DataViewTypeHandler;
import epos.ui.applications.MainAppHandler;
import epos.ui.applications.OverviewHandler;
import epos.ui.huds.HudTypeHandler;
import epos.ui.util.ComponentUtils;
import epos.ui.view.ApplicationContainer;
import epos.ui.wizard.EposWizardComponenetFactory;
import epos.ui.wizard.WizardDialog;
import epos.ui.workspace.WorkspacePanel;
import epos.util.Installer;
import epos.util.InstallerPanelBuilder;
import epos.util.Pair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.java.plugin.JpfException;
import org.java.plugin.Plugin;
import org.java.plugin.PluginController;
import org.java.plugin.PluginLifecycleException;
import org.java.plugin.extension.InstanceFactory;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;

/**
 * Guice creates one instance per injector and supplies every constructor argument.
 */
@Singleton
public class ViewManager {

    /**
     * Client-property keys stored on each ApplicationContainer: name, title (read for frame
     * titles), icon, and the data object (read by closeViewFor to drop the data2container entry).
     */
    private static final String PROPERTY_NAME = "ViewInfo.name";

    private static final String PROPERTY_TITLE = "ViewInfo.title";

    private static final String PROPERTY_ICON = "ViewInfo.icon";

    private static final String PROPERTY_DATA = "ViewInfo.data";

    private Logger log = Logger.getLogger(ViewManager.class);

    private JPanel mainContainer;

    private ApplicationContainer applicationContainer;

    /**
     * Back history, with the most recent view on top; index 0 is the oldest view and the first one
     * checkCaches disposes.
     */
    private Stack<ApplicationContainer> lastViews;

    /**
     * Forward history, filled by prevView; opening a brand-new view through showView disposes all
     * of it, much as a browser drops its forward history.
     */
    private Stack<ApplicationContainer> nextViews;

    private ActionMap actions;

    /**
     * Holds every container built by showView; getContainer scans its keys to map an Application
     * back to its container.
     */
    private Map<ApplicationContainer, ApplicationDescription> container2description;

    /**
     * Holds only singleton descriptions, so a second showView for the same description reuses the
     * existing container.
     */
    private Map<ApplicationDescription, ApplicationContainer> description2container;

    /**
     * Data object to container, so opening the same data again returns the existing view; lookups
     * depend on the data's equals and hashCode.
     */
    private Map<Object, ApplicationContainer> data2container;

    /**
     * Maximum number of entries kept in each history stack; showPanel disposes any beyond this.
     */
    private int cacheSize = 10;

    private Epos epos;

    private OverviewHandler overviewHandler;

    private DataViewTypeHandler dataviewHandler;

    private AlgorithmHandler algorithmHandler;

    private MainAppHandler mainAppHandler;

    private HudTypeHandler hudHandler;

    private PluginController pluginController;

    private EposFrame frameView;

    private WorkspacePanel workspacePanel;

    /**
     * Built lazily on the first call to getOverviewDisplayActions and then returned unchanged.
     */
    private List<Action> overviewActions;

    /**
     * Filled by showUI and keyed by UIPreferences.getKey(); showPreferences builds one page per
     * entry.
     */
    private Map<String, UIPrefInfo> preferences;

    private UIConfiguration uiConfiguration;

    @Inject
    public ViewManager(Epos epos,

    OverviewHandler overviewHandler,

    DataViewTypeHandler dataviewHandler,

    AlgorithmHandler algorithmHandler,

    MainAppHandler mainAppHandler,

    HudTypeHandler hudHandler,

    PluginController pluginController,

    UIConfiguration uiConfiguration) {
        this.epos = epos;
        this.overviewHandler = overviewHandler;
        this.dataviewHandler = dataviewHandler;
        this.algorithmHandler = algorithmHandler;
        this.mainAppHandler = mainAppHandler;
        this.hudHandler = hudHandler;
        this.pluginController = pluginController;
        this.uiConfiguration = uiConfiguration;
        // The algorithm handler is initialised here, before any view can be opened.
        this.algorithmHandler.initializeHandler();

        // Sets a static field, so the log directory applies to every Algorithm in the process.
        Algorithm.LOG_DIRECTORY = Epos.getLogDirectory();

        lastViews = new Stack<ApplicationContainer>();
        nextViews = new Stack<ApplicationContainer>();

        container2description = new HashMap<ApplicationContainer, ApplicationDescription>();
        description2container = new HashMap<ApplicationDescription, ApplicationContainer>();

        data2container = new HashMap<Object, ApplicationContainer>();
        // The keys looked up below match the annotated action methods; history and detach start
        // disabled because no view is shown yet.
        actions = Applications.getActions(this);
        actions.get("nextView").setEnabled(false);
        actions.get("prevView").setEnabled(false);
        actions.get("newWindow").setEnabled(false);

        // Registers InstallerPanelBuilder so PropertyComponentFactory builds Installer-typed
        // properties with it.
        PropertyComponentFactory.addBuilder(Installer.class, new InstallerPanelBuilder());
        // Field initialisers run before the constructor body, so applicationEventListener is
        // already non-null when it is registered here.
        EventDispatcher.getSystemDispatcher().addListener(ApplicationEvent.class, this.applicationEventListener);
    }

    public void showUI() {
        // The default font is only installed when the look and feel supplies none.
        if (UIManager.getFont("OptionPane.messageFont") == null) {
            UIManager.put("OptionPane.messageFont", ComponentUtils.DEFAULT_OPTION_FONT);
        }
        try {
            // A failing extension is logged and skipped, and the loop moves on to the others.
            Plugin plugin = epos.getPluginController().getPlugin("EposCore");
            ExtensionPoint point = plugin.getExtensionPoint("Preferences");
            this.preferences = new HashMap<String, ViewManager.UIPrefInfo>();
            for (Extension extension : point.getAvailableExtensions()) {
                try {
                    UIPreferences prefs = (UIPreferences) extension.createInstance();
                    UIPrefInfo info = new UIPrefInfo();
                    info.name = extension.get("name");
                    info.icon = (Icon) extension.get("icon", Icon.class);
                    info.description = extension.get("description");
                    info.preferences = prefs;
                    // Two extensions that return the same key overwrite each other, and the one
                    // loaded later wins.
                    this.preferences.put(prefs.getKey(), info);
                } catch (JpfException e) {
                    this.log.warn("Unable to load Preferences from " + extension + " with class " + extension.get("class"));
                }
            }
        } catch (PluginLifecycleException e) {
            this.log.error("Unable to load EposCore plugin from ViewManager!");
        }
        // Static default, so every WizardDialog created afterwards uses the Epos component
        // factory.
        WizardDialog.DEFAULT_COMPONENT_FACTORY = new EposWizardComponenetFactory();
        this.workspacePanel = new WorkspacePanel(this.epos.getWorkspaceManager());
        this.frameView = InstanceFactory.getInstance().get(EposFrame.class);
        // There are three cases: a descriptor is given, no main application ID exists (default
        // EposUI), or only an ID exists (looked up through mainAppHandler).
        if (this.epos.getMainApplicationDescriptor() != null) {
            ApplicationDescription appDescription = this.epos.getMainApplicationDescriptor();
            if (appDescription == null) {
                this.log.fatal("Unable to find main app " + this.epos.getMainApplicationID());
                throw new NullPointerException("Unable to find main app " + this.epos.getMainApplicationID());
            }
            this.log.info("Display main app " + appDescription.getName());
            Application instance = appDescription.createInstance();
            ApplicationContainer c = new ApplicationContainer(appDescription, instance);
            c.putClientProperty(PROPERTY_NAME, appDescription.getName());
            c.putClientProperty(PROPERTY_TITLE, appDescription.getName());
            c.putClientProperty(PROPERTY_ICON, appDescription.getIcon());
            // initComponents runs before the container is placed in the frame and before its
            // toolbar is read.
            c.initComponents();
            this.frameView.initialize(c, appDescription.getName(), appDescription.getName(), this.uiConfiguration.getFrameIcon());
            JComponent toolBar = c.getToolBar();
            if (toolBar != null) {
                // WindowDragger lets the frame be moved by dragging the application's toolbar.
                new WindowDragger(this.frameView.getFrame(), toolBar);
            }
            // The application's menu bar is used only when it supplies an ApplicationMenu;
            // otherwise the frame's menu bar is cleared.
            ApplicationComponent menu = instance.getMenu(ApplicationComponent.Position.MENU);
            if (menu instanceof ApplicationMenu) {
                this.frameView.setMenuBar(((ApplicationMenu) menu).getMenu());
            } else {
                this.frameView.setMenuBar(null);
            }
        } else if (this.epos.getMainApplicationID() == null) {
            EposUI eposUI = new EposUI(this.epos, this);
            eposUI.initialize();
            // The title shows the workspace directory, for example "<title> [ /path/to/workspace
            // ]".
            this.frameView.initialize(eposUI,

            this.uiConfiguration.getFrameTitle() + " [ " + Epos.getWorkspaceDirectory().getAbsolutePath() + " ]", "epos.main.frame", this.uiConfiguration.getFrameIcon());
        } else {
            // Same set-up as the descriptor branch.
            ApplicationDescription appDescription = this.mainAppHandler.get(this.epos.getMainApplicationID());
            if (appDescription == null) {
                this.log.fatal("Unable to find main app " + this.epos.getMainApplicationID());
                throw new NullPointerException("Unable to find main app " + this.epos.getMainApplicationID());
            }
            this.log.info("Display main app " + appDescription.getName());
            Application instance = appDescription.createInstance();
            ApplicationContainer c = new ApplicationContainer(appDescription, instance);
            c.putClientProperty(PROPERTY_NAME, appDescription.getName());
            c.putClientProperty(PROPERTY_TITLE, appDescription.getName());
            c.putClientProperty(PROPERTY_ICON, appDescription.getIcon());
            c.initComponents();
            this.frameView.initialize(c, appDescription.getName(), appDescription.getName(), this.uiConfiguration.getFrameIcon());
            if (c.getToolBar() != null) {
                new WindowDragger(this.frameView.getFrame(), c.getToolBar());
            }
            ApplicationComponent menu = instance.getMenu(ApplicationComponent.Position.MENU);
            if (menu instanceof ApplicationMenu) {
                this.frameView.setMenuBar(((ApplicationMenu) menu).getMenu());
            } else {
                this.frameView.setMenuBar(null);
            }
        }
        // None of the three branches registers its container in the view maps or sets
        // applicationContainer.
        show(this.frameView);
    }

    /**
     * Scans the descriptions linearly, skips any without an extension, and returns null when none
     * matches.
     */
    public ApplicationDescription getApplicationDescription(String uniqueId) {
        ApplicationHandler apphandler = InstanceFactory.getInstance().get(ApplicationHandler.class);
        for (ApplicationDescription description : apphandler.getApplicationDescriptions()) {
            if (description.getExtension() != null && description.getExtension().getUniqueId().equals(uniqueId)) { return description; }
        }
        return null;
    }

    protected void show(EposFrame frameView) {
        frameView.getFrame().setVisible(true);
        // The root pane is revalidated after the frame becomes visible, so its layout is
        // recomputed at the real size.
        frameView.getFrame().getRootPane().revalidate();
    }

    /**
     * Apps added to overviewHandler after the first call are not picked up, because the cached
     * list is returned.
     */
    public List<Action> getOverviewDisplayActions() {
        if (this.overviewActions == null) {
            List<ApplicationDescription> overviewApps = new ArrayList<ApplicationDescription>(this.overviewHandler.getApplications());
            this.overviewActions = new ArrayList<Action>(overviewApps.size());
            Collections.sort(overviewApps, new Comparator<ApplicationDescription>() {
                @Override
                public int compare(ApplicationDescription o1, ApplicationDescription o2) {
                    // Plain String.compareTo, which is case-sensitive: "Zeta" sorts before
                    // "alpha".
                    return o1.getName().compareTo(o2.getName());
                }
            });
            for (ApplicationDescription overviewApp : overviewApps) {
                this.overviewActions.add(new DisplayViewAction(this, overviewApp));
            }
        }
        return this.overviewActions;
    }

    /**
     * Always returns two non-null items, both disabled unless dataObject is non-null and at least
     * one data view accepts its class.
     */
    public Pair<JMenuItem, JMenu> getOpenMenus(Object dataObject) {
        JMenuItem open = ComponentUtils.createPopupItem("Open");
        open.setEnabled(false);
        JMenu openWith = new JMenu("Open with...");
        openWith.setEnabled(false);
        if (dataObject != null) {
            // Looks up data views by the runtime class of the object.
            List<ApplicationDescription> available = this.dataviewHandler.getApplications(dataObject.getClass());
            if (available.size() > 0) {
                List<Action> openActions = new ArrayList<Action>();
                for (ApplicationDescription applicationDescription : available) {
                    openActions.add(new DisplayDataViewAction(this, applicationDescription, dataObject));
                }
                int count = 0;
                for (Action action : openActions) {
                    // Only the first available application becomes the plain "Open" action, while
                    // every application is listed under "Open with...".
                    if (count == 0) {
                        open.setAction(action);

                        open.setEnabled(true);

                        // setAction copies the action's name and icon onto the item, so they are
                        // reset here to a bare "Open".
                        open.setIcon(null);

                        open.setText("Open");
                    }
                    openWith.add(ComponentUtils.createPopupItem(action));
                    openWith.setEnabled(true);
                    count++;
                }
            }
        }
        return new Pair<JMenuItem, JMenu>(open, openWith);
    }

    /**
     * Activates the declaring plugin first; if activation fails, it is only logged and the view is
     * still created.
     */
    public ApplicationContainer showView(ApplicationDescription appDescription) {
        this.log.info("Display view " + appDescription.getName());

        if (appDescription.getExtension() != null) {
            PluginDescriptor pluginDescriptor = appDescription.getExtension().getDeclaringPluginDescriptor();
            try {
                this.pluginController.activatePlugin(pluginDescriptor);
            } catch (PluginLifecycleException e) {
                this.log.error("Unable to activate plugin ! " + e.getMessage(), e);
            }
        }

        // HUD applications are handed to hudHandler, bypass the maps and history, and return
        // whatever that handler returns.
        if (appDescription.getTypes().contains("hud")) { return this.hudHandler.show(appDescription); }

        // A singleton that already has a container is shown again instead of being rebuilt.
        if (appDescription.isSingleton()) {
            ApplicationContainer c = this.description2container.get(appDescription);

            if (c != null) {
                showPanel(c);
                return c;
            }
        }

        ApplicationContainer c = new ApplicationContainer(appDescription, appDescription.createInstance());
        c.putClientProperty(PROPERTY_NAME, appDescription.getName());
        c.putClientProperty(PROPERTY_TITLE, appDescription.getName());
        c.putClientProperty(PROPERTY_ICON, appDescription.getIcon());
        c.initComponents();

        if (appDescription.isSingleton()) {
            this.description2container.put(appDescription, c);
        }
        this.container2description.put(c, appDescription);
        // Disposes the whole forward history. For example, with nextViews [A, B], both A and B are
        // closed before the new view appears.
        checkCaches(this.nextViews, 0);

        showPanel(c);
        return c;
    }

    public ApplicationContainer showView(ApplicationDescription appDescription, Object data) {
        return showView(appDescription, data, false);
    }

    /**
     * Unless forceNew is set, a cached view is reused only when it was built for the same
     * description. Otherwise a new view is created and the data mapping moves to it. data must be
     * non-null because its toString goes into the title.
     */
    public ApplicationContainer showView(ApplicationDescription appDescription, Object data, boolean forceNew) {
        ApplicationContainer c = null;

        if (!forceNew) {
            c = this.data2container.get(data);
            if (c != null && c.getDescription().equals(appDescription)) {
                c.putClientProperty(PROPERTY_TITLE, c.getDescription().getName() + " [ " + data.toString() + " ]");
                showPanel(c);
                return c;
            }
        }
        c = showView(appDescription);
        // Only the HUD path through showView can yield null here.
        if (c != null) {
            c.getApplication().setData(data);

            c.putClientProperty(PROPERTY_TITLE, c.getDescription().getName() + " [ " + data.toString() + " ]");

            c.putClientProperty(PROPERTY_DATA, data);
            // Views opened with forceNew are not cached by data, so later non-forced opens will
            // not find them.
            if (!forceNew) {
                this.data2container.put(data, c);
            }
            // showPanel already set a title before the data-specific title existed, so the frame
            // is retitled here.
            updateFrameTitle(c);
        }
        return c;
    }

    private void updateFrameTitle(ApplicationContainer c, String title) {
        c.putClientProperty(PROPERTY_TITLE, title);
        updateFrameTitle(c);
    }

    /**
     * With null, the main frame gets the plain configured title. If the configured title is T and
     * the view title is V, the main frame reads "T | V", while a detached frame reads just "V". A
     * container that is in no frame changes nothing.
     */
    private void updateFrameTitle(ApplicationContainer c) {
        if (c == null) {
            getMainFrame().setTitle(this.uiConfiguration.getFrameTitle());
        } else {
            JFrame f = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, c);
            if (f != null) {
                if (f == getMainFrame()) {
                    f.setTitle(this.uiConfiguration.getFrameTitle() + " | " + c.getClientProperty(PROPERTY_TITLE).toString());
                } else {
                    f.setTitle(c.getClientProperty(PROPERTY_TITLE).toString());
                }
            }
        }
    }

    public void showPanel(ApplicationContainer container) {
        // Pushes the current view onto the back history when a different, unparented panel
        // replaces it.
        showPanel(container, true);
    }

    protected void showPanel(ApplicationContainer panel, boolean addToLast) {
        if (this.applicationContainer != null) {
            // Showing the view that is already current only focuses it and refreshes the title.
            if (this.applicationContainer.equals(panel)) {
                this.applicationContainer.requestFocus();
                updateFrameTitle(this.applicationContainer);
                return;
            }
            // The current view stays displayed when the panel is shown in another frame, so it is
            // then not pushed.
            if (addToLast && panel.getParent() == null) {
                this.lastViews.push(this.applicationContainer);
            }
        }
        // A panel that already has a parent is shown in some frame, for example one detached by
        // newWindow. That frame is only brought to the front and the main container is left as it
        // is.
        if (panel.getParent() != null) {
            updateFrameTitle(this.applicationContainer);
            JFrame f = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, panel);
            if (f != null) {
                f.toFront();
            }
            return;
        }
        // Keeps a view from being both current and in history, for example when a singleton
        // sitting in the back stack is opened again.
        this.lastViews.remove(panel);
        this.nextViews.remove(panel);
        // With cacheSize 10, pushing an 11th entry disposes the entry at index 0.
        checkCaches(this.lastViews, this.cacheSize);
        checkCaches(this.nextViews, this.cacheSize);

        this.applicationContainer = panel;
        // Runs after applicationContainer is set, so newWindow becomes enabled for the new view.
        checkActions();
        getMainContainer().removeAll();
        getMainContainer().add(this.applicationContainer, BorderLayout.CENTER);
        updateFrameTitle(this.applicationContainer);
        // Both the holder and the view are revalidated and repainted so that the swapped child is
        // laid out and drawn at once.
        this.mainContainer.revalidate();
        this.applicationContainer.revalidate();
        this.mainContainer.repaint();
        this.applicationContainer.repaint();
    }

    private void checkActions() {
        this.actions.get("nextView").setEnabled(this.nextViews.size() > 0);
        this.actions.get("prevView").setEnabled(this.lastViews.size() > 0);
        this.actions.get("newWindow").setEnabled(this.applicationContainer != null);
    }

    // Disposes the oldest views until the stack holds at most 'limit' entries.
    private void checkCaches(Stack<ApplicationContainer> stack, int limit) {
        while (stack.size() > limit) {
            // Stack extends Vector, so index 0 is the bottom, the earliest push; closeViewFor also
            // unregisters the container from all three maps.
            ApplicationContainer panel = stack.remove(0);
            closeViewFor(panel);
        }
    }

    /**
     * Unregisters the container from every map before disposing it, so a later showView for the
     * same description or data builds a fresh view.
     */
    protected void closeViewFor(ApplicationContainer container) {
        ApplicationDescription info = container.getDescription();
        this.container2description.remove(container);
        this.description2container.remove(info);
        if (container.getClientProperty(PROPERTY_DATA) != null) {
            this.data2container.remove(container.getClientProperty(PROPERTY_DATA));
        }
        container.dispose();
    }

    /**
     * Compares by identity; containers built in showUI or by the HUD handler are not in this map
     * and yield null.
     */
    public ApplicationContainer getContainer(Application application) {
        for (ApplicationContainer c : this.container2description.keySet()) {
            if (c.getApplication() == application) { return c; }
        }
        return null;
    }

    @org.jdesktop.application.Action
    public void nextView() {
        // The current view is pushed here, so showPanel is told not to push it again.
        if (this.nextViews.size() == 0) return;
        ApplicationContainer view = this.nextViews.pop();
        if (this.applicationContainer != null) {
            // Removing the current view before pushing it keeps it out of the forward stack.
            this.nextViews.remove(this.applicationContainer);
            this.lastViews.push(this.applicationContainer);
        }
        showPanel(view, false);
    }

    @org.jdesktop.application.Action
    public void prevView() {
        // When there is nothing to go back to, only the main frame's title is reset to the plain
        // configured title.
        if (this.lastViews.size() == 0) {
            updateFrameTitle(null);
            return;
        }
        ApplicationContainer view = this.lastViews.pop();
        if (this.applicationContainer != null) {
            this.lastViews.remove(this.applicationContainer);
            this.nextViews.push(this.applicationContainer);
        }
        showPanel(view, false);
    }

    /**
     * Moves the current view into its own sub-frame and then shows the previous view, if any, in
     * the main frame.
     */
    @org.jdesktop.application.Action
    public void newWindow() {
        if (this.applicationContainer != null) {
            ApplicationContainer component = this.applicationContainer;
            this.mainContainer.removeAll();
            // The detached view is removed from both history stacks but stays in the maps, so
            // reopening a detached singleton reaches showPanel's already-parented path and only
            // brings its frame to the front.
            this.nextViews.remove(this.applicationContainer);
            this.lastViews.remove(this.applicationContainer);

            String name = component.getDescription().getName() + ".frame";
            String title = component.getClientProperty(PROPERTY_TITLE).toString();
            EposFrame eposFrame = InstanceFactory.getInstance().get(EposFrame.class);
            eposFrame.setSubFrame(true);
            eposFrame.initialize(component, title, name, this.uiConfiguration.getFrameIcon());
            eposFrame.setToolBar(component.getToolBar());
            // Cleared before prevView so that prevView does not push the detached view onto the
            // forward stack.
            this.applicationContainer = null;
            checkActions();
            // The empty placeholder stays visible if there is no earlier view to return to.
            this.mainContainer.add(new JPanel(), BorderLayout.CENTER);
            this.mainContainer.revalidate();
            prevView();
            show(eposFrame);
        }
    }

    /**
     * frameView is assigned in showUI, so this needs showUI to have run.
     */
    public JFrame getMainFrame() {
        return this.frameView.getFrame();
    }

    public Container getMainContainer() {
        if (this.mainContainer == null) {
            // Uses BorderLayout because views are always added at CENTER, filling the panel.
            this.mainContainer = new JPanel(new BorderLayout());
            this.mainContainer.setBorder(null);
        }
        return this.mainContainer;
    }

    /**
     * Builds a modal-style preference dialog with one button and page per loaded UIPreferences.
     * The order of the pages follows HashMap iteration, so it is not fixed.
     */
    @org.jdesktop.application.Action
    public void showPreferences() {
        PreferencePanel preferencePanel = new PreferencePanel("Epos Preferences");
        // Every page gets the same preferred size of 400 by 400 pixels.
        Dimension size = new Dimension(400, 400);
        final JLabel errorLabel = ComponentUtils.createLabel();
        errorLabel.setForeground(Color.RED);
        final JButton okButton = new JButton("Ok");
        JButton cancelButton = new JButton("Cancel");
        List<JButton> buttons = new ArrayList<JButton>();
        List<JComponent> components = new ArrayList<JComponent>();
        for (Map.Entry<String, UIPrefInfo> entry : this.preferences.entrySet()) {
            JButton button = ComponentUtils.createToolbarIconButton(null);
            UIPrefInfo info = entry.getValue();
            button.setText(info.name);
            button.setToolTipText(info.description);
            button.setIcon(info.icon);
            buttons.add(button);
            // All builders share one error label and Ok button. A non-null message shows the error
            // and disables Ok, while null clears it and re-enables Ok, so the latest report wins.
            PropertyEditorBuilder builder = new PropertyEditorBuilder(new ValidationErrorHandler() {
                @Override
                public void handleValidationError(PropertyEntry<?> propertyEntry, String s) {
                    errorLabel.setText(s);
                    okButton.setEnabled(s == null);
                }
            });
            // load() runs before getComponent, so a custom component shows the current stored
            // values.
            info.preferences.load();
            JComponent component = info.preferences.getComponent();
            if (component == null) {
                // Falls back to an editor generated from the preference object's properties when
                // it supplies no component of its own.
                component = builder.createPropertyPanel(info.preferences);
            }
            ComponentUtils.makeBordererdPanel(component);
            component.setPreferredSize(size);
            components.add(component);
        }
        // Both arrays are filled in the same loop, so index i of each belongs to the same
        // preference entry.
        preferencePanel.addButtonRow(buttons.toArray(new JButton[0]), components.toArray(new JComponent[0]), "Preferences");
        preferencePanel.setFixedSize(true);
        final JDialog d = preferencePanel.createDialog(getMainFrame(), "Epos Preferences");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Ok applies every preference object, not only the pages the user opened.
                for (UIPrefInfo uiPrefInfo : ViewManager.this.preferences.values()) {
                    uiPrefInfo.preferences.apply();
                }
                d.dispose();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancel only closes the dialog; values changed in the editors are not applied.
                d.dispose();
            }
        });
        ButtonBarBuilder bb = new ButtonBarBuilder();
        bb.addGriddedGrowing(errorLabel);
        bb.addFixed(okButton);
        bb.addFixed(cancelButton);
        // The dialog's original content is nested in a new panel so the error label and the Ok and
        // Cancel buttons can sit below it.
        Container contentPane = d.getContentPane();
        JPanel newContent = ComponentUtils.createPanel();
        newContent.setLayout(new BorderLayout());
        newContent.add(contentPane, BorderLayout.CENTER);
        newContent.add(bb.getPanel(), BorderLayout.SOUTH);
        d.setContentPane(newContent);
        d.pack();
        // A null parent centres the dialog on the screen.
        d.setLocationRelativeTo(null);
        d.setVisible(true);
    }

    @org.jdesktop.application.Action
    public void close() {
        Epos.getEpos().exit();
    }

    /**
     * Saves the main frame's session state; a failed write is logged and shutdown continues.
     */
    public void shutdown() {
        this.log.info("Shutting down ViewManager");
        if (this.frameView != null) {
            String filename = sessionFilename(this.frameView.getFrame());
            try {
                this.epos.getContext().getSessionStorage().save(this.frameView.getFrame(), filename);
            } catch (IOException e) {
                this.log.warn("Unable to store session state");
            }
        }
    }

    /**
     * Derives the file name from the window's name, so a window named "w" is stored as
     * "w.session.xml". It returns null for a missing or unnamed window.
     */
    private String sessionFilename(Window window) {
        if (window == null) return null;
        String name = window.getName();
        return (name == null) ? null : (name + ".session.xml");
    }

    public WorkspacePanel getWorkspacePanel() {
        return this.workspacePanel;
    }

    /**
     * Runs the action of the first matching data view. When no application matches, the Open item
     * has no action and the resulting NullPointerException yields false. Any NullPointerException
     * thrown while opening also yields false.
     */
    public boolean showDefaultView(Object data) {
        if (data == null) return false;
        Pair<JMenuItem, JMenu> p = getOpenMenus(data);
        if (p == null || p.first == null) return false;
        try {
            p.first.getAction().actionPerformed(null);
            return true;
        } catch (NullPointerException e) {}
        return false;
    }

    /**
     * Swing action that opens a view. The menu or button takes its text, long description and icon
     * from the application description.
     */
    public static class DisplayViewAction extends AbstractAction {
        protected ApplicationDescription appDescription;

        protected ViewManager viewManager;

        private static final long serialVersionUID = -6538895662191257009L;

        public DisplayViewAction(ViewManager viewManager, ApplicationDescription appDescription) {
            this.appDescription = appDescription;
            this.viewManager = viewManager;
            putValue(NAME, appDescription.getName());
            putValue(LONG_DESCRIPTION, appDescription.getDescription());
            putValue(SMALL_ICON, appDescription.getIcon());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            this.viewManager.showView(this.appDescription);
        }
    }

    /**
     * Opens a data view. forceNew defaults to false, which reuses an existing view of the same
     * data and description.
     */
    public static class DisplayDataViewAction extends DisplayViewAction {
        private Object data;

        private boolean forceNew;

        private static final long serialVersionUID = 1423824412004213209L;

        public DisplayDataViewAction(ViewManager viewManager, ApplicationDescription appDescription, Object data) {
            this(viewManager, appDescription, data, false);
        }

        public DisplayDataViewAction(ViewManager viewManager, ApplicationDescription appDescription, Object data, boolean forceNew) {
            super(viewManager, appDescription);
            this.data = data;
            this.forceNew = forceNew;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            this.viewManager.showView(this.appDescription, this.data, this.forceNew);
        }
    }

    /**
     * Holds the attributes read from one Preferences extension in showUI, together with the
     * preferences instance it created.
     */
    private static class UIPrefInfo {
        public String name;

        public Icon icon;

        public String description;

        public UIPreferences preferences;
    }

    /**
     * Reacts only to events carrying a new title. It looks for a registered container first, then
     * the currently shown one, and otherwise retitles whatever frame holds the application's body,
     * which covers applications shown outside showView.
     */
    private ApplicationEvent.Listener applicationEventListener = new ApplicationEvent.Listener() {
        @Override
        public void applicationEvent(ApplicationEvent event) {
            if (event.getNewTitle() != null) {
                ApplicationContainer container = ViewManager.this.getContainer(event.getApplication());
                if (container == null && ViewManager.this.applicationContainer != null && ViewManager.this.applicationContainer.getApplication() == event.getApplication()) {
                    container = ViewManager.this.applicationContainer;
                }
                if (container != null) {
                    // Stores the title on the container and refreshes its frame's title.
                    ViewManager.this.updateFrameTitle(container, event.getNewTitle());
                } else {
                    JComponent c = event.getApplication().getBody();
                    if (c != null) {
                        Container frame = SwingUtilities.getAncestorOfClass(JFrame.class, c);
                        if (frame != null) {
                            ((JFrame) frame).setTitle(event.getNewTitle());
                        }
                    }
                }
            }
        }
    };
}
