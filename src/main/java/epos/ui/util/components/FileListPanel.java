/*
 * Keeps File objects in a Glazed Lists event list shown as absolute paths in a JList. Files
 * dropped from outside the program and files chosen in the open dialog both go through importData,
 * which skips nulls and files already listed; the remove button deletes the selected rows.
 * getElements returns the live list, so callers see later additions and removals.
 */
package epos.ui.util.components;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.swing.EventListModel;

import com.explodingpixels.macwidgets.SourceListControlBar;

import epos.ui.util.ComponentUtils;
import epos.ui.util.FileDialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.TransferHandler;

/**
 * A list of files, filled by dropping files on it or through the "+" button's file dialog and
 * emptied with the "-" button.
 */
public class FileListPanel extends JPanel {
	private final EventList<File> elements = new BasicEventList<File>();
	private final JList list;

	public FileListPanel() {
		super(new BorderLayout());
		list = new JList(new EventListModel<File>(elements));
		list.setName("files");
		list.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList l, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				return super.getListCellRendererComponent(l, ((File) value).getAbsolutePath(), index, isSelected, cellHasFocus);
			}
		});
		TransferHandler dropFiles = new TransferHandler() {
			public boolean canImport(TransferSupport support) {
				// Accepts only the platform's file list flavor, so entities dragged from inside
				// the program are refused.
				return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
			}

			@SuppressWarnings("unchecked")
			public boolean importData(TransferSupport support) {
				try {
					return FileListPanel.this.importData((List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor));
				} catch (Exception e) {
					// Any failure while reading or adding the files ends the drop with false.
					return false;
				}
			}
		};
		list.setTransferHandler(dropFiles);
		JScrollPane scroll = ComponentUtils.createScrollPane(list);
		// Set on the scroll pane too so drops on the empty area beneath the rows also arrive.
		scroll.setTransferHandler(dropFiles);
		scroll.setPreferredSize(new Dimension(300, 150));
		add(scroll, BorderLayout.CENTER);
		SourceListControlBar controlBar = ComponentUtils.createControlBar(false);
		controlBar.createAndAddButton(ComponentUtils.PLUS_ICON, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File[] files = FileDialogs.showOpenFileDialog(FileListPanel.this, true);
				// A null result adds nothing.
				if (files != null) importData(Arrays.asList(files));
			}
		});
		controlBar.createAndAddButton(ComponentUtils.MINUS_ICON, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeSelected();
			}
		});
		add(controlBar.getComponent(), BorderLayout.SOUTH);
	}

	/**
	 * Adds the files not listed yet; returns true when at least one was added.
	 */
	protected boolean importData(List<File> files) {
		boolean added = false;
		for (File f : files) {
			// Duplicates are judged by File.equals, which compares paths, so one file reached
			// through two different paths is listed twice.
			if (f != null && !elements.contains(f)) {
				elements.add(f);
				added = true;
			}
		}
		return added;
	}

	public void removeSelected() {
		// Copied into a new list before removal; every listed file equal to a selected one is
		// removed.
		elements.removeAll(new ArrayList<Object>(Arrays.asList(list.getSelectedValues())));
	}

	public List<File> getElements() {
		return elements;
	}
}
