/*
 * A SwingX tree that shows a workspace's folders and files and lets the user rename them, drag
 * them and drop them to copy or move. The nested TreeModel resolves folder nodes by id through a
 * per-model cache backed by Workspace.find. Renderers, highlighters and the drop listener all read
 * nodes through that cache, and fileChanged, fileremoved and fileAdded empty it. While dragging,
 * the folder under the cursor is stored in overFolder, which the first highlighter paints dark.
 * importData then copies or moves the files through the FileSystem, and ExtendToWidthHighlighter
 * stretches each row to the tree's width.
 */
package epos.ui.workspace;

import epos.ui.util.ComponentUtils;
import epos.workspace.AbstractWorkspace;
import epos.workspace.FileSystem;
import epos.workspace.FileSystemException;
import epos.workspace.Folder;
import epos.workspace.StorageServiceException;
import epos.workspace.VersionException;
import epos.workspace.Workspace;
import epos.workspace.WorkspaceFile;
import epos.workspace.WorkspaceManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXTree;
import org.jdesktop.swingx.decorator.AbstractHighlighter;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.Highlighter;

public class WorkspaceTree extends JXTree implements WorkspaceFileProvider {

	private Workspace workspace;
	private FileSystem fileSystem;
	/**
	 * Folder row currently under the drag cursor, or null; written by getOver and getOverDrop,
	 * read by the background highlighter.
	 */
	protected Folder overFolder;

	public WorkspaceTree(final WorkspaceManager workspaceManager) {

		super(new TreeModel(workspaceManager.getWorkspace(),workspaceManager.getFileSystem()));
		this.treeModel = getModel();
		this.workspace = workspaceManager.getWorkspace();
		this.fileSystem = workspaceManager.getFileSystem();

		// UI
		setBackground(ComponentUtils.BACKGOUND_LIGHTBLUE);
		setAutoscrolls(true);
		// ROOT is a synthetic node, so hiding it makes the top-level elements the first visible
		// rows.
		setRootVisible(false);

		// selection colours
		setSelectionBackground(ComponentUtils.SELECTION_COLOR);
		setSelectionForeground(Color.white);

		// TREE BEHAVIOUR
		setExpandsSelectedPaths(true);
		// Edits made with the custom cell editor arrive in TreeModel.valueForPathChanged, which
		// renames and saves the file.
		setEditable(true);
		setFocusable(true);
		
		// IO
		setCellRenderer(new org.jdesktop.swingx.renderer.DefaultTreeRenderer(
				new org.jdesktop.swingx.renderer.LabelProvider()));
		setCellEditor(WorkspaceConstants.createCellEditor());
		setRowHeight(16);
		
		//LARGE MODEL
		setLargeModel(true);

		// ROOT BEHAVIOUR
		setRootVisible(false);

		// HIGHLIGHTERS:
		// darken the folder currently under the drag cursor.
		setHighlighters(new Highlighter[] { new ColorHighlighter() {

			@Override
			protected void applyBackground(Component renderer,
					ComponentAdapter adapter) {

				// adapter.getValue is the refreshed copy from getComponentAdapter, so the
				// comparison uses the cached instance; when overFolder is null no row matches.
				if (adapter.getValue().equals(overFolder)) {
					renderer.setBackground(ComponentUtils.DARK);
				}
			}

		} });

		// Widens each renderer so the darkened or selected background covers the whole row, not
		// just the label.
		addHighlighter(new ExtendToWidthHighlighter());

		addHighlighter(WorkspaceConstants.createIconifier(workspaceManager));

		addHighlighter(ComponentUtils.createNoFocusBorderHighlighter());

		// DRAG & DROP
		setDragEnabled(true);
		setDropTarget(new DropTarget(this,
				new WorkspaceDropTargetListener(this, workspaceManager) {

					@Override
					public Folder getOver(Point location) {

						TreePath path = WorkspaceTree.this.getPathForLocation(location.x,
								location.y);
						// Scrolls a 40x40 box centred on the cursor, so dragging near an edge
						// scrolls the tree; a cursor at (100,300) asks for x 80..120, y 280..320.
						WorkspaceTree.this.scrollRectToVisible(new Rectangle(
								location.x - 20, location.y - 20, 40, 40));
						if (path != null) {
							WorkspaceFile f = (WorkspaceFile) path
									.getLastPathComponent();
							// The node stored in the path may be stale, so it is re-resolved by id
							// through the model cache; if the id is no longer found, getFile
							// returns null and the instanceof test fails.
							f = ((TreeModel) WorkspaceTree.this.treeModel)
									.getFile(f.getId());
							if (f instanceof Folder) {
								WorkspaceTree.this.overFolder = (Folder) f;
								WorkspaceTree.this.repaint();
								return WorkspaceTree.this.overFolder;
							}
						}
						// Empty space or a non-folder row clears the highlight.
						WorkspaceTree.this.overFolder = null;
						WorkspaceTree.this.repaint();
						return null;
					}

					@Override
					public Folder getOverDrop(Point location) {
						// getOver refreshes the highlight; the folder is then fetched again
						// straight from the workspace, bypassing the cache, and if that lookup
						// throws, the cached folder is returned.
						getOver(location);
						if (WorkspaceTree.this.overFolder != null) {
							try {
								WorkspaceTree.this.overFolder = (Folder) WorkspaceTree.this.workspace
										.find(WorkspaceTree.this.overFolder
												.getId());
							} catch (StorageServiceException e) {
								e.printStackTrace();
							}
						}
						return WorkspaceTree.this.overFolder;
					}
				}

		));

	}

