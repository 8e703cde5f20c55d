/*
 * Edits and runs one current GroovyScript, which holds its text, its data inputs (a variable name
 * mapped to a class) and its jars. getBody builds the view lazily: data panels on the left, the
 * editor above the output on the right. Most actions use the editor or the panels, so getBody must
 * have run first. addData and removeData change the script's inputs and then call dataPanels.apply
 * to rebuild the panels. run binds each panel's data under its name, plus an "out" writer, and
 * runs the script in a background task. save, load and export read and write XML files.
 */
package epos.ui.applications.script;

import appcore.application.AbstractApplication;
import appcore.application.ApplicationComponent;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jgoodies.forms.builder.DefaultFormBuilder;

import epos.ui.Applications;
import epos.ui.util.ComponentUtils;
import epos.ui.util.DialogUtils;
import epos.ui.util.EposTask;
import epos.ui.util.FileDialogs;
import epos.workspace.BaseEntity;
import epos.workspace.Workspace;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyShell;

import java.awt.Font;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;
import org.java.plugin.extension.AllPluginsClassLoader;
import org.jdesktop.application.Action;
import org.jdesktop.application.Task;

/**
 * Script view: an editor for the script text, one data panel per input variable, and the output
 * of the last run. Runs bind each input's entities under its variable name.
 */
@Singleton
public class GroovyApplication extends AbstractApplication {

	private static Logger log = Logger.getLogger(GroovyApplication.class);

	private Workspace workspace;
	private GroovyScript script;
	private JComponent content;
	JSplitPane dataEditorSplit;
	DataPanels dataPanels;
	JTextArea editor;
	JTextArea output;

	@Inject
	public GroovyApplication(Workspace workspace) {
		this.workspace = workspace;
		// Starts with no file, so the first save asks where to write.
		script = new GroovyScript("Script", null);
		script.setText("");
	}

	public GroovyScript getScript() {
		return script;
	}

	@Override
	public JComponent getBody() {
		if (content == null) {
			editor = ComponentUtils.createTextArea();
			editor.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
			editor.setText(script.getText());
			output = ComponentUtils.createTextArea();
			output.setFont(editor.getFont());
			output.setEditable(false);

			JSplitPane editorOutputSplit = ComponentUtils.createSplit();
			editorOutputSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
			editorOutputSplit.setTopComponent(ComponentUtils.createScrollPane(editor));
			editorOutputSplit.setBottomComponent(ComponentUtils.createScrollPane(output));
			// The editor gets 70% of any extra height and the output 30%.
			editorOutputSplit.setResizeWeight(0.7);

			dataEditorSplit = ComponentUtils.createSplit();
			dataPanels = new DataPanels(this, workspace);
			dataEditorSplit.setLeftComponent(dataPanels);
			dataEditorSplit.setRightComponent(editorOutputSplit);
			dataEditorSplit.setResizeWeight(0.3);
			// Creates one panel for each input the script already has.
			dataPanels.apply();
			content = dataEditorSplit;
		}
		return content;
	}

	@Override
	public ApplicationComponent getMenu(ApplicationComponent.Position position) {
		if (position == ApplicationComponent.Position.TOP) {
			ActionMap map = Applications.getActions(this);
			// Run sits on the left; the flexible gap pushes load, save and export to the right.
			return Applications.buildToolbar()
					.add(map.get("run"))
					.addFlexibleGap()
					.add(map.get("load"))
					.add(map.get("save"))
					.add(map.get("export"))
					.getToolbar();
		}
		return null;
	}

	/**
	 * Asks for a variable name and its class and adds the input.
	 */
	@Action
	public void addData() {
		JTextField name = ComponentUtils.createTextField();
		// Editable, so any class name can be typed; BaseEntity is only the default choice.
		JComboBox type = new JComboBox(new String[] { BaseEntity.class.getName() });
		type.setEditable(true);
		DefaultFormBuilder builder = ComponentUtils.formBuilder();
		builder.append(ComponentUtils.createLabel("Variable"), name);
		builder.append(ComponentUtils.createLabel("Class"), type);
		if (DialogUtils.showQuestion(getBody(), "Add Data", "Name the variable and the class of its data",
				builder.getPanel()) != DialogUtils.OK_OPTION) {
			return;
		}
		try {
			// The plugin class loader lets classes from any plugin resolve; the name and the class
			// text are trimmed first.
			addData(name.getText().trim(), Class.forName(String.valueOf(type.getSelectedItem()).trim(), true,
					AllPluginsClassLoader.getInstance()));
		} catch (ClassNotFoundException e) {
			DialogUtils.showErrorMessage(getBody(), "Add Data", "Unknown class " + e.getMessage());
		}
	}

	void addData(String name, Class<?> type) {
		script.getDataInputs().put(name, type);
		dataPanels.apply();
	}

