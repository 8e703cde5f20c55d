/*
 * Keeps entities in a Glazed Lists event list shown by a JList, and lets them arrive along paths
 * that all end in importData: the transfer handler for drops and pastes, importFiles for workspace
 * references, and the add button's master view dialog. importData applies the class filters, skips
 * duplicates and stops at the maximum size; removeSelected takes entries out. When empty, the list
 * paints a grey hint text. With editable false there are no buttons and the transfer handler
 * refuses imports, but entities can still be dragged out.
 */
package epos.ui.util.components;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.swing.EventListModel;

import com.explodingpixels.macwidgets.SourceListControlBar;

import epos.ui.util.ComponentUtils;
import epos.ui.util.DialogUtils;
import epos.ui.view.masterdetail.EntityMasterView;
import epos.workspace.BaseEntity;
import epos.workspace.EntityReference;
import epos.workspace.Workspace;
import epos.workspace.WorkspaceFile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * A list of entities of one class that is filled by dropping or pasting entities or workspace
 * references, or through the add button's search dialog, and emptied with the remove button.
 */
public class EntityListPanel<T> extends JPanel implements EntityProvider<T> {

    /**
     * Class the add dialog lists and, while no filter is set, the class every entry must be an
     * instance of; null accepts anything.
     */
    private final Class baseClass;
    private final Workspace workspace;
    private final EventList<T> elements = new BasicEventList<T>();
    /**
     * Once non-empty, these replace baseClass as the test in accepts.
     */
    private final List<Class> filters = new ArrayList<Class>();
    private final JList list;
    private SourceListControlBar controlBar;
    /**
     * Hint painted in the middle of the list while it is empty; null paints nothing.
     */
    private String dragText;
    private int min = 0;
    /**
     * Importing stops adding once the list holds this many entries.
     */
    private int max = Integer.MAX_VALUE;

    /**
     * @param editable shows the add and remove buttons and accepts drops
     */
    public EntityListPanel(Class baseClass, Workspace workspace, boolean editable) {
        this.baseClass = baseClass;
        this.workspace = workspace;
        list = new JList(new EventListModel<T>(elements)) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (elements.size() == 0 && dragText != null) {
                    g.setColor(Color.GRAY);
                    FontMetrics fm = g.getFontMetrics();
                    // Centered horizontally but never starting left of 2 pixels: a 150-pixel text
                    // in a 250-pixel list starts at 50, a 300-pixel one at 2.
                    g.drawString(dragText, Math.max(2, (getWidth() - fm.stringWidth(dragText)) / 2), getHeight() / 2);
                }
            }
        };
        list.setName("entities");
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList l, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // Entities show their name; anything else its string form.
                String text = value instanceof BaseEntity ? ((BaseEntity) value).getName() : String.valueOf(value);
                return super.getListCellRendererComponent(l, text, index, isSelected, cellHasFocus);
            }
        });
        list.setDragEnabled(true);
        list.setTransferHandler(new EntityTransferHandler(this, editable));
        setLayout(new BorderLayout());
        JScrollPane scroll = ComponentUtils.createScrollPane(list);
        // The scroll pane shares the handler so drops on the empty area below the rows are taken
        // too.
        scroll.setTransferHandler(list.getTransferHandler());
        scroll.setPreferredSize(new Dimension(250, 150));
        add(scroll, BorderLayout.CENTER);
        if (editable) {
            controlBar = createControlBar();
            controlBar.createAndAddButton(ComponentUtils.PLUS_ICON, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    showAddDialog();
                }
            });
            controlBar.createAndAddButton(ComponentUtils.MINUS_ICON, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    removeSelected();
                }
            });
            add(controlBar.getComponent(), BorderLayout.SOUTH);
        }
    }

    /**
     * Subclasses may override this to supply another bar; the add and remove buttons are then
     * added to it.
     */
    protected SourceListControlBar createControlBar() {
        return ComponentUtils.createControlBar(true);
    }

    /**
     * Lets the user pick entities of the panel's class from the workspace and adds them.
     */
    protected void showAddDialog() {
        EntityMasterView view = new EntityMasterView(workspace, baseClass);
        JComponent c = view.getComponent();
        c.setPreferredSize(new Dimension(450, 300));
        if (DialogUtils.showQuestion(this, "Add data", "Select the data you want to add", c) == DialogUtils.OK_OPTION) {
            // Only OK imports the entities selected in the view.
            importData(new ArrayList(view.getSelected()), 0);
        }
    }

    /**
     * Adds the entities that pass the class filters and are not yet listed, up to the maximum
     * size. Returns true when at least one was added.
     */
    public boolean importData(List<? extends T> entities, int action) {
        if (entities == null) {
            return false;
        }
        boolean added = false;
        for (T e : entities) {
            // Checked per entity in this order: null, filter, already listed, size limit. With max
            // 2 and one entry listed, importing three new entities adds only the first; the rest
            // are skipped, not queued.
            if (e == null || !accepts(e) || elements.contains(e) || elements.size() >= max) {
                continue;
            }
            elements.add(e);
            added = true;
        }
        // Repaints so the empty-list hint disappears or reappears.
        list.repaint();
        return added;
    }

    /**
     * Imports the entities the given workspace references point to.
     */
    public boolean importFiles(List<? extends WorkspaceFile> files, int action) {
        List entities = new ArrayList();
        for (WorkspaceFile f : files) {
            // Only entity references with a target are taken; other workspace files are dropped
            // silently, and if none remain importData gets an empty list and returns false.
            if (f instanceof EntityReference && ((EntityReference) f).getReference() != null) {
                entities.add(((EntityReference) f).getReference());
            }
        }
        return importData(entities, action);
    }

    private boolean accepts(Object e) {
        if (filters.isEmpty()) {
            return baseClass == null || baseClass.isInstance(e);
        }
        for (Class c : filters) {
            if (c.isInstance(e)) {
                return true;
            }
        }
        return false;
    }

    public void removeSelected() {
        // Each selected value is removed by equality from the backing list, and the list model
        // follows the event list.
        Object[] selected = list.getSelectedValues();
        for (Object o : selected) {
            elements.remove(o);
        }
        list.clearSelection();
        list.repaint();
    }

    public List<T> getSelected() {
        List<T> selected = new ArrayList<T>();
        for (Object o : list.getSelectedValues()) {
            // Unchecked cast of the values importData let in.
            selected.add((T) o);
        }
        return selected;
    }

    public EventList<T> getElements() {
        return elements;
    }

    /**
     * Only entities of the given classes are taken once a filter is set.
     */
    public void addFilter(Class cls) {
        // Filters are never removed; adding the same class twice only repeats the check.
        filters.add(cls);
    }

    public void setDragText(String dragText) {
        this.dragText = dragText;
        list.repaint();
    }

    public void installDraggableWidgetOnSplitPane(JSplitPane splitPane) {
        // Only an editable panel has a control bar; otherwise nothing happens.
        if (controlBar != null) {
            controlBar.installDraggableWidgetOnSplitPane(splitPane);
        }
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setMax(int max) {
        this.max = max;
    }
}
