/*
 * Lists workspace entities in a four-column table (ID, Name, Created, Modified), either every
 * entity of a given class or a fixed list handed in at construction. getComponent wraps the
 * parent's table component, with the search field below it, in a busy layer that is built on the
 * first call and reused afterwards. The context popup and double-click handling are passed to the
 * parent only while enablePopup is set. The nested table format supplies the column values, types
 * and sort comparators that the parent's table uses.
 */
package epos.ui.view.masterdetail;

import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.gui.AdvancedTableFormat;

import epos.ui.util.ComponentUtils;
import epos.workspace.BaseEntity;
import epos.workspace.FetchAllTask;
import epos.workspace.Workspace;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.divxdede.swing.busy.JBusyComponent;

/**
 * Master view for a list of base entities, either of a given entity class or a fixed list.
 * Shows id, name, creation and modification date of the entities together with a search field.
 * Can be used as standalone component but normally be integrated in a master detail view.
 */
public class EntityMasterView extends MasterView {

	private Logger log = Logger.getLogger(EntityMasterView.class);
	private FetchAllTask fetcher;
	private JBusyComponent busyLayer;
	private Class<? extends BaseEntity> baseClass;
	/**
	 * Off by default, so popups and double-clicks do nothing until setEnablePopup(true) is called.
	 */
	private boolean enablePopup = false;
	private boolean fixedList;

	public EntityMasterView(Workspace workspace, Class<? extends BaseEntity> baseClass) {
		super(workspace, baseClass);
		this.baseClass = baseClass;
	}

	public EntityMasterView(Workspace workspace, List<? extends BaseEntity> entities) {
		// The fixed list is wrapped in a GlazedLists EventList and typed as BaseEntity.class,
		// because the entities may be of mixed subclasses.
		super(workspace, BaseEntity.class, GlazedLists.eventList(entities));
		this.fixedList = true;
	}

	public boolean isEnablePopup() {
		return enablePopup;
	}

	public void setEnablePopup(boolean state) {
		enablePopup = state;
	}

	@Override
	protected void openPopup(MouseEvent e) {
		if (enablePopup)
			super.openPopup(e);
	}

	@Override
	protected void handleDoubleClick() {
		if (enablePopup)
			super.handleDoubleClick();
	}

	@Override
	public JComponent getComponent() {
		// The null check makes the layout run once; later calls return the same busy layer.
		if (busyLayer == null) {
			JComponent component = super.getComponent();
			JPanel panel = ComponentUtils.createPanel();
			panel.setLayout(new BorderLayout());
			panel.add(component, BorderLayout.CENTER);
			panel.add(getSearchField(), BorderLayout.SOUTH);
			busyLayer = new JBusyComponent(panel);
		}
		return busyLayer;
	}

	@Override
	protected epos.ui.util.EntityTableFormat createTableFormat() {
		// Inside this class the simple name EntityTableFormat means the nested class, so the
		// wrapping class must be written with its full package name.
		return new epos.ui.util.EntityTableFormat<BaseEntity>(new EntityTableFormat(), new String[]{"id", "name", "createDateRaw", "lastModificationRaw"});
	}

	private static class EntityTableFormat implements AdvancedTableFormat<BaseEntity> {
		private Comparator<Date> dateComparator;
		private String[] columnNames = {"ID", "Name", "Created", "Modified"};

		private EntityTableFormat() {
			dateComparator = new Comparator<Date>() {
				// Both dates must be non-null, since compareTo is called directly on the first
				// one.
				public int compare(Date o1, Date o2) {
					return o1.compareTo(o2);
				}
			};
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public String getColumnName(int c) {
			return columnNames[c];
		}

		public Object getColumnValue(BaseEntity entity, int c) {
			// A null row gives null in every column.
			if (entity == null) return null;
			switch (c) {
				case 0:
					return entity.getId();
				case 1:
					return entity.getName();
				case 2:
					return entity.getCreateDate();
				case 3:
					return entity.getLastModification();
				// Any index outside 0 to 3 gives null here, a String column class and
				// case-insensitive string order, matching the defaults below.
				default:
					return null;
			}
		}

		public Class getColumnClass(int c) {
			switch (c) {
				case 0:
					return String.class;
				case 1:
					return String.class;
				case 2:
					return Date.class;
				case 3:
					return Date.class;
				default:
					return String.class;
			}
		}

		public Comparator getColumnComparator(int c) {
			switch (c) {
				case 0:
					return String.CASE_INSENSITIVE_ORDER;
				case 1:
					return String.CASE_INSENSITIVE_ORDER;
				case 2:
					return dateComparator;
				case 3:
					return dateComparator;
				default:
					return String.CASE_INSENSITIVE_ORDER;
			}
		}
	}
}
