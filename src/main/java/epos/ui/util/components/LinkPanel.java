/*
 * Shows, in a filterable table, the workspace links around one entity, following links outward up
 * to a chosen depth. setEntity clears the entries and visited entities, then collectLinks walks
 * incoming and outgoing links recursively and records each link as a LinkEntry marked IN or OUT. A
 * workspace LinkListener adds new links that touch a collected entity and drops removed ones. The
 * table sees the entries only through a FilterList driven by TypeMatcherEditor, which the three
 * toggle buttons switch, while the level spinner rebuilds the list through setLevel. Selection
 * enables the source and target actions, and double clicks and popup menus open entities at the
 * far end of a link.
 */
package epos.ui.util.components;

import appcore.application.AbstractApplication;
import appcore.application.Application;
import appcore.application.ApplicationDescription;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.gui.TableFormat;
import ca.odell.glazedlists.matchers.AbstractMatcherEditor;
import ca.odell.glazedlists.matchers.Matcher;
import ca.odell.glazedlists.swing.EventSelectionModel;
import ca.odell.glazedlists.swing.EventTableModel;

import com.google.inject.Inject;

import epos.ui.Applications;
import epos.ui.EposUI;
import epos.ui.ViewManager;
import epos.ui.applications.OverviewHandler;
import epos.ui.util.ComponentUtils;
import epos.ui.util.tables.TableUtils;
import epos.util.Pair;
import epos.workspace.BaseEntity;
import epos.workspace.Link;
import epos.workspace.LinkListener;
import epos.workspace.Workspace;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.log4j.Logger;
import org.java.plugin.extension.InstanceFactory;

public class LinkPanel extends JPanel {
    private Logger log = Logger.getLogger(LinkPanel.class);

    private JTable table;
    private Workspace workspace;
    private ViewManager viewManager;
    private EventSelectionModel<LinkEntry> selectionModel;
    private ActionMap actions;
    /**
     * Shared by the table's FilterList and the three toggle buttons, so a button press re-filters
     * the rows.
     */
    private TypeMatcherEditor filter;
    private BaseEntity entity;
    /**
     * Entities already visited by collectLinks. The field stops recursion on cycles and lets
     * linksCreated decide whether a new link belongs in the table.
     */
    private List<BaseEntity> allEntities;
    /**
     * Unfiltered backing list. The table and selection model only see it through the FilterList.
     */
    private EventList<LinkEntry> entries;
    private JLabel entityName;
    private LinkType filterTypes;

    /**
     * IN marks a link reached as an incoming link of a collected entity, and OUT marks one reached
     * as an outgoing link.
     */
    private enum LinkType {
        IN, OUT
    }

    /**
     * Maximum depth, with the root entity at level 1. At the default of 1 only the root's direct
     * links are listed.
     */
    private int level = 1;

