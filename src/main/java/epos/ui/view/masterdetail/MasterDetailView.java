/*
 * A Swing master-detail screen for workspace entities of one type T. The master view lists
 * entities and the detail view edits the selected one; both sit in a vertical split wrapped in a
 * busy layer. getBody builds the components and wiring on its first call, while getMaster and
 * getDetail create the two views through the subclass factories on first use. When the master
 * fires "singleSelection", the listener may ask to save unsaved detail edits before loading the
 * new entity. setData reduces a folder or collection to entities of the base class and hands them
 * to the master as its parent list.
 */
package epos.ui.view.masterdetail;

import appcore.application.AbstractApplication;
import appcore.application.ApplicationComponent;
import appcore.io.Reader;

import ca.odell.glazedlists.BasicEventList;

import com.google.inject.util.Types;

import epos.Epos;
import epos.ui.Applications;
import epos.ui.util.ComponentUtils;
import epos.ui.util.DialogUtils;
import epos.ui.view.Toolbar;
import epos.ui.wizard.wizards.ImporterWizard;
import epos.workspace.BaseEntity;
import epos.workspace.EntityReference;
import epos.workspace.Folder;
import epos.workspace.Workspace;
import epos.workspace.WorkspaceFile;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.Collection;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JSplitPane;

import org.apache.log4j.Logger;
import org.divxdede.swing.busy.JBusyComponent;
import org.jdesktop.application.Action;

public abstract class MasterDetailView<T extends BaseEntity> extends AbstractApplication {

	/**
	 * Log4j logger
	 */
	protected final Logger log = Logger.getLogger(MasterDetailView.class);

	/**
	 * Backs this view's own listener methods, so changes to "singleSelection" reach outside
	 * listeners.
	 */
	private PropertyChangeSupport pcs;
	private DetailView<T> detail;
	private MasterView<T> master;
	private JSplitPane split;

	private boolean singleSelection = false;

	private JBusyComponent busyLayer;

