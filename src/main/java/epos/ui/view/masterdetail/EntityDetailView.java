package epos.ui.view.masterdetail;

import epos.ui.util.BindingUtils;
import epos.ui.util.ComponentUtils;
import epos.workspace.BaseEntity;
import epos.workspace.Workspace;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * <p/>
 * Basic implementation for an detail view to display the simplest form of
 * workspace object: an named entity. It features the
 * display of the name of the object, when it was created and when it was last modified.
 * Only the name can be edited.
 */
public class EntityDetailView extends DetailView<BaseEntity> {

	private JPanel panel;
	private JTextField nameField;
	private JLabel createLabel;
	private JLabel modLabel;

	public EntityDetailView(Workspace workspace) {
		super(workspace);
	}

	@Override
	public JComponent getComponent() {
		// The panel is built once. Components must exist before initLogic binds them.
		if (panel == null) {
			initComponents();
			initLogic();
		}
		return panel;
	}

	protected void initLogic() {
		bindingGroup.addBinding(BindingUtils.bindReadWrite(this, "entity.name", nameField, "text"));
		bindingGroup.addBinding(BindingUtils.bindRead(this, "entity.createDate", createLabel, "text", BindingUtils.getDateConverter()));
		bindingGroup.addBinding(BindingUtils.bindRead(this, "entity.lastModification", modLabel, "text", BindingUtils.getDateConverter()));
		bindingGroup.bind();
		// The view stays disabled until an entity is set.
		setEnabled(false);
	}

	@Override
	public void setEnabled(boolean state) {
		super.setEnabled(state);
		nameField.setEnabled(state);
	}

	protected void initComponents() {
		panel = new JPanel();
		ComponentUtils.makePanel(panel);
		JComponent editor = ComponentUtils.createBorderedPanel();
		createLabel = ComponentUtils.createLabel();
		modLabel = ComponentUtils.createLabel();
		nameField = ComponentUtils.createTextField();
		// Two columns: labels aligned right, values growing to fill the width.
		editor.setLayout(new MigLayout("fillx", "[right][ grow,fill]", ""));
		editor.add(ComponentUtils.createLabel("Created"));
		editor.add(createLabel, "wrap");
		editor.add(ComponentUtils.createLabel("Modified"));
		editor.add(modLabel, "wrap");
		editor.add(ComponentUtils.createLabel("Name"));
		editor.add(nameField);

		panel.setLayout(new BorderLayout());
		panel.add(editor, BorderLayout.CENTER);

		// Must run after nameField is created, because setEnabled touches it. It runs before any
		// binding exists.
		setEntity(null);
	}

}
