package epos.ui.applications.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import epos.Epos;
import epos.Preferences;
import epos.ui.Applications;
import epos.ui.util.components.EntityTransferable;
import epos.workspace.BaseEntity;
import epos.workspace.Workspace;
import epos.workspace.WorkspaceFile;

import java.awt.Component;
import java.awt.Container;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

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
	private String output = "";

	private static JList find(Component c) {
		if (c instanceof JList) {
			return (JList) c;
		}
		for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
			JList list = find(child);
			if (list != null) {
				return list;
			}
		}
		return null;
	}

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
		System.setProperty("appcore.home", tmp.newFolder("home").getPath());
		Preferences.put("epos.proxy.use", 1);
		Preferences.put("epos.configured", true);
		Preferences.put("user.email", "me@example.org");
		Epos.main(new String[] { "--tmp", "--db", "MEM" });
		Workspace workspace = (Workspace) InstanceFactory.getInstance().get(Workspace.class);
		final List<BaseEntity> stored = workspace.persist(Arrays.asList(entity("alpha"), entity("beta")));

		SwingUtilities.invokeAndWait(() -> {
			app = (GroovyApplication) Applications.showApplication("EposCore@GroovyApplication");
			app.addData("items", BaseEntity.class);
			JList list = find(app.dataPanels.getPanels().iterator().next());
			list.getTransferHandler().importData(new TransferHandler.TransferSupport(list,
					new EntityTransferable(Collections.<WorkspaceFile>emptyList(), stored)));
			app.addData("more", BaseEntity.class);
			app.editor.setText("println items*.name.join(',')");
			Applications.getActions(app).get("run").actionPerformed(new ActionEvent(app.getBody(), 0, "run"));
		});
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
		assertEquals(new HashSet<String>(Arrays.asList("items", "more")), app.getScript().getDataInputs().keySet());
		String export = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
		assertTrue(export, export.contains("<name>alpha</name>") && export.contains("<name>beta</name>"));
	}
}