    /**
     * Reacts only to "data" changes. A null or non-BaseEntity value is logged and ignored, so the
     * previously shown entity stays.
     */
    private PropertyChangeListener dataListener = new PropertyChangeListener(){
        public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
            if(!propertyChangeEvent.getPropertyName().equals("data")) return;
            if(!(propertyChangeEvent.getNewValue() instanceof BaseEntity)) {
                log.warn("The applied data in the link panel are not of type BaseEntity, we cannot check for links !");
            }
            else setEntity((BaseEntity)propertyChangeEvent.getNewValue());
        }
    };

    public LinkPanel(Workspace workspace, ViewManager viewManager, AbstractApplication dataApplication){
        this(workspace, viewManager);
        // The panel stays empty until the application fires its first "data" change. A null
        // dataApplication fails here with a NullPointerException.
        dataApplication.addPropertyChangeListener(dataListener);
    }

    @Inject
    public LinkPanel(Workspace workspace, ViewManager viewManager) {
        this.workspace = workspace;
        this.viewManager = viewManager;
        allEntities = new ArrayList<BaseEntity>();

        // Without a workspace no listener is added and setEntity never collects links, so the
        // table stays empty.
        if(workspace != null)
            workspace.addLinkListener(new LinkListener(){
                public void linksCreated(List<Link> links) {
                    if(getEntity() == null) return;
                    // The source is tested first, so a new link whose two ends are both collected
                    // is added once, as OUT.
                    for(Link link : links){
                        if(allEntities.contains(link.getSource())){
                            entries.add(new LinkEntry(link, LinkType.OUT));
                        }
                        else if(allEntities.contains(link.getTarget())){
                            entries.add(new LinkEntry(link, LinkType.IN));
                        }
                    }

                }

                public void linksRemoved(List<Link> links) {
                    // Matches are gathered first and removed afterwards, because removing from
                    // entries while iterating it would break the loop.
                    ArrayList<LinkEntry> toRemove = new ArrayList<LinkEntry>();
                    for(LinkEntry entry : entries){
                        for(Link link : links){
                            // Compares links with equals, so every entry for a removed link goes.
                            // For a link A->B where both ends were collected, that removes both
                            // its OUT row and its IN row.
                            if(entry.link.equals(link)) toRemove.add(entry);
                        }
                    }
                    entries.removeAll(toRemove);
                }
            });

        ComponentUtils.makePanel(this);

        entries = new BasicEventList<LinkEntry>();

        // FilterList re-evaluates its rows whenever the matcher editor fires a change.
        FilterList<LinkEntry> filtered = new FilterList<LinkEntry>(entries, filter = new TypeMatcherEditor());


        EventTableModel<LinkEntry> tableModel = new EventTableModel<LinkEntry>(filtered, new Format());
        table = ComponentUtils.createTable(tableModel);
        // The selection model is built over the filtered list, so getSelected returns the
        // LinkEntry objects of visible rows.
        table.setSelectionModel(selectionModel = new EventSelectionModel<LinkEntry>(filtered));
        selectionModel.addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent e) {
                checkActions();
            }
        });
        // Column 0 holds the LinkType (see Format), drawn as an icon with no text. Any value other
        // than IN gets the outgoing icon.
        table.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
            ImageIcon linkin  = new ImageIcon(getClass().getResource("resources/linkin.png"));
            ImageIcon linkout = new ImageIcon(getClass().getResource("resources/linkout.png"));

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel c = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                c.setText("");
                // The cell is transparent unless selected, so the panel background shows through.
                setOpaque(isSelected);
                c.setHorizontalAlignment(JLabel.CENTER);
                if (value == LinkType.IN) {
                    c.setIcon(linkin);
                } else {
                    c.setIcon(linkout);
                }
                return c;
            }
        });

        // Fixes the widths of the Type column and the Hard column.
        TableUtils.setColumnWidthFixed(table, 0, 40);
        TableUtils.setColumnWidthFixed(table, 4, 40);

        table.addMouseListener(new MouseAdapter(){
            // The popup trigger is checked on both press and release because Swing platforms
            // differ on which event carries it.
            public void mousePressed(MouseEvent e) {
                evaluatePopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                evaluatePopup(e);
            }

            private void evaluatePopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    // Passes the current selection, which may be an empty list.
                    openPopup(selectionModel.getSelected(), e);
                }

            }

            public void mouseClicked(MouseEvent e) {
                if(e.getButton() == MouseEvent.BUTTON1) {
                    if(e.getClickCount() == 2) {
                        handleDoubleClick();
                    }
                }

            }
        });


        JToggleButton linkInButton   = new JToggleButton(new ImageIcon(getClass().getResource("resources/linkin.png"  )));
        JToggleButton linkOutButton  = new JToggleButton(new ImageIcon(getClass().getResource("resources/linkout.png" )));
        JToggleButton linkBoth       = new JToggleButton(new ImageIcon(getClass().getResource("resources/linkboth.png")));

        linkInButton. setToolTipText("Show Incoming links");
        linkOutButton.setToolTipText("Show Outgoing links");
        linkBoth.setToolTipText("Show Incoming and Outgoing links");


        linkInButton. addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { filter.setFilter(LinkType.IN);} });
        linkOutButton.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { filter.setFilter(LinkType.OUT);} });
        linkBoth.     addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) { filter.setFilter(null);} });

        // The group makes the filters mutually exclusive. Selecting "both" at start matches the
        // matcher's initial null filter, since setSelected fires no action event.
        ButtonGroup group = new ButtonGroup();
        group.add(linkInButton);
        group.add(linkOutButton);
        group.add(linkBoth);

        linkBoth.setSelected(true);

        // Range 1 to 100 in steps of 1, starting at 1 to match the default level.
        final JSpinner levelSpinner = new JSpinner(new SpinnerNumberModel(1,1,100,1));
        ComponentUtils.makeComponent(levelSpinner);
        levelSpinner.setToolTipText("follow links up to the specified level");
        levelSpinner.addChangeListener(new ChangeListener(){
            public void stateChanged(ChangeEvent e) {
                setLevel((Integer)levelSpinner.getValue());
            }
        });

        // Actions are keyed by the names of the @Action methods showSource and showTarget, so
        // renaming those methods breaks these lookups.
        actions = Applications.getActions(this);
        JComponent toolbar = Applications.buildToolbar()
                .add(ComponentUtils.createLabel("Level")).add(levelSpinner)
                .add(ComponentUtils.createButtonGroupComponent(true, new Action[]{actions.get("showSource"), actions.get("showTarget")}))
                .addFlexibleGap().createGroup().add(linkInButton).add(linkOutButton).add(linkBoth).closeGroup().getComponent();

        JScrollPane scrollpane = ComponentUtils.createScrollPane(table);
        scrollpane.setPreferredSize(new Dimension(-1,150));
        setLayout(new BorderLayout());
        add(toolbar,      BorderLayout.NORTH);
        add(scrollpane,   BorderLayout.CENTER);

        toolbar.setOpaque(false);
        setOpaque(false);
    }

    /**
     * With exactly one row selected, the open menus target that link's far end: the source for IN
     * and the target for OUT. Otherwise null is passed. The returned pair must be non-null,
     * because both parts are added to the menu.
     */
    private void openPopup(final EventList<LinkEntry> selected, MouseEvent e) {
        JPopupMenu pop = new JPopupMenu();

        Pair<JMenuItem, JMenu> open = null;

        if(selected != null && selected.size()==1){
            Link link = selected.get(0).link;
            BaseEntity farEnd = null;
            if(selected.get(0).type == LinkType.IN) farEnd = link.getSource(); else farEnd = link.getTarget();
            open = EposUI.getInstance().getViewManager().getOpenMenus(farEnd);
        } else {
            open = EposUI.getInstance().getViewManager().getOpenMenus(null);
        }

        JMenu openFolder = new JMenu("Show content");
        openFolder.setEnabled(false);

        // Enabled for any non-null selection, even an empty one. In that case showOverview finds
        // no entities and opens nothing.
        if (selected != null) {
            openFolder.setEnabled(true);

            final OverviewHandler oh = InstanceFactory.getInstance().get(OverviewHandler.class);
            for (final ApplicationDescription app : oh.getApplications()) {
                JMenuItem item = ComponentUtils.createMenuItem(app.getName());
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent actionEvent) {
                        showOverview(app);
                    }
                });
                openFolder.add(item);
            }
        }

        pop.add(open.first);
        pop.add(open.second);
        pop.add(openFolder);
        pop.show((Component) e.getSource(), e.getX(), e.getY());
}

    /**
     * Both actions are enabled only for a single selected row.
     */
    protected void checkActions() {
        actions.get("showSource").setEnabled(selectionModel.getSelected().size()==1);
        actions.get("showTarget").setEnabled(selectionModel.getSelected().size()==1);
    }

    protected void handleDoubleClick() {
        if(selectionModel.getSelected() == null || selectionModel.getSelected().size() != 1) return;
        LinkEntry linkEntry = selectionModel.getSelected().get(0);
        BaseEntity other = null;
        // The other end is judged against the root entity. For a link found at a deeper level, for
        // example X->Y reached from neighbour X at level 2, neither end is the root, so the source
        // X is opened.
        if(linkEntry.link.getSource().equals(getEntity())){
            other = linkEntry.link.getTarget();
        }
        else other = linkEntry.link.getSource();
        if(other != null) viewManager.showDefaultView(other);
    }

    public BaseEntity getEntity() {
        return entity;
    }

    @org.jdesktop.application.Action
    public void showSource(){
        if(selectionModel.getSelected() == null || selectionModel.getSelected().size() != 1) return;
        LinkEntry linkEntry = selectionModel.getSelected().get(0);
        boolean showDefaultView = viewManager.showDefaultView(linkEntry.link.getSource());
        // When no default view exists for the entity, the default overview for its class is opened
        // instead.
        if(showDefaultView==false){
            final OverviewHandler handler = InstanceFactory.getInstance().get(OverviewHandler.class);
            handler.showDefaultOverview(linkEntry.link.getSource().getClass());
        }
    }

    @org.jdesktop.application.Action
    public void showTarget(){
        if(selectionModel.getSelected() == null || selectionModel.getSelected().size() != 1) return;
        LinkEntry linkEntry = selectionModel.getSelected().get(0);
        boolean showDefaultView = viewManager.showDefaultView(linkEntry.link.getTarget());
        if(showDefaultView==false){
            final OverviewHandler handler = InstanceFactory.getInstance().get(OverviewHandler.class);
            handler.showDefaultOverview(linkEntry.link.getTarget().getClass());
        }
    }

    void showOverview(ApplicationDescription app) {
        OverviewHandler oh = InstanceFactory.getInstance().get(OverviewHandler.class);
        BasicEventList<BaseEntity> entities = new BasicEventList<BaseEntity>();
        // Collects the far end of every selected row, skipping repeats. Rows IN from A and OUT to
        // A yield just [A].
        for(LinkEntry linkEntry : selectionModel.getSelected()){
            BaseEntity entity = null;
            if(linkEntry.type == LinkType.IN) entity = linkEntry.link.getSource();
            else entity = linkEntry.link.getTarget();
            if(!entities.contains(entity)) entities.add(entity);
        }
        // An overview is opened only when at least one entity was collected. The list becomes that
        // application's data.
        if (entities.size() > 0) {
            Application application = oh.showOverview(app);
            application.setData(entities);
        }
    }

    /**
     * Always rebuilds, even for the same entity, which setLevel relies on. A null entity just
     * leaves the table empty.
     */
    public void setEntity(BaseEntity entity) {
        this.entity = entity;
        entries.clear();
        allEntities.clear();
        if(entity != null && workspace != null){
            collectLinks(entity, 1);
        }
    }

    /**
     * Depth-first walk. The entity is marked visited before its links are read, so cycles stop. A
     * link between two visited entities is added once from each end. With level 2, the root's
     * neighbours add their own links, and the calls at level 3 return immediately.
     */
    protected void collectLinks(BaseEntity entity, int level){
        if(level > this.level) return;
        allEntities.add(entity);
        List<Link> incomingLinks = workspace.getIncomingLinks(entity);
        for(Link link : incomingLinks){
            entries.add(new LinkEntry(link, LinkType.IN));
            if(!allEntities.contains(link.getSource()))
                collectLinks(link.getSource(), level + 1);
        }
        List<Link> outgoingLinks = workspace.getOutgoingLinks(entity);
        for(Link link : outgoingLinks){
            entries.add(new LinkEntry(link, LinkType.OUT));
            if(!allEntities.contains(link.getTarget()))
                collectLinks(link.getTarget(), level + 1);
        }
    }

    public int getLevel() {
        return level;
    }

    /**
     * Values below 1 are clamped to 1. The list is rebuilt only when the level actually changes.
     * There is no upper clamp here; the spinner caps input at 100.
     */
    public void setLevel(int level) {
        if(level < 1) level = 1;
        if(level != this.level){
            this.level = level;
            setEntity(getEntity());
        }
    }

    /**
     * Pairs a link with the direction it was reached from. Entries have no equals of their own, so
     * identical links reached twice stay as separate rows.
     */
    class LinkEntry{
        public LinkEntry(Link link, LinkType type)
        { this.link = link; this.type = type;}
        Link link;
        LinkType type;
    }

    class Format implements TableFormat<LinkEntry> {

        String[] names = new String[]{"Type", "Name", "Source", "Target", "Hard"};

        public int getColumnCount() {
            return names.length;
        }

        public String getColumnName(int i) {
            return names[i];
        }

        /**
         * Columns: 0 gives the LinkType, 1 the name with null shown as "", 2 and 3 the end names,
         * and 4 a Boolean hard-link flag. Any other index yields null.
         */
        public Object getColumnValue(LinkEntry linkEntry, int i) {
            switch (i){
                case 0: return linkEntry.type;
                case 1: return linkEntry.link.getName() == null ? "" : linkEntry.link.getName();
                case 2: return linkEntry.link.getSource().getName();
                case 3: return linkEntry.link.getTarget().getName();
                case 4: return linkEntry.link.isHardLink();
            }
            return null;
        }
    }

    private static class TypeMatcherEditor extends AbstractMatcherEditor<LinkEntry> {
        /**
         * Null means both directions pass.
         */
        private LinkType filter;
        /**
         * One matcher is reused. It reads the current filter field, so changing the filter only
         * needs a change notification.
         */
        private TypeMatcher matcher = new TypeMatcher();

        public void setFilter(LinkType filter) {
            this.filter = filter;
            // Firing with the same matcher instance makes the FilterList re-test every entry
            // against the new field value.
            fireChanged(matcher);
        }

        class TypeMatcher implements Matcher<LinkEntry> {
            public boolean matches(LinkEntry linkEntry) {
                if(filter==null) return true;
                return filter==linkEntry.type;
            }
        }
    }
}