	/**
	 * Handles only "singleSelection" events from the master, whose new value is the newly selected
	 * entity or null. If the detail holds unsaved changes, the user is asked first. Cancel returns
	 * early, so the detail keeps the old entity and this view's flag is left unchanged. Save, or
	 * any other answer, goes on to load the new selection.
	 */
	private PropertyChangeListener selectionChangeListener = new PropertyChangeListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName().equals("singleSelection")) {

				T newSelection = (T) evt.getNewValue();

				if (getDetail().isChanged()) {
					int ret = DialogUtils.showSaveChangesDialog(split, getDetail().getEntity().getName());
					if (ret == DialogUtils.CANCEL_OPTION)
						return;

					// Save changes
					if (ret == DialogUtils.SAVE_OPTION)
						getDetail().save();

					// Reset
					else
						System.out.println("TODO: Reset after change in "
								+ MasterDetailView.class.getSimpleName());
				}

				getDetail().setEntity(newSelection);
				getDetail().setEnabled(newSelection != null);
				// The flag is true only when an entity is selected, that is, when the event's new
				// value is non-null.
				setSingleSelection(newSelection != null);
			}
		}
	};

	private Class<T> baseClass;
	private Workspace workspace;

	private ActionMap actionsMap;

	/**
	 * Delegates to the other constructor, which takes the same arguments in reverse order.
	 */
	public MasterDetailView(Workspace workspace, Class<T> baseclass) {
		this(baseclass, workspace);
	}

	public MasterDetailView(Class<T> baseclass, Workspace workspace) {
		this.baseClass = baseclass;
		this.workspace = workspace;
		pcs = new PropertyChangeSupport(this);
		// These are the @Action methods of this class bound to this instance; the toolbar and
		// setData enable or disable entries through this map.
		actionsMap = Applications.getActions(MasterDetailView.class, this);
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}

	public void firePropertyChange(String propertyName, Object oldValue,
			Object newValue) {
		pcs.firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * Initialize all components
	 */
	protected void initComponents() {

		// On the first call, getMaster and getDetail invoke the subclass factories here, unless
		// those views were already created.
		JComponent masterComponent = getMaster().getComponent();
		JComponent detailComponent = getDetail().getComponent();
		getDetail().setMasterView(getMaster());

		// ///////////
		// Panels
		// ///////////
		masterComponent.setPreferredSize(new Dimension(400, 600));
		detailComponent.setPreferredSize(new Dimension(400, 400));

		// Create split
		this.split = ComponentUtils.createSplit();
		// A weight of 0.75 gives three quarters of any extra height to the top (master) pane when
		// the split is resized.
		split.setResizeWeight(0.75);
		split.setOrientation(JSplitPane.VERTICAL_SPLIT);

		// Add panels
		split.setTopComponent(masterComponent);
		split.setBottomComponent(detailComponent);

		// Register the detail view's save action
		ActionMap actions = Epos.getAppContext().getActionMap(DetailView.class,
				getDetail());
		// WHEN_IN_FOCUSED_WINDOW lets the save binding fire whenever the window has focus, not
		// only when the split itself does.
		ComponentUtils.registerAction(split, actions.get("save"),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Create busy layer
		this.busyLayer = new JBusyComponent(split);

	}

	public JComponent getBody() {
		// busyLayer is assigned only at the end of initComponents, so it doubles as the
		// initialized flag. As a result, components, the listener and the bindings are set up
		// once, in that order.
		if (busyLayer == null) {
			initComponents();
			initLogic();
		}
		return busyLayer;
	}

	@Override
	public ApplicationComponent getMenu(ApplicationComponent.Position position) {
		if (position == ApplicationComponent.Position.TOP) {

			ActionMap masterActions = Applications.getActions(MasterView.class,
					getMaster());
			ActionMap detailActions = Applications.getActions(DetailView.class,
					getDetail());

			Toolbar.Builder builder = Applications.buildToolbar()
					.add(actionsMap.get("clearParentList"), true)
					.createGroup()
					.add(detailActions.get("save"), true)
					.add(actionsMap.get("showImporter"), true)
					.add(masterActions.get("export"), true)
					.closeGroup()
					.add(masterActions.get("runAlgorithm"), true)
					.addFlexibleGap()
					.add(getMaster().getSearchField());

			if (getMaster().isFilterable())
				builder.add(masterActions.get("addFilter"));

			// Starts disabled because no parent list is set until setData is called.
			actionsMap.get("clearParentList").setEnabled(false);
			return builder.getToolbar();
		}
		return super.getMenu(position);
	}

	@SuppressWarnings("unchecked")
	public void setData(Object data) {
		// Null data clears the parent list. Non-null data that is neither a Folder nor a
		// Collection is ignored, and the current list stays as it is.
		if (data != null) {
			if (data instanceof Folder || data instanceof Collection<?>) {

				// Folder
				if (data instanceof Folder) {
					Folder f = (Folder) data;
					List<WorkspaceFile> files = f.listFilesRecursive();
					BasicEventList<T> parentList = new BasicEventList<T>();
					for (WorkspaceFile file : files) {
						if (file instanceof EntityReference) {
							BaseEntity e = ((EntityReference) file)
									.getReference();
							// Keeps only references whose target is the base class or a subclass
							// of it. The contains check drops duplicates, so two references to the
							// same entity give one entry.
							if (baseClass.isAssignableFrom(e.getClass()))
								if (!parentList.contains(e))
									parentList.add((T) e);
						}
					}
					master.setParentList(parentList);
					actionsMap.get("clearParentList").setEnabled(true);
				}

				// Collection of entities or entity references
				else {
					BasicEventList<T> parentList = new BasicEventList<T>();
					Collection<?> collection = (Collection<?>) data;
					for (Object o : collection) {
						if (o instanceof EntityReference) {
							BaseEntity e = ((EntityReference) o).getReference();
							if (baseClass.isAssignableFrom(e.getClass()))
								if (!parentList.contains(e))
									parentList.add((T) e);
						} else {
							// Plain elements are tested by their own class. For example, a
							// collection holding a reference to entity A and A itself yields A
							// once.
							if (baseClass.isAssignableFrom(o.getClass()))
								if (!parentList.contains(o))
									parentList.add((T) o);
						}
					}
					master.setParentList(parentList);
					actionsMap.get("clearParentList").setEnabled(true);
				}
			}
		} else {
			clearParentList();
		}
	}

	/**
	 * Create the detail view to use for this view. Called automatically.
	 */
	protected abstract DetailView<T> createDetail();

	/**
	 * Create the master view to use for this view. Called automatically.
	 */
	protected abstract MasterView<T> createMaster();

	/**
	 * Initialize view logic (event handling and binding). <b>This gets called
	 * automatically after calling initComponents()</b>
	 */
	protected void initLogic() {
		// Attaches the selection listener before binding the detail, so selection changes reach it
		// once the view is live.
		getMaster().addPropertyChangeListener(selectionChangeListener);
		getDetail().bindingGroup.bind();
	}

	public boolean dispose() {

		// Undoes what initLogic set up. This always reports success.
		getMaster().removePropertyChangeListener(selectionChangeListener);

		getDetail().disposeView();

		return true;
	}

	/**
	 * Bound property
	 */
	public void setSingleSelection(boolean singleSelection) {
		// PropertyChangeSupport fires nothing when the old and new values are equal, so repeated
		// false selections do not notify listeners.
		boolean oldSelection = this.singleSelection;
		this.singleSelection = singleSelection;
		firePropertyChange("singleSelection", oldSelection,
				singleSelection);
	}

	public boolean isSingleSelection() {
		return singleSelection;
	}

	@Action
	public void clearParentList() {
		master.clearParentList();
		actionsMap.get("clearParentList").setEnabled(false);
	}

	@Action
	public void showImporter() {
		// Prefers a reader that turns a File into a list of baseClass. If none exists, it falls
		// back to a reader producing a single entity.
		Reader reader = Epos.getEpos().getCore().getReaderHandler()
				.getReader(File.class, Types.listOf(baseClass));
		if (reader == null)
			reader = Epos.getEpos().getCore().getReaderHandler()
					.getReader(File.class, baseClass);
		ImporterWizard.show(busyLayer, reader);
	}

	public Workspace getWorkspace() {
		return workspace;
	}

	/**
	 * Created lazily through the subclass factory. The same instance is then returned for the
	 * lifetime of the view.
	 */
	public MasterView<T> getMaster() {
		if (master == null)
			master = createMaster();
		return master;
	}

	public DetailView<T> getDetail() {
		if (detail == null)
			detail = createDetail();
		return detail;
	}
}