	@Action
	public void removeData() {
		// Returns null when no panel is active, and then nothing changes.
		String name = dataPanels.removeActivePanel();
		if (name != null) {
			script.getDataInputs().remove(name);
			dataPanels.apply();
		}
	}

	/**
	 * Runs the editor's text with the inputs bound as variables and the script's jars on the class
	 * path; the output and any error go to the output area.
	 */
	@Action
	public Task run() {
		// The script is run from script.getScriptFile(), so the current editor text is stored
		// first.
		script.setText(editor.getText());
		final Binding binding = new Binding();
		for (DataPanel panel : dataPanels.getPanels()) {
			binding.setVariable(panel.getName(), panel.getData());
		}
		final StringWriter out = new StringWriter();
		// Bound after the inputs, so an input variable named "out" is replaced by this writer.
		// Autoflush sends each println straight into the StringWriter.
		binding.setVariable("out", new PrintWriter(out, true));
		output.setText("");
		return new EposTask<Object>(getBody(), "Run Script", "Running " + script.getName()) {
			@Override
			protected Object doInBackground() throws Exception {
				// A new loader for each run, so jars added in one run do not carry over to the
				// next.
				GroovyClassLoader loader = new GroovyClassLoader(AllPluginsClassLoader.getInstance());
				for (File jar : script.getJars()) {
					loader.addURL(jar.toURI().toURL());
				}
				return new GroovyShell(loader, binding).run(script.getScriptFile(), new String[0]);
			}

			@Override
			protected void succeeded(Object result) {
				super.succeeded(result);
				// Output appears only when the script finishes, not while it runs.
				output.setText(out.toString());
			}

			@Override
			protected void failed(Throwable cause) {
				super.failed(cause);
				log.error("Script " + script.getName() + " failed", cause);
				// Whatever the script printed, followed by the exception's toString.
				output.setText(out.toString() + cause);
			}
		};
	}

	@Action
	public void save() {
		File file = script.getFile();
		if (file == null) {
			// A cancelled dialog gives null, and nothing is saved.
			file = FileDialogs.showSaveDialog(getBody(), SCRIPT_FILES);
		}
		if (file != null) {
			save(file);
		}
	}

	void save(File file) {
		// Saving to another file makes a new script named after that file and carrying the jars
		// and inputs. It replaces the current script even if the write then fails.
		if (!file.equals(script.getFile())) {
			GroovyScript saved = new GroovyScript(file.getName(), file);
			saved.setJars(script.getJars());
			saved.getDataInputs().putAll(script.getDataInputs());
			script = saved;
		}
		script.setText(editor.getText());
		try {
			script.save();
		} catch (Exception e) {
			DialogUtils.showErrorMessage(getBody(), "Save Script", "Unable to save the script: " + e.getMessage());
		}
	}

	@Action
	public void load() {
		File file = FileDialogs.showOpenFileDialog(getBody(), SCRIPT_FILES);
		if (file != null) {
			load(file);
		}
	}

	void load(File file) {
		GroovyScript loaded = new GroovyScript(file.getName(), file);
		try {
			editor.setText(loaded.load());
			// Replaced only after the text was read; on failure the current script and editor stay
			// as they were.
			script = loaded;
			dataPanels.apply();
		} catch (Exception e) {
			DialogUtils.showErrorMessage(getBody(), "Load Script", "Unable to load the script: " + e.getMessage());
		}
	}

	/**
	 * Saves a copy of the script together with the data of its inputs.
	 */
	@Action
	public void export() {
		File file = FileDialogs.showSaveDialog(getBody(), SCRIPT_FILES);
		if (file != null) {
			export(file);
		}
	}

	@SuppressWarnings("unchecked")
	void export(File file) {
		script.setText(editor.getText());
		ExportableGroovyScript exportable = new ExportableGroovyScript(script);
		for (DataPanel panel : dataPanels.getPanels()) {
			// Each panel's data is copied into a new list, so later edits do not change the
			// exported data; the cast expects the panel data to be a List.
			exportable.getData().put(panel.getName(), new ArrayList<Object>((List<Object>) panel.getData()));
		}
		try {
			// Writes the copy only; the current script and its file binding stay unchanged.
			GroovyScript.save(exportable, file);
		} catch (Exception e) {
			DialogUtils.showErrorMessage(getBody(), "Export Script", "Unable to export the script: " + e.getMessage());
		}
	}

	private static final FileFilter SCRIPT_FILES = new FileFilter() {
		@Override
		public boolean accept(File f) {
			// Directories pass so the dialog can navigate. Files must end in ".xml", and the match
			// is case-sensitive.
			return f.isDirectory() || f.getName().endsWith(".xml");
		}

		@Override
		public String getDescription() {
			return "Groovy Script (*.xml)";
		}
	};
}
