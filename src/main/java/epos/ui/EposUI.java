/*
 * Builds the main application panel: a split with the workspace panel on the left and the view
 * manager's main container on the right, with a toolbar above it. The constructor registers the
 * panel as a process-wide singleton, and initialize must then be called to lay out the split and
 * build the toolbar. The toolbar holds the view navigation buttons, one icon button per overview
 * display action and, when a tool handler can be obtained, a button for each tool application that
 * has an icon. A nested builder collects labeled groups and separators into the component and
 * layout arrays that the toolbar class takes.
 */
package epos.ui;

import appcore.application.ApplicationDescription;

import com.explodingpixels.macwidgets.LabeledComponentGroup;
import com.explodingpixels.widgets.WindowDragger;

import de.randgestalten.toolbar.AbstractCustomizedToolbarBuilder;
import de.randgestalten.toolbar.AbstractToolbarBuilder;

import epos.Epos;
import epos.ui.applications.ToolTypeHandler;
import epos.ui.util.ComponentUtils;
import epos.ui.util.toolbar.CustomizedToolbar;
import epos.ui.workspace.WorkspacePanel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.apache.log4j.Logger;
import org.java.plugin.extension.InstanceFactory;

public class EposUI extends JPanel {
    protected final Logger log = Logger.getLogger(EposUI.class);

    private ViewManager viewManager;
    private WorkspacePanel workspacePanel;
    private Epos epos;

    /**
     * Assigns the static instance here rather than in initialize, so getInstance succeeds as soon
     * as the panel exists, even before its contents are built; constructing another EposUI
     * replaces the earlier one.
     */
    public EposUI(Epos epos, ViewManager viewManager) {
        super(new BorderLayout());
        this.epos = epos;
        this.viewManager = viewManager;
        setName("eposui.settings");
        instance = this;
    }

    /**
     * Builds the split first and the toolbar last; the split fills the center region and the
     * toolbar goes to the north region.
     */
    public void initialize() {
        setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        setLayout(new BorderLayout());
        setPreferredSize(new Dimension(800, 600));

        workspacePanel = getViewManager().getWorkspacePanel();
        // Fixes the preferred width at 200 pixels and keeps whatever height the workspace panel
        // already prefers.
        workspacePanel.setPreferredSize(new Dimension(200, workspacePanel.getPreferredSize().height));
        Container right = viewManager.getMainContainer();
        JSplitPane mainSplit = ComponentUtils.createSplit();
        mainSplit.setLeftComponent(workspacePanel);
        mainSplit.setRightComponent(right);
        mainSplit.setBorder(null);

        add(mainSplit, BorderLayout.CENTER);

        initToolbar();
    }

