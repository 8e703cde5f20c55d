package epos.util.groovy;

import groovy.lang.GroovyShell;

import java.io.File;

import org.codehaus.groovy.control.CompilationFailedException;
import org.java.plugin.extension.AllPluginsClassLoader;

/**
 * Runs a Groovy script file in the running program (shell mode --script). The script sees the
 * program's and the plugins' classes, so it reaches the workspace and the services the way the
 * program does, e.g. through InstanceFactory.getInstance().get(Workspace.class); its arguments are
 * bound as "args".
 */
public class ScriptStarter {

	/**
	 * Returns null on success, else the error of compiling or running the script.
	 */
	public static String execute(String path, String[] args) {
		// The shell compiles against this loader, which is what lets scripts name plugin classes.
		GroovyShell shell = new GroovyShell(AllPluginsClassLoader.getInstance());
		try {
			shell.run(new File(path), args);
			return null;
		} catch (CompilationFailedException e) {
			// The compiler's report, which lists each error with its place in the script.
			return e.getMessage();
		} catch (Exception | AssertionError e) {
			return e.toString();
		}
	}

}