	/**
	 * Created once; getValue swaps each node for its cached copy, falling back to the node itself
	 * when the id is not found.
	 */
	protected ComponentAdapter getComponentAdapter() {
		if (dataAdapter == null) {
			dataAdapter = new TreeAdapter(this) {

				@Override
				public Object getValue() {
					WorkspaceFile file = (WorkspaceFile) super.getValue();
					WorkspaceFile fresh = ((TreeModel) WorkspaceTree.this.treeModel)
							.getFile(file.getId());
					return fresh == null ? file : fresh;
				}

			};
		}
		return dataAdapter;
	}
	
	public TreeModel getTreeModel() {
		return (TreeModel) treeModel;
	}

	/**
	 * Returns the last component of each selected path; an empty list, not null, when nothing is
	 * selected.
	 */
	public List<WorkspaceFile> getSelected() {

		Object[] selected = null;
		TreePath[] selectedPaths = getSelectionPaths();
		if (selectedPaths == null || selectedPaths.length == 0) {
			selected = new Object[0];
		} else {
			selected = new Object[selectedPaths.length];
			for (int i = 0; i < selectedPaths.length; i++) {
				selected[i] = selectedPaths[i].getLastPathComponent();
			}
		}
		List<WorkspaceFile> s = new ArrayList<WorkspaceFile>();
		for (int i = 0; i < selected.length; i++) {
			s.add((WorkspaceFile) selected[i]);
		}

		return s;

	}
	
	/**
	 * With exactly one item selected, the target is that folder or, for a file, its parent; with
	 * none or several selected, parent stays null.
	 */
	public boolean importData(List<? extends WorkspaceFile> files, int action) {
		List<WorkspaceFile> s = getSelected();

		Folder parent = null;
		if (s!= null && s.size() == 1) {
			if (s.get(0) instanceof Folder) {
				parent = (Folder)s.get(0);
			} else {
				parent = s.get(0).getParent();
			}
		} 
		return importData(files, parent, action);
	}

	/**
	 * Any action other than copy or move returns false, and any exception is logged and also
	 * returns false.
	 */
	public boolean importData(List<? extends WorkspaceFile> files,Folder parent, int action) {
		try {
			if (action == DnDConstants.ACTION_COPY) {
				fileSystem.copyFiles(files, parent);
				return true;
			}
			if (action == DnDConstants.ACTION_MOVE) {
				for (WorkspaceFile file : files) {
					// Every file is checked before anything moves, so one refusal aborts the whole
					// move with no partial change.
					if (!AbstractWorkspace.canMoveFile(file, parent)) {
						return false;
					}
				}
				// Files and target are reloaded from the file system so the move works on their
				// current stored state rather than on the tree's copies.
				files = fileSystem.refreshFiles(files);
				if (parent != null) {
					parent = fileSystem.refreshFiles(
							Arrays.asList(new Folder[] { parent })).get(0);
				}
				fileSystem.moveFiles(files, parent);
				return true;
			}
			return false;
		} catch (Exception e) {
			Logger.getLogger(this.getClass()).error(
					"Error while importing data ", e);
			return false;
		}
	}

