/*
 * Wizard step that collects files to import and, when the user moves on, works out which file
 * readers fit each file and builds the follow-up pages. getNext finds a FileType per file, decides
 * whether one choice covers all files or each file is handled on its own, and fills a
 * files-by-readers table of matching reader descriptions. From that table it stores a reader per
 * matched file, makes a SelectImporterPanel for each file with no match or several matches and a
 * PropertyEditorWizardPanel for each file with one configurable reader, and returns the first of
 * these as the next page. The caller's importer-panel list is cleared and refilled in place on
 * every getNext call.
 */
package epos.ui.wizard.panels;

import appcore.io.FileType;
import appcore.io.FileTypeHandler;
import appcore.io.Reader;
import appcore.io.ReaderHandler;
import appcore.io.ReaderHandler.ReaderDescription;

import de.randgestalten.bean.PropertyEditorUtils;

import edu.emory.mathcs.backport.java.util.Collections;

import epos.Epos;
import epos.io.FileTypeSupport;
import epos.io.SelectReaderSupport;
import epos.ui.util.ComponentUtils;
import epos.ui.util.DialogUtils;
import epos.ui.util.components.FileListPanel;
import epos.ui.wizard.AbstractWizardPanel;
import epos.ui.wizard.WizardPanel;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class ImporterMultiFileOpenPanel extends AbstractWizardPanel {
	
	private JFrame frame;
    private JPanel panel;
    private FileListPanel filePanel; 
    private HashMap<File, Reader> hashReaderByFile;
	private java.util.List<SelectImporterPanel> importerPanels;
	private java.util.List<PropertyEditorWizardPanel> configPanels;
	private HashMap<File, FileType> hashFileTypes;
	/**
	 * When true, each generated page is given the page built just before it and is labelled with
	 * its own file name; when false and several files are chosen, a group label such as "your X
	 * files" is used instead.
	 */
	public boolean selectForEachFile = false;
	/**
	 * Set once the user has been notified or asked about the import mode, so those dialogs appear
	 * at most once per instance.
	 */
	private boolean importModeChanged = false;
	/**
	 * Written by checkInputFiles and read by setImportMode within the same getNext call.
	 */
	private boolean anyFileTypeIsNull = false;
	
	/**
	 * This is the constructor getNext relies on; the other two leave frame, importerPanels and
	 * configPanels null.
	 */
	public ImporterMultiFileOpenPanel(JFrame frame, List<SelectImporterPanel> importerPanels) {
        this("File Selection");
        this.frame = frame;
        this.importerPanels = importerPanels;
        this.configPanels = new ArrayList<PropertyEditorWizardPanel>();
    }

    public ImporterMultiFileOpenPanel(String title) {
        super(title, "Please select the Files you want to load");
    }

    public ImporterMultiFileOpenPanel(String title, String description) {
        super(title, description);
    }
    
    public WizardPanel getNext() {
    	
    	List<File> files = this.getFiles();
    	List<ReaderHandler.ReaderDescription> availableReaderDescriptions = this.getAllAvailableReaderDescriptions();
		
		this.hashFileTypes = new HashMap<File, FileType>();
		// Directories are expanded recursively, so the files inside them get entries but the
		// directory itself gets none, and it looks up as null below.
		this.hashFileTypes = this.getFileTypesFromFiles(getFiles(), this.hashFileTypes);
		
		// Must run after the map is filled, because checkInputFiles reads hashFileTypes and sets
		// anyFileTypeIsNull for setImportMode.
		boolean sameFileType = this.checkInputFiles(files);
		this.setImportMode(sameFileType);
				
		// There is one row per file and one column per available reader; matches are packed from
		// the left, so the number of leading non-null cells is the number of matching readers.
		ReaderDescription[][] arrayReaderDesc = new ReaderDescription[this.getFiles().size()][availableReaderDescriptions.size()];		
		     	
    	int fileCounter = 0;
    	java.util.List<FileType> readerFileTypes = new ArrayList<FileType>();
    	
    	for (File f : files) {
    		int readerCounter = 0;
    		for (ReaderDescription rd : availableReaderDescriptions) {
    			
    			// Types come from the description when it is a file reader description, and are
    			// replaced by the reader's own supported types when the reader implements
    			// FileTypeSupport.
    			if (rd instanceof ReaderHandler.FileReaderDescription) {
    				readerFileTypes = new ArrayList<FileType>();
    				ReaderHandler.FileReaderDescription frd = (ReaderHandler.FileReaderDescription) ReaderHandler.FileReaderDescription.class.cast(rd);
    				readerFileTypes = frd.getFileTypes();
    			}
    			
    			if (rd instanceof ReaderHandler.ReaderDescription) {
    				Reader reader = Epos.getEpos().getCore().getReaderHandler().getReader(rd);
    				if (reader instanceof FileTypeSupport) {
    					readerFileTypes = new ArrayList<FileType>();
    					readerFileTypes = ((FileTypeSupport) reader).getSupportedFileTypes();
    				}
    			}
    			
    			if (readerFileTypes.contains(this.hashFileTypes.get(f))) {
    				// Packing example: with readers A, B and C, where a file matches A and C, A
    				// fills cell 0, B is skipped, and C finds cell 0 taken and goes to cell 1,
    				// giving [A, C, null].
    				if (arrayReaderDesc[fileCounter][readerCounter] == null) {
    		    		arrayReaderDesc[fileCounter][readerCounter] = rd;
    				}
    				else {
    					readerCounter++;                  //increase position in array for new entry
    					arrayReaderDesc[fileCounter][readerCounter] = rd;
    				}
    			}
    		}
    		fileCounter++;		
    	} 
    	
    	// counter ends up as the number of files with exactly one match: the first cell is set
    	// and, when there are two or more columns, the second is empty.
    	int counter = 0;
    	for (ReaderDescription[] readers : arrayReaderDesc) {
    		if (readers.length == 1 && readers[0] != null) counter++;
    		if (readers.length > 1 && readers[0] != null && readers[1] == null) counter++;
    	}
    	
    	this.hashReaderByFile = new HashMap<File, Reader>();
    	// Each file with at least one match is mapped to the reader of its first matching
    	// description, even when several match.
    	fillHashReaderByFile(files, arrayReaderDesc);
    	
    	int pos = 0;
    	this.importerPanels.clear();
    	
    	boolean createSelectImporterPanel = false;		
		if (availableReaderDescriptions.size() > 1) {              //if more then one reader available => create a SelectImporterPanel!
			createSelectImporterPanel = true;			
		}    	
    	
    	for (int j = files.size()-1; j >= 0; j--) {
    		
    		if (createSelectImporterPanel) {
    			// The size check above guarantees at least two columns, so reading index 1 stays
    			// in range.
    			if (arrayReaderDesc[j][0] == null || arrayReaderDesc[j][1] != null) {               //create an importer panel for files with no or more than one matching reader
        			java.util.List<ReaderHandler.ReaderDescription> readerdesc = new ArrayList<ReaderHandler.ReaderDescription>();
        			int numberOfReaders = 0;
        			// Every row has the same length, so this loop simply yields the column count.
        			for (ReaderDescription[] rd : arrayReaderDesc) numberOfReaders = rd.length;
        			for (int k=0; k < numberOfReaders; k++) {
        				if (arrayReaderDesc[j][k] != null) {
        					readerdesc.add(arrayReaderDesc[j][k]);
        				}
        			}
        			if (readerdesc == null || readerdesc.size() <= 0) readerdesc = availableReaderDescriptions;             //no matching reader: offer all readers

        			String fileName = files.get(j).getName();
    				// For a grouped multi-file import the page names the group: a type named
    				// "Fasta" gives "your Fasta files", and an unknown type gives "a.txt, ...".
    				if (this.selectForEachFile == false && files.size() > 1) {
    					if (this.hashFileTypes.get(files.get(j)) != null) {
                            fileName = "your ".concat(this.hashFileTypes.get(files.get(j)).getName()).concat(" files");
    					}
    					else {
                            fileName = files.get(j).getName().concat(", ...");
    					}
    				}
    			
    				if (this.importerPanels != null && this.importerPanels.size() > 0) {
    					// Built from the last file backwards, each new page receives the panel
    					// added just before it, which after the reversal below is the page that
    					// follows it; pos advances even when null is passed.
    					SelectImporterPanel importerPanel = new SelectImporterPanel(files.get(j), fileName, this.hashFileTypes.get(files.get(j)), readerdesc, (this.selectForEachFile) ? this.importerPanels.get(pos): null);
        				this.importerPanels.add(importerPanel);
    				pos++;
    				}
    				else {
    					SelectImporterPanel importerPanel = new SelectImporterPanel(files.get(j), fileName, this.hashFileTypes.get(files.get(j)), readerdesc, null);
        				this.importerPanels.add(importerPanel);
    				}
    			}
    		}
    	}
    	// Restores file order, so the first importer page belongs to the earliest listed file that
    	// needed one.
    	Collections.reverse(this.importerPanels);
    	
    	pos = 0;
    	this.configPanels.clear();

    	boolean onlyOneReaderRegistered = false;
    	if (availableReaderDescriptions.size() == 1) onlyOneReaderRegistered = true;           //only if just one reader is registered and available, this boolean is true!
    	
    	for (int k = files.size()-1; k >= 0; k--) {
    		// A config page is made only where the reader is settled: with one registered reader
    		// any match qualifies, otherwise the row must hold exactly one match.
    		boolean createConfigPanel = false;
    		if (onlyOneReaderRegistered && arrayReaderDesc[k][0] != null) createConfigPanel = true;
    		if (onlyOneReaderRegistered == false && arrayReaderDesc[k][0] != null && arrayReaderDesc[k][1] == null) createConfigPanel = true;

    		if (createConfigPanel) {
    			ReaderDescription rd = arrayReaderDesc[k][0];    //there is only one Reader possible!
        		// This is the reader stored for arrayReaderDesc[k][0], so it corresponds to rd.
        		Reader uniqueReader = this.hashReaderByFile.get(files.get(k));
    			// Readers with no editable properties get no page at all.
    			if (PropertyEditorUtils.hasProperties(uniqueReader)) {
    				
    				// Passes the file's type to a reader implementing SelectReaderSupport before
    				// its properties are shown.
    				if (uniqueReader instanceof SelectReaderSupport) {
    					((SelectReaderSupport) uniqueReader).setSelectedReader(this.hashFileTypes.get(files.get(k)));
    				}
    				
    				String fileName = files.get(k).getName();
    				if (this.selectForEachFile == false && files.size() > 1) {
    					if (this.hashFileTypes.get(files.get(k)) != null) {
                            fileName = "your ".concat(this.hashFileTypes.get(files.get(k)).getName()).concat(" files");
    					}
    					else {
                            fileName = files.get(k).getName().concat(", ...");
    					}
    				}
    			
    				if (this.configPanels != null && this.configPanels.size() > 0) {
    					// Chained to the previously built config page in the same way as the
    					// importer pages above.
    					PropertyEditorWizardPanel configPanel = new PropertyEditorWizardPanel("Importer [ Type ]", "Configure the "+rd.getName()+ " for "+fileName , uniqueReader, (this.selectForEachFile) ? this.configPanels.get(pos) : null );
        				this.configPanels.add(configPanel);
        				
        				pos++;
    				}
    				else {
    					if (this.importerPanels.isEmpty()) {             //this means: no importerpanels are created
    						PropertyEditorWizardPanel configPanel = new PropertyEditorWizardPanel("Importer [ Type ]", "Configure the "+rd.getName()+ " for "+fileName , uniqueReader, null);
    	    				this.configPanels.add(configPanel);
    					}
    					else {
    						// The first config page built, which is the last in file order, is
    						// linked to the first importer page when each file is handled on its
    						// own.
    						PropertyEditorWizardPanel configPanel = new PropertyEditorWizardPanel("Importer [ Type ]", "Configure the "+rd.getName()+ " for "+fileName , uniqueReader, (this.selectForEachFile) ? this.importerPanels.get(0) : null );
            				this.configPanels.add(configPanel);
    					}
    				}
    			}
    		}
    	}
    	Collections.reverse(this.configPanels);
    	    	
    	// When every file had exactly one match, only config pages can follow; otherwise config
    	// pages come before importer pages, and null is returned when neither was built.
    	if (counter == files.size()) {
    		if (!this.configPanels.isEmpty()) 
        		return this.configPanels.get(0);
    	}
    	else {
    		if (!this.configPanels.isEmpty()) 
    			return this.configPanels.get(0);
    		else {
    			if (!this.importerPanels.isEmpty()) 
    				return this.importerPanels.get(0);
    		}
    	}
    	
		return null;		
	}

    public JComponent getComponent() {
        if(panel == null) {
            // Each add or removal reruns validation, so validate always sees the current list.
            this.filePanel = new FileListPanel() {
                @Override
				protected boolean importData(List<File> entities) {
                    boolean r = super.importData(entities);
                    wizard.validate();                        
                    return r;
                }

                public void removeSelected() {
                    super.removeSelected();
                    wizard.validate();
                }
            };
            panel = ComponentUtils.createPanel();
            panel.setLayout(new BorderLayout());
            panel.add(filePanel, BorderLayout.CENTER);
        }
        return panel;
    }

    public List<File> getFiles() {
        // filePanel is null until getComponent has run.
        return filePanel.getElements();
    }

    public String validate() {
        if(filePanel.getElements().size() > 0) {
            return null;
        }
        return "Please choose at least one file";
    }
    
    //HANDING OVER AN ALREADY EXISTING HASHMAP
  	private HashMap<File, FileType> getFileTypesFromFiles(List<File> availableFiles, HashMap<File, FileType> hashFileTypes) {

  		FileTypeHandler fth = Epos.getEpos().getCore().getFileTypeHandler();
  		for (File f : availableFiles) {

  			// The same map is passed down and filled in place, so the nested calls need no
  			// merging.
  			if (f.isDirectory()) getFileTypesFromFiles(Arrays.asList(f.listFiles()), hashFileTypes);

  			else {
  				// Whatever the handler returns is stored, and a null entry later counts as an
  				// unknown type.
  				FileType ft = fth.getFileType(f);
  				hashFileTypes.put(f,ft);
  			}
  		}
  		return hashFileTypes;
  	}   
  	
  	public java.util.List<ReaderHandler.ReaderDescription> getAllAvailableReaderDescriptions() {
  		
  		java.util.List<ReaderHandler.ReaderDescription> readerDescription = new ArrayList<ReaderHandler.ReaderDescription>();
  		
  		for (ReaderHandler.ReaderDescription d : Epos.getEpos().getCore().getReaderHandler().getReader()) {
  			// The order of the handler's list sets the column order of the reader table in
  			// getNext.
  			if (d.getSourceType().equals(File.class))	readerDescription.add(d);  //only add Readers where File is the Source Type           			
  		}
  		
  		return readerDescription;
  	}  	
  	
  	public HashMap<File, Reader> getHashReaderByFile() {
  		// Null until getNext has run.
  		return this.hashReaderByFile;
  	}
  	
  	private void fillHashReaderByFile(List<File> files, ReaderDescription[][] arrayReaderDesc) {
    	for (int i = 0; i < files.size(); i++) {
    		// Only the first matching description is used, and files with no match are left out of
    		// the map.
    		if (arrayReaderDesc[i][0] != null) {
    			this.hashReaderByFile.put(files.get(i), Epos.getEpos().getCore().getReaderHandler().getReader(arrayReaderDesc[i][0]));
    		}
    	}
    }
  	
  	/**
  	 * Returns false as soon as any file has no type, setting anyFileTypeIsNull; otherwise it
  	 * returns true for zero or one file, and true for several only when all type names are equal.
  	 */
  	private boolean checkInputFiles(List<File> files) {
		
		boolean allFileTypesSet = true;
		this.anyFileTypeIsNull = false;
		for (File file : files) {				
			if (this.hashFileTypes.get(file) == null) {
				allFileTypesSet = false;
				this.anyFileTypeIsNull  = true;
				return false;                                      //an unknown type means the files cannot be treated as having the same type
			}
		}
					
		if (files.size() > 1 && allFileTypesSet) {
		
			boolean sameFileType = true;
		
			File file1 = files.get(0);
			for (File file2 : files) {
				// Each file is compared by type name with the one before it, the first with
				// itself, so equal neighbours imply all are equal: "Fasta", "Fasta", "Nexus" fails
				// at the third file.
				if (!this.hashFileTypes.get(file1).getName().equals(this.hashFileTypes.get(file2).getName())) {
					sameFileType = false;
					break;
				}
				else {
					sameFileType = true;
					file1 = file2;
				}
			}
			return sameFileType;
		}
		else return true;
	}
	
	/**
	 * Decides selectForEachFile. With one file it is off, and with all types known and equal it
	 * is off. Known but differing types turn it on, showing a notice only the first time. If any
	 * type is unknown, the user is asked once per panel instance, and later calls keep that
	 * answer.
	 */
	private void setImportMode(boolean sameFileType) {
		
		if (this.getFiles().size() == 1) this.selectForEachFile = false;
		else {
			if (sameFileType == false && this.anyFileTypeIsNull == false) {
				this.selectForEachFile = true;
				if (importModeChanged == false) {
					DialogUtils.showInfoMessage(frame, "Import Mode changed for this Session", "<p>You have selected files with different or unknown types for importing. The import mode has automatically changed to import different files.</p>" +
							"<p>Please keep in mind, that importing files with different types at once can result in extra configuration for each file and is so not recommended, if you want to import many files in one step!</p>",
							"showDontShowAgainKey");
				}
				importModeChanged = true;
			}
			else {
				if (this.anyFileTypeIsNull) {
					if (importModeChanged == false) { 
                        int decision = DialogUtils.showCustomDialog(this.panel,"Choose Import Mode for this Session", "<p>You have selected one or more files with unknown types for importing.</p>" + 
                        "<p>If your files are from the same structure, that means from the same type (for example: only fasta or only nexus files), you can choose \"Import similar Files\" to import your files in one step." +
                        " Otherwise, you have to choose \"Import different Files\".</p>" + 
                        "<p>Please keep in mind, that importing files with different types at once can result in extra configuration for each file! (and is so not recommended, if you want to import many files in one step!).</p>",
                        null, new String[] {"Import similar Files", "Import different Files"}, 0);
                             
                        // Any other return value leaves selectForEachFile at its previous value.
                        if (decision == 0) this.selectForEachFile = false;
                        if (decision == 1) this.selectForEachFile = true;                        
                    }
                    importModeChanged = true;
				}
				else {
					this.selectForEachFile = false;
				}
			}
		}
	}
}
