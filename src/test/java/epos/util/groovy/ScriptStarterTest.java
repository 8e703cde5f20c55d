/*
 * Tests running Groovy scripts. The program's main entry point is started in shell mode with a
 * script and its arguments. The script looks up the workspace through the instance factory, stores
 * an entity and writes back what it finds, which shows the script ran inside the started
 * workspace. Direct calls to the script starter must return, rather than throw, a compile error
 * and a runtime error.
 */
package epos.util.groovy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import epos.Epos;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScriptStarterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 into a new file under the temporary folder and returns that file.
	 */
	private File write(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Shell mode runs the script with its arguments; the script stores an entity in the workspace
	 * of the run and finds it again. Failing scripts report their error.
	 */
	@Test
	public void shellModeRunsScriptInTheWorkspace() throws Exception {
		// Points the program's home at a fresh folder so the run does not use any existing
		// installation data.
		System.setProperty("appcore.home", tmp.newFolder("home").getPath());
		File out = new File(tmp.getRoot(), "out.txt");
		// The script joins its arguments with `-`, persists an entity with that name, reads it
		// back by id and writes the name to `out.txt` for the test to read.
		File script = write("hello.groovy", "import epos.workspace.*\n"
				+ "import org.java.plugin.extension.InstanceFactory\n"
				+ "def ws = InstanceFactory.getInstance().get(Workspace)\n"
				+ "def e = ws.persist([new BaseEntity(name: args.join('-'))])[0]\n"
				+ "new File('" + out.getPath() + "').text = ws.find(e.id).name\n");

		// The single `a b` value reaches the script as two arguments, which is why the output is
		// `a-b`.
		Epos.main(new String[] { "-s", "--tmp", "--script", script.getPath(), "--scriptargs", "a b" });
		assertEquals("a-b", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));

		// `execute` gives back the error as text. For a syntax error, that text names the script
		// file and the parser's complaint.
		String compileError = ScriptStarter.execute(write("bad.groovy", "def x = \n").getPath(), new String[0]);
		assertTrue(compileError, compileError.contains("bad.groovy") && compileError.contains("Unexpected input"));
		String runError = ScriptStarter.execute(write("fail.groovy", "throw new IllegalStateException('broken')").getPath(), new String[0]);
		// A runtime exception comes back as its class name and message only.
		assertEquals("java.lang.IllegalStateException: broken", runError);
	}
}