	// ===========================================================
	//
	// Set a custom Tree Model
	//
	// ===========================================================
	public static class TreeModel implements javax.swing.tree.TreeModel {

		private List<TreeModelListener> listeners = new ArrayList<TreeModelListener>();
		/**
		 * Top-level elements, loaded lazily; null means reload on next access.
		 */
		private List<WorkspaceFile> rootElements;
		private Workspace workspace;
		private FileSystem fileSystem;

		/**
		 * Id to file map, filled by getFile and only emptied by the three change notifications.
		 */
		private Map<Long, WorkspaceFile> cache = new HashMap<Long, WorkspaceFile>();

		public TreeModel(Workspace workspace, FileSystem fileSystem) {
			this.workspace = workspace;
			this.fileSystem = fileSystem;
		}

		@Override
		public void addTreeModelListener(TreeModelListener l) {
			this.listeners.add(l);
		}

		/**
		 * The cache is cleared before listeners are told, so a tree re-querying during the event
		 * reads fresh data; fileremoved and fileAdded follow the same order.
		 */
		public void fileChanged(TreeModelEvent event) {

			cache.clear();
			this.rootElements = null;

			for (Iterator<TreeModelListener> iter = listeners.iterator(); iter
					.hasNext();) {
				TreeModelListener l = iter.next();
				l.treeStructureChanged(event);
			}
		}

		public void fileremoved(TreeModelEvent event) {
			

			cache.clear();
			this.rootElements = null;
			for (Iterator<TreeModelListener> iter = listeners.iterator(); iter
					.hasNext();) {
				TreeModelListener l = iter.next();
				l.treeNodesRemoved(event);
			}

		}
		
		public void fileAdded(TreeModelEvent event) {
			cache.clear();
			this.rootElements = null;
			for (Iterator<TreeModelListener> iter = listeners.iterator(); iter
					.hasNext();) {
				TreeModelListener l = iter.next();
				l.treeNodesInserted(event);
			}

		}

		@Override
		public void removeTreeModelListener(TreeModelListener l) {
			this.listeners.remove(l);
		}

		/**
		 * Builds ROOT, ancestors, then the node: a file x in folder B inside A yields [ROOT, A, B,
		 * x]. The node is re-read from the workspace; if that throws, the passed object is used.
		 */
		TreePath getPath(WorkspaceFile parent) {
			if (parent == null) {
				return new TreePath(AbstractWorkspace.ROOT);
			}
			ArrayList fs = new ArrayList();
			Folder p = null;
			try {
				parent = (WorkspaceFile) workspace.find(parent.getId());
			} catch (StorageServiceException e) {
				e.printStackTrace();
			}
			if (!(parent instanceof Folder)) {

				fs.add(parent);
				p = parent.getParent();
			} else {
				p = (Folder) parent;
			}
			while (p != null) {
				fs.add(p);
				p = p.getParent();
			}
			fs.add(AbstractWorkspace.ROOT);
			Collections.reverse(fs);
			Object[] array = new Object[fs.size()];
			array = fs.toArray(array);
			return new TreePath(array);
		}

		/**
		 * Misses and lookup failures return null and are not cached, so an unknown id is looked up
		 * again on every call.
		 */
		WorkspaceFile getFile(long id) {
			WorkspaceFile f = cache.get(id);
			if (f != null) {
				return f;
			}
			try {
				f = (WorkspaceFile) workspace.find(id);
				if (f == null) {
					return null;
				}
				cache.put(id, f);
				return f;
			} catch (StorageServiceException e) {
				return null;
			}
		}

