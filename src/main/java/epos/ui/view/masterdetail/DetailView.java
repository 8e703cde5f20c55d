package epos.ui.view.masterdetail;

import com.explodingpixels.macwidgets.BottomBar;

import epos.ui.Applications;
import epos.ui.util.ComponentUtils;
import epos.ui.util.components.EntityProvider;
import epos.workspace.BaseEntity;
import epos.workspace.StorageServiceException;
import epos.workspace.Workspace;
import epos.workspace.WorkspaceFile;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.jdesktop.application.Action;
import org.jdesktop.beans.AbstractBean;
import org.jdesktop.beansbinding.AbstractBindingListener;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.PropertyStateEvent;

/**
 * Basic class for a detail view in a master detail view.
 * Normally you won't instantiate this class directly but only it's subclasses. It provides
 * some common functionality like save action and a bottom bar with a save button.
 * <p/>
 * The save button and action is only enabled when the workspace or an workspace item is changed via the detail view.
 */
public abstract class DetailView<T extends BaseEntity> extends AbstractBean implements EntityProvider<T> {
	/**
	 * Backs the "changed" property, which the save action uses as its enabledProperty.
	 */
	private boolean changed = false;
	private boolean enabled = true;
	private T entity;
	JButton savebutton;
	protected BindingGroup bindingGroup;
	protected Workspace workspace;
	protected MasterView masterView;

	public DetailView(Workspace workspace) {
		this.workspace = workspace;
		// The actions are looked up for DetailView.class, so subclasses share the save action
		// defined here.
		ActionMap actions = Applications.getActions(DetailView.class, this);
		savebutton = ComponentUtils.createToolbarButton(actions.get("save"), true);
		bindingGroup = new BindingGroup();
		// Any target change through a binding in this group marks the view dirty and enables save.
		bindingGroup.addBindingListener(new AbstractBindingListener() {
			@Override
			public void targetChanged(Binding binding, PropertyStateEvent pse) {
				setChanged(true);
			}
		});
	}

	/**
	 * Should return the component for the view.
	 *
	 * @return JComponent
	 */
	protected abstract JComponent getComponent();

	/**
	 * Base action to save data to the workspace. Enabled only if changes occurred.
	 * Merges the entity into the workspace and saves it to persist changes.
	 */
	@Action(enabledProperty = "changed")
	public void save() {
		BaseEntity current = getEntity();
		if (current != null && isChanged() && workspace != null) {
			try {
				BaseEntity merged;

				// The flag is cleared before merging, so clearing the master's selection asks
				// nothing. If merge or save throws, the error is logged and the view shows the
				// entity as changed again, so it can still be saved.
				setChanged(false);
				if (getMasterView() != null)
					getMasterView().clearSelection();

				merged = (BaseEntity) workspace.merge(current);
				// save returns a list, and its first element is the stored copy. setEntity then
				// refreshes it and resets the changed and enabled state.
				setEntity((T) workspace.save(Arrays.asList(merged)).get(0));
			}
			catch (Exception e) {
				Logger.getLogger(this.getClass()).error("Error while saving entity from detail view", e);
				setEntity((T) current);
				setChanged(true);
			}
		}
	}

	/**
	 * Changes the state of the view. Enables the save action when state is true.
	 *
	 * @param state True value means the view is "dirty", i.e. an workspace object is changed (or created)
	 * and need to be saved to the workspace.
	 */
	public void setChanged(boolean state) {
		// Boxed for firePropertyChange. No event is fired when the old value equals the new one.
		Boolean old = changed;
		changed = state;
		firePropertyChange("changed", old, state);

	}

	/**
	 * Checks if the view is "dirty", i.e. an workspace object is changed (or created) and
	 * need to be saved to the workspace.
	 *
	 * @return true if the view is "dirty", i.e. an workspace object is changed (or created) and
	 *         need to be saved to the workspace.
	 */
	public boolean isChanged() {
		return changed;
	}

	/**
	 * Sets the entity for the detail view. Type of entity is determined by the usage.
	 *
	 * @param entity the entity to set
	 */
	public void setEntity(T entity) {
		// The entity is refreshed from the workspace. If the refresh fails, the given entity is
		// used as it is.
		BaseEntity merged = entity;
		try {
			if (entity != null && workspace != null)
				merged = workspace.refresh(Arrays.asList(entity)).get(0);
		}
		catch (StorageServiceException e) {
			e.printStackTrace();
		}
		BaseEntity old = this.entity;
		this.entity = (T) merged;
		firePropertyChange("entity", old, merged);
		// This runs after the entity event, so values the bindings push into their targets do not
		// leave the view marked dirty.
		setChanged(false);
		// Follows the argument, not the refreshed result.
		setEnabled(entity != null);
	}

	/**
	 * Returns the entity for the detail view.
	 *
	 * @return the entity for the detail view.
	 */
	public T getEntity() {
		return entity;
	}

	/**
	 * Returns zero or one element.
	 */
	public List<T> getSelected() {
		if (entity == null)
			return Collections.emptyList();
		return Arrays.asList(entity);
	}

	/**
	 * A detail view accepts no dropped entities or files.
	 */
	public boolean importData(List<? extends T> entities, int action) {
		return false;
	}

	public boolean importFiles(List<? extends WorkspaceFile> entities, int action) {
		return false;
	}

	public void setEnabled(boolean state) {
		Boolean old = enabled;
		enabled = state;
		firePropertyChange("enabled", old, state);
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Should unbind all components which are bound to the entities.
	 */
	protected void disposeView() {
		bindingGroup.unbind();
	}

	/**
	 * Should fill the bottom bar component.
	 */
	protected void initBottomBar(BottomBar bottomBar) {
		bottomBar.addComponentToRight(savebutton);
	}

	public MasterView getMasterView() {
		return masterView;
	}

	public void setMasterView(MasterView masterView) {
		this.masterView = masterView;
	}
}
