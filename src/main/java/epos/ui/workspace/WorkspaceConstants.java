/*
 * Supplies the shared Swing pieces for the workspace views: three icons loaded from the classpath,
 * a highlighter that sets each row's icon, and a factory for a text-field cell editor. The
 * highlighter reads the workspace manager's entity descriptions on its first paint and keeps them
 * in a map by class name for as long as it lives. Folders get the empty or full folder icon
 * depending on their child count. Other values get their description's icon, and a reference is
 * looked up by the class of the entity it points to.
 */
package epos.ui.workspace;

import epos.ui.util.ComponentUtils;
import epos.workspace.EntityDescription;
import epos.workspace.EntityReference;
import epos.workspace.Folder;
import epos.workspace.WorkspaceManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.jdesktop.swingx.decorator.AbstractHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.Highlighter;

public class WorkspaceConstants {

    // Resources path
    public static final ImageIcon ICON_FILE = new ImageIcon(WorkspaceConstants.class.getResource("/epos/ui/workspace/resources/fileIcon.png"));
    public static final ImageIcon ICON_FOLDER = new ImageIcon(WorkspaceConstants.class.getResource("/epos/ui/workspace/resources/folder.png"));
    public static final ImageIcon ICON_FOLDER_EMPTY = new ImageIcon(WorkspaceConstants.class.getResource("/epos/ui/workspace/resources/folder_empty.png"));

    /**
     * The description map is built once, on the first doHighlight call, so descriptions the
     * manager gains after that first paint are never seen by this highlighter.
     */
    public static Highlighter createIconifier(final WorkspaceManager workspaceManager) {
        return new AbstractHighlighter() {

            Map<String, EntityDescription> descriptions;

            @Override
            protected Component doHighlight(Component component, ComponentAdapter adapter) {

                if (descriptions == null) {
                    List<EntityDescription> descs = workspaceManager.getEntityDescriptions();
                    descriptions = new HashMap<String, EntityDescription>();
                    for (EntityDescription entityDescription : descs) {
                        // Descriptions with the same class name overwrite each other, so the last
                        // one in the list wins.
                        descriptions.put(entityDescription.getClassName(), entityDescription);
                    }
                }
                if (component instanceof JLabel) {
                    JLabel l = (JLabel) component;
                    if (adapter.getValue() instanceof Folder) {
                        Folder f = (Folder) adapter.getValue();
                        // A folder whose list() is empty gets ICON_FOLDER_EMPTY, and one with any
                        // child gets ICON_FOLDER.
                        if (f.list().size() == 0) {
                            l.setIcon(ICON_FOLDER_EMPTY);
                        } else {
                            l.setIcon(ICON_FOLDER);
                        }

                    } else {
                        EntityDescription d = descriptions.get(adapter.getValue().getClass().getName());
                        // For an EntityReference the lookup by its own class is replaced by the
                        // class of its referenced entity, so a reference row shows its target's
                        // icon.
                        if (adapter.getValue() instanceof EntityReference) {
                            d = descriptions.get(((EntityReference) adapter.getValue()).getReference().getClass().getName());
                        }
                        // With no matching description, or a description without an icon, the
                        // label keeps whatever icon the renderer already gave it.
                        if (d != null && d.getIcon() != null) {
                            l.setIcon(d.getIcon());
                        }
                    }
                }
                return component;
            }
        };
    }

    /**
     * Builds an opaque, borderless field in selection colours. It asks for focus whenever its
     * "ancestor" property changes, which happens when the table adds the field as the editor, so
     * typing goes straight into it.
     */
    public static DefaultCellEditor createCellEditor() {
        final JTextField nameField = new JTextField();
        nameField.setOpaque(true);
        nameField.setBorder(null);
        nameField.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("ancestor")) {
                    nameField.requestFocus();
                }
            }
        });

        // setting selection color
        nameField.setBackground(ComponentUtils.SELECTION_COLOR);
        nameField.setForeground(Color.white);

        return new DefaultCellEditor(nameField) {

            private static final long serialVersionUID = -8943156085901081033L;

            @Override
            public boolean isCellEditable(EventObject anEvent) {
                // Mouse and key events are refused, so clicks or typing never start a rename. Only
                // a null event, as from a programmatic editCellAt, or an ActionEvent reaches the
                // default rules.
                if (anEvent != null && !(anEvent instanceof ActionEvent)) {
                    return false;
                }
                return super.isCellEditable(anEvent);
            }
        };
    }
}