    protected void initToolbar() {
        // Expects the action map to hold the keys prevView, nextView and newWindow; a missing key
        // gives a null action for that button.
        ActionMap actions = Applications.getActions(viewManager);
        AbstractButton prevButton = ComponentUtils.createToolbarButton(actions.get("prevView"), ComponentUtils.ButtonPosition.LEFT);
        AbstractButton nextButton = ComponentUtils.createToolbarButton(actions.get("nextView"), ComponentUtils.ButtonPosition.RIGHT);
        AbstractButton newWindowButton = ComponentUtils.createToolbarButton(actions.get("newWindow"));

        // The group makes the previous and next buttons mutually exclusive in their selected
        // state.
        ButtonGroup viewNavi = new ButtonGroup();
        viewNavi.add(prevButton);
        viewNavi.add(nextButton);

        EposToolbarBuilder toolbarBuilder = new EposToolbarBuilder("epos.main.toolbar");
        toolbarBuilder
                .createGroup("View")
                .add(prevButton)
                .add(nextButton)
                .add(newWindowButton)
                .close().addSeperator();

        // Each overview action becomes an icon button named after its NAME value; an action with
        // no name makes toString throw a NullPointerException here.
        for (Action viewAction : viewManager.getOverviewDisplayActions()) {
            JComponent button = ComponentUtils.createToolbarIconButton(viewAction);
            button.setName(viewAction.getValue(Action.NAME).toString());
            toolbarBuilder.add(button);
        }

        List<Action> tools = new ArrayList<Action>();
        try {
            // Any exception while looking up the handler or reading its applications is logged as
            // a warning and leaves the tool list empty, so the toolbar is built without tools.
            ToolTypeHandler toolHandler = InstanceFactory.getInstance().get(ToolTypeHandler.class);
            // Sorts a new list so the handler's own collection keeps its order.
            ArrayList<ApplicationDescription> toolApps = new ArrayList<ApplicationDescription>(toolHandler.getApplications());
            // String.compareTo is case-sensitive, so for example "Zeta" sorts before "alpha".
            Collections.sort(toolApps, new Comparator<ApplicationDescription>() {
                public int compare(ApplicationDescription o1, ApplicationDescription o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            for (ApplicationDescription toolApp : toolApps) {
                // Applications without an icon get no toolbar button.
                if (toolApp.getIcon() != null) {
                    tools.add(new ViewManager.DisplayViewAction(viewManager, toolApp));
                }
            }
        } catch (Exception e) {
            log.warn("no ToolTypeHandler found, skipping toolbar tools! : " + e.getMessage());
        }
        // The flexible gap and separator are added only when at least one tool exists, so no
        // trailing separator appears otherwise.
        if (tools.size() > 0) {
            toolbarBuilder.addFlexibleGap();
            toolbarBuilder.addSeperator();
            for (Action tool : tools) {
                toolbarBuilder.add(ComponentUtils.createToolbarIconButton(tool));
            }
        }


        CustomizedToolbar toolbar = toolbarBuilder.getBar();
        toolbar.setBorder(ComponentUtils.createInsetBorder(0, 0, 1, 0));
        // Registers the toolbar as a drag area for the main frame, so dragging the toolbar moves
        // the window.
        new WindowDragger(viewManager.getMainFrame(), toolbar);

        add(toolbar, BorderLayout.NORTH);
    }

    private static EposUI instance;

    /**
     * Throws instead of returning null while no EposUI has been constructed.
     */
    public static EposUI getInstance() {
        if (instance == null)
            throw new NullPointerException(
                    "Epos UI isntance not found. Make sure the UI is initialized properly!");
        return instance;
    }

    public ViewManager getViewManager() {
        return viewManager;
    }

    /**
     * Both constructors install a component factory, so plain actions added to a builder or to one
     * of its groups become buttons made by ComponentUtils.createToolbarButton.
     */
    class EposToolbarBuilder extends AbstractCustomizedToolbarBuilder<EposToolbarBuilder> {

        public EposToolbarBuilder(String toolbarName) {
            super(toolbarName);
            withComponentFactory(new AbstractToolbarBuilder.DefaultComponentFactory() {
                public AbstractButton createButton(Action action) {
                    return ComponentUtils.createToolbarButton(action);
                }
            });
        }

        protected EposToolbarBuilder(EposToolbarBuilder parent, JComponent container) {
            super(parent, container);
            withComponentFactory(new AbstractToolbarBuilder.DefaultComponentFactory() {
                public AbstractButton createButton(Action action) {
                    return ComponentUtils.createToolbarButton(action);
                }
            });
        }

        @Override
        protected EposToolbarBuilder createGroup(JComponent container) {
            return new EposToolbarBuilder(this, container);
        }

        /**
         * Creates a group container from the factory and a child builder that fills it, then adds
         * a labeled wrapper to this builder. The caller adds items to the returned child and calls
         * close on it when done.
         */
        public EposToolbarBuilder createGroup(String label) {
            JComponent container = componentFactory.createGroupContainer(orientation);
            EposToolbarBuilder group = createGroup(container);
            LabeledComponentGroup labelGroup = new LabeledComponentGroup(label, new JComponent[]{container});
            addImpl(labelGroup.getComponent());
            return group;
        }

        /**
         * Adds the given components in order and returns the result of close, so the caller can
         * keep chaining after the group.
         */
        public EposToolbarBuilder createGroup(String label, JComponent... components) {
            EposToolbarBuilder group = createGroup(label);
            for (JComponent component : components) {
                group.add(component);
            }
            return group.close();
        }

        @Override
        public EposToolbarBuilder addSeperator() {
            // Records a separator only as the layout token "-" and adds no component, so the
            // layout list can hold more entries than the component list.
            layout.add("-");
            return this;
        }

        /**
         * Hands over the collected components and layout tokens as arrays in insertion order,
         * together with the toolbar name; the local layout array shadows the field of the same
         * name.
         */
        CustomizedToolbar getBar() {
            JComponent[] components = new JComponent[this.components.size()];
            String[] layout = new String[this.layout.size()];
            components = this.components.toArray(components);
            layout = this.layout.toArray(layout);
            return new CustomizedToolbar(components, layout, toolbarName);
        }
    }
}
