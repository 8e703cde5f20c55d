/*
 * Starts the program with an in-memory database and stores two entities. It then opens the Groovy
 * script view, drops those entities onto a data input and runs a script that prints their names.
 * Finally it saves, exports and reloads the script. All Swing work goes through
 * SwingUtilities.invokeAndWait, while the test thread polls the output area because the run
 * finishes later.
 */
package epos.ui.applications.script;

import static epos.ui.Gui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import epos.ui.Applications;
import epos.ui.util.components.EntityTransferable;
import epos.workspace.BaseEntity;
import epos.workspace.Workspace;
import epos.workspace.WorkspaceFile;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.java.plugin.extension.InstanceFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GroovyApplicationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private GroovyApplication app;
	/**
	 * Shared between the test thread and the event thread: it holds first the run output and later
	 * the reloaded editor text. It starts empty so the polling loop can tell that nothing has
	 * arrived yet.
	 */
	private String output = "";

	private BaseEntity entity(String name) {
		BaseEntity entity = new BaseEntity();
		entity.setName(name);
		return entity;
	}

	/**
	 * The script view of the started program runs a script on the stored entities dropped on its
	 * data panel (which keeps them when another input is added), then saves, loads and exports it.
	 */
	@Test
	public void scriptViewRunsSavesLoadsAndExports() throws Exception {
		home(true, "me@example.org");
		start("--tmp", "--db", "MEM");
		Workspace workspace = InstanceFactory.getInstance().get(Workspace.class);
		// The list returned by persist, not the unsaved entities, is what gets dropped, so the
		// transfer carries stored entities.
		final List<BaseEntity> stored = workspace.persist(Arrays.asList(entity("alpha"), entity("beta")));

		SwingUtilities.invokeAndWait(() -> {
			app = (GroovyApplication) Applications.showApplication("EposCore@GroovyApplication");
			app.addData("items", BaseEntity.class);
			// Only the items input exists at this point, so the first panel and the first JList in
			// it belong to items.
			JList list = find(app.dataPanels.getPanels().iterator().next(), JList.class, c -> true);
			list.getTransferHandler().importData(new TransferHandler.TransferSupport(list,
					new EntityTransferable(Collections.<WorkspaceFile>emptyList(), stored)));
			// Added after the drop so the test can check that items keeps its entities when
			// another input appears.
			app.addData("more", BaseEntity.class);
			app.editor.setText("println items*.name.join(',')");
			Applications.getActions(app).get("run").actionPerformed(new ActionEvent(app.getBody(), 0, "run"));
		});
		// Polls at most 100 times at 200 ms, about 20 seconds, reading the output on the event
		// thread until it is no longer empty.
		for (int i = 0; i < 100 && output.isEmpty(); i++) {
			Thread.sleep(200);
			SwingUtilities.invokeAndWait(() -> output = app.output.getText());
		}
		assertEquals("alpha,beta\n", output);

		File saved = new File(tmp.getRoot(), "script.xml");
		File exported = new File(tmp.getRoot(), "exported.xml");
		SwingUtilities.invokeAndWait(() -> {
			app.save(saved);
			app.export(exported);
			app.editor.setText("");
			app.load(saved);
			output = app.editor.getText();
		});
		assertEquals("println items*.name.join(',')", output);
		// saving and loading leave no handle open on the file
		for (File fd : Objects.requireNonNullElse(new File("/proc/self/fd").listFiles(), new File[0]))
			assertTrue(!saved.equals(fd.getCanonicalFile()));
		// Both inputs survive the save and load, including more, which never received any data.
		assertEquals(new HashSet<String>(Arrays.asList("items", "more")), app.getScript().getDataInputs().keySet());
		String export = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
		// The export is checked as text that holds the name of each stored entity in name
		// elements.
		assertTrue(export, export.contains("<name>alpha</name>") && export.contains("<name>beta</name>"));
	}
}
