/*
 * Wizard step in which the user gathers workspace entities of a given base class into a list, and
 * which blocks progress until that list holds at least one entity. The list panel is created
 * lazily in getComponent and subclassed so that every import or removal asks the wizard to
 * revalidate, which leads back to validate here. getEntities and validate both read that list, so
 * both expect getComponent to have been called first.
 */
package epos.ui.wizard.panels;

import com.explodingpixels.macwidgets.SourceListControlBar;

import epos.ui.util.ComponentUtils;
import epos.ui.util.components.EntityListPanel;
import epos.ui.wizard.AbstractWizardPanel;
import epos.workspace.BaseEntity;
import epos.workspace.Workspace;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class EntitySelectionPanel<T extends BaseEntity> extends AbstractWizardPanel {
    private JPanel panel;
    private Class<? extends BaseEntity> baseClass;
    private Workspace workspace;
    private EntityListPanel<T> listPanel;

    public EntitySelectionPanel(Class<? extends BaseEntity> baseClass, Workspace workspace) {
        this("Select Data", baseClass, workspace);
    }

    public EntitySelectionPanel(String title, Class<? extends BaseEntity> baseClass, Workspace workspace) {
        this(title, "Please select your data. You can use the add button and search or drag your data into the list.", baseClass, workspace);
    }

    public EntitySelectionPanel(String title, String description, Class<? extends BaseEntity> baseClass, Workspace workspace) {
        super(title, description);
        this.baseClass = baseClass;
        this.workspace = workspace;
    }

    public JComponent getComponent() {
        if(panel == null) {
            // The anonymous subclass hooks list changes so that validation follows the list
            // contents live; the wizard null checks cover the panel not yet being attached to a
            // wizard.
            this.listPanel = new EntityListPanel<T>(baseClass, workspace, true) {
                protected SourceListControlBar createControlBar() {
                    return ComponentUtils.createControlBar(false);
                }

                public boolean importData(List entities, int action) {
                    // The normal import runs first so the new entities are already in the list
                    // when validation reads it, and its result is returned unchanged.
                    boolean r = super.importData(entities, action);
                    if(wizard != null) {
                        wizard.validate();
                    }
                    return r;
                }

                public void removeSelected() {
                    super.removeSelected();
                    if(wizard != null) {
                        wizard.validate();
                    }
                }
            };
            panel = ComponentUtils.createPanel();
            panel.setLayout(new BorderLayout());
            panel.add(listPanel, BorderLayout.CENTER);
        }
        return panel;
    }

    @Override
    public String validate() {
        // An empty list yields the message; otherwise the superclass has the final say.
        if(listPanel.getElements().size() == 0) {
            return "Please select at least one data set";
        }
        return super.validate();
    }

    public List<T> getEntities() {
        return listPanel.getElements();
    }
}
