package epos.ui.util;

import epos.Preferences;
import epos.util.OperatingSystemChecker;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Abstracts some of the native/swing requirements 
 */
public class FileDialogs {
	
	/** Preference key for the last visited location */
	public static final String LAST_LOCATION = "epos.lastlocation";
		
	/**
	 * Open a dialog specifying the parent
	 * @param parent
	 */
	public static File showOpenDialog(Component parent){
		
		// Returns the first selected file, or null when the dialog is cancelled.
		File[] files = FileDialogs.showOpenFileDialog(parent,false);
		if (files == null || files.length == 0)
			return null;
		return files[0];
	}
	
	public static File[] showOpenFileDialog(Component parent, boolean multiSelection ){
		return showOpenFileDialog(parent,multiSelection,null,false);
	}
		
	/**
	 * Open a dialog specifying the parent, and the FileFilter
	 * @param parent
	 * @param filter
	 * @return the selected file or null
	 */
	public static File showOpenFileDialog(Component parent, FileFilter filter ){
		File[] files = showOpenFileDialog(parent,false,filter,false);
		if (files != null && files.length > 0)
			return files[0];	
		else return null;
	}

	public static File[] showOpenFileDialog(Component parent, boolean multiSelection, FileFilter filter ){
		return showOpenFileDialog(parent,multiSelection,filter,false);
		
	}
	
	/**
	 * Opens a file dialog and returns the selected files, or null if nothing was selected.
	 * The native dialog is only used for single selection of files.
	 *  
	 * @param parent
	 * @param multiSelection
	 * @param filter
	 * @param directorySelection
	 * @return the selected files or null
	 */
	public static File[] showOpenFileDialog(Component parent, boolean multiSelection, FileFilter filter, boolean directorySelection ){
		File f[]=null;
		
		// The native AWT dialog is used only on Mac OS X, and only to select a single file.
		// Multi-selection and directory selection always use JFileChooser.
		if (!multiSelection && useNative() && !directorySelection ){
			// Get parent frame.
			Frame ownerFrame = null;
			try {
				// Use the nearest Frame ancestor as the owner. Without one, the nearest JDialog
				// ancestor is used instead.
				ownerFrame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, parent);
			} catch (ClassCastException ca){
				// Parent is dialog instead of frame
			}

			final FileDialog fd;
			if (ownerFrame != null){
				fd = new FileDialog(ownerFrame, "Open File", FileDialog.LOAD);
			} else {
				JDialog ownerDialog = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, parent);
				fd = new FileDialog(ownerDialog, "Open File", FileDialog.LOAD);
			}