		@Override
		public void valueForPathChanged(TreePath path, Object newValue) {

			// Renames the tree's node and the cached copy, but only the cached copy is saved; save
			// failures are printed and the new names stay in memory.
			WorkspaceFile file = (WorkspaceFile) path.getLastPathComponent();
			file.setName(newValue.toString());
			try {
				file = getFile(file.getId());
				file.setName(newValue.toString());
				fileSystem.saveFiles(Arrays.asList(new WorkspaceFile[] { file }));
			} catch (FileSystemException e) {
				e.printStackTrace();
			} catch (VersionException e) {
				e.printStackTrace();
			}

		}

		@Override
		public Object getChild(Object parent, int index) {
			if (parent == AbstractWorkspace.ROOT) {
				List<WorkspaceFile> rootElements = getRootElements();
				// Out-of-range indexes under ROOT give null; under a folder the index is passed to
				// list().get unchecked.
				if (index < 0 || index >= rootElements.size()) {
					return null;
				}
				return getRootElements().get(index);
			}
			if (parent instanceof Folder) {
				Folder f = (Folder) parent;
				f = (Folder) getFile(f.getId());
				return f.list().get(index);
			}
			return null;
		}

		@Override
		public int getChildCount(Object parent) {
			if (parent == AbstractWorkspace.ROOT) {
				return getRootElements().size();
			}
			if (parent instanceof Folder) {
				Folder f = (Folder) parent;
				// The count comes from the cached folder's list, the same list getChild indexes.
				f = (Folder) getFile(f.getId());
				return f.list().size();
			}
			return 0;
		}

		@Override
		public int getIndexOfChild(Object parent, Object child) {
			if (parent == AbstractWorkspace.ROOT) {
				return getRootElements().indexOf(child);
			}
			if (parent instanceof Folder) {
				Folder f = (Folder) parent;
				f = (Folder) getFile(f.getId());
				// Matching relies on WorkspaceFile.equals; -1 when the child is absent.
				return f.list().indexOf(child);
			}
			return -1;
		}

		@Override
		public Object getRoot() {
			return AbstractWorkspace.ROOT;
		}

		@Override
		public boolean isLeaf(Object node) {
			if (node == AbstractWorkspace.ROOT) {
				return false;
			}
			// Any folder, even an empty one, is reported as a non-leaf; only non-folder nodes are
			// leaves.
			if (node instanceof Folder) {
				return false;
			}
			return true;
		}

		private List<WorkspaceFile> getRootElements() {
			if (this.rootElements == null) {
				this.rootElements = fileSystem.getRootElements();
			}
			return rootElements;
		}
	}

	// ===========================================================
	//
	// Highlighter for drawing the background
	// as wide as the tree.
	//
	// ===========================================================

	class ExtendToWidthHighlighter extends AbstractHighlighter {

		/**
		 * Pixels per depth level (left plus right child indent), read once from the BasicTreeUI at
		 * construction.
		 */
		private int indent;
		private int depthOffset;

		public ExtendToWidthHighlighter() {
			indent = ((BasicTreeUI) getUI()).getLeftChildIndent()
					+ ((BasicTreeUI) getUI()).getRightChildIndent();
			this.depthOffset = getDepthOffset();
		}

		/**
		 * State change fires only when the value differs, avoiding a needless repaint.
		 */
		public void setDepthOffset(int offset) {
			if (offset == depthOffset)
				return;
			depthOffset = offset;
			fireStateChanged();
		}

		/**
		 * Corrects the depth count for how the root is shown: visible root with handles gives +1,
		 * hidden root without handles gives -1, other combinations 0.
		 */
		protected int getDepthOffset() {
			int offset = 0;
			if (isRootVisible()) {
				if (getShowsRootHandles()) {
					offset = 1;
				}
			} else {
				if (!getShowsRootHandles()) {
					offset = -1;
				}
			}
			return offset;
		}

		@Override
		protected Component doHighlight(Component component,
				ComponentAdapter adapter) {

			Dimension dim = component.getPreferredSize();
			// Example: tree 300 wide, depth 2, offset -1, indent 20 gives 300 - 20 = 280. The
			// preferred width becomes the larger of the label width and 280, so it never shrinks
			// below the label.
			int width = adapter.getComponent().getWidth()
					- (adapter.getDepth() + depthOffset) * indent;
			dim.width = Math.max(dim.width, width);
			component.setPreferredSize(dim);
			return component;
		}

	}

}