			fd.setMode(FileDialog.LOAD);
			fd.setDirectory(getlastLocation());

			
			if (filter != null){
				// Set specific file filter
				fd.setFilenameFilter(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return filter.accept(new File(dir, name));
					}
				});
			}

			if (directorySelection){
				// Set Special property: Need for Mac OS X
				System.setProperty("apple.awt.fileDialogForDirectories", "true");
			}
			fd.setVisible(true);
			// Reset after the modal dialog returns so that later native dialogs show files again.
			System.setProperty("apple.awt.fileDialogForDirectories", "false");
			
			if (fd.getFile() != null){
				// Wrap the selected file in an array like the Swing branch
				f = new File[1];
				// The AWT dialog returns the directory and the file name separately.
				f[0] = new File(fd.getDirectory(), fd.getFile());
				if (f != null && f.length > 0 && f[0].getParent() != null){
					setlastLocation(f[0].getParent());
				}
			} else {
				// Nothing selected
				f = null;
			}
		} else {
			
			JFileChooser c = new JFileChooser(getlastLocation());
			c.setMultiSelectionEnabled(multiSelection);
			if (directorySelection)
				c.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

			if ( filter != null ){
				// Set specific file filter
				c.setFileFilter(filter);
			}
			// Any result other than approve leaves f null.
			if ( c.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ) {
			// Get selected file(s)
				if (! c.isMultiSelectionEnabled()){
					File file =c.getSelectedFile();
					if (file.getParent() != null)
						setlastLocation(file.getParent());
					f = new File[1];
					f[0] = file;
				} else {
					f = c.getSelectedFiles();
					// Only the first file's directory is stored as the next start location.
					if (f != null && f.length > 0 && f[0].getParent() != null)
						setlastLocation(f[0].getParent());
				}
			}

		}
		return f;
		
	}
	
	/**
	 * Open a save dialog specifying the parent
	 * @param parent
	 * @return the selected file or null
	 */
	public static File showSaveDialog(Component parent){
		return showSaveDialog(parent,null);
		
	}
	
	public static File showSaveDialog(Component parent, FileFilter filter){
		return showSaveDialog(parent,filter,false);
	}
	
	public static File showSaveDialog(Component parent, FileFilter filter, boolean directorySelection){
		File f = null;

		if (useNative() && !directorySelection) {
			// Use native dialog on OS X
			Frame ownerFrame = null;
			try {
				ownerFrame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, parent);
			} catch (ClassCastException ca){
				// Parent is dialog instead of frame
				
			}
			final FileDialog fd;
			if (ownerFrame != null) {
				fd = new FileDialog(ownerFrame, "Save File", FileDialog.SAVE);
			}else{
				fd = new FileDialog((Frame)parent, "Save File", FileDialog.SAVE);
			}
			fd.setDirectory(getlastLocation());
			if (directorySelection){
				// Needed for Mac OS X
				System.setProperty("apple.awt.fileDialogForDirectories", "true");
			}
			if (filter != null) {
				fd.setFilenameFilter(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return filter.accept(new File(dir, name));
					}
				});
			}
			fd.setLocationRelativeTo(parent);
			fd.setVisible(true);	
			System.setProperty("apple.awt.fileDialogForDirectories", "false");
			if (fd.getFile() != null){
				f = new File(fd.getDirectory(), fd.getFile());
				if (f != null && f.getParent() != null){
					setlastLocation(f.getParent());
				}
				// Check for override.
				f = checkOverride(f,parent,filter,directorySelection);
			}
			
		} else {
			JFileChooser c = new JFileChooser(getlastLocation());
			if (filter != null)
				c.setFileFilter(filter);
			if (directorySelection)
				c.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);	
			if ( c.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION ){
				f = c.getSelectedFile();
				if (f != null && f.getParent() != null){
					setlastLocation(f.getParent());
				}
				// Check for override.
				f = checkOverride(f,parent,filter,directorySelection);
			}
			
		}
		return f;
	}
	

	/**
	 * Before an existing file is overwritten, asks for confirmation, except on Mac OS X.
	 * Directories skip the check because isFile is false for them. Cancel reopens the save dialog
	 * and returns its result, which may be null.
	 */
	private static File checkOverride(File f, Component parent, FileFilter filter, boolean directorySelection) {
		if (f.isFile() && f.exists() && !OperatingSystemChecker.isMacOSX()) {
			int ret = DialogUtils
					.showQuestion(parent, "File exists !",
							"The file you selected already exists and will be overridden. Are you sure ?",
							null);
			if (ret == DialogUtils.CANCEL_OPTION) {
				// Try again...
				return showSaveDialog(parent,filter,directorySelection);
			}
			
		}
		
		return f;
	}
	
	/**
	 * Returns the last visited directory, defaulting to the user's working directory
	 * @return the last location
	 */
	static String getlastLocation() {
		// Falls back to the working directory when no location has been stored.
		return Preferences.get(
				LAST_LOCATION,
				System.getProperty("user.dir"));
	}

	static void setlastLocation(String parent) {
		Preferences.put(LAST_LOCATION, parent);
	}
	
	
	/**
	 * Native dialogs are used only on Mac OS X; every other system gets Swing dialogs.
	 */
	static boolean useNative() {
		return OperatingSystemChecker.isMacOSX();
	}


}
