/*
 * Models a Groovy script as a name, source text, extra jar files and named data inputs, each with
 * an expected class. The whole object is saved to and loaded from its file as XML with XStream.
 * Reading is restricted to nulls, primitives, this class hierarchy and a short list of standard
 * types. load() overwrites this object's state from the file. getScriptFile writes the text to a
 * temporary .groovy file.
 */
package epos.ui.applications.script;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.java.plugin.extension.AllPluginsClassLoader;

public class GroovyScript {
	private static Logger log = Logger.getLogger(GroovyScript.class);
	private File file;
	private String text;
	private List<File> jars;
	private String name;
	/**
	 * Maps each input variable name to the class its value must have.
	 */
	private Map<String, Class> dataInputs;

	public GroovyScript(String name, File file) {
		this.name = name;
		this.file = file;
		dataInputs = new HashMap<String, Class>();
		jars = new ArrayList<File>();
	}

	public File getFile() {
		return file;
	}

	public List<File> getJars() {
		return jars;
	}

	public void setJars(List<File> jars) {
		this.jars = jars;
	}

	public Map<String, Class> getDataInputs() {
		return dataInputs;
	}

	/**
	 * Returns an empty string and changes nothing when the file is null, missing or unreadable.
	 * Otherwise text, name and the inputs map are replaced by the loaded ones.
	 */
	public String load() throws Exception {
		if (file != null && file.exists() && file.canRead()) {
			GroovyScript script = load(getFile());
			text = script.getText();
			dataInputs = script.getDataInputs();
			// Clearing and refilling keeps the same list object, so anyone holding getJars sees
			// the loaded jars.
			jars.clear();
			jars.addAll(script.getJars());
			name = script.getName();
			return text;
		} else {
			return "";
		}
	}

	public void save() throws Exception {
		save(this, getFile());
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Only the data inputs are cleared; text, name and jars stay.
	 */
	public void reset() {
		dataInputs.clear();
	}

	public static GroovyScript load(File file) throws Exception {
		XStream stream = new XStream();
		try (FileReader reader = new FileReader(file)) {
			// Resolving classes through the plugin loader lets stored input classes from plugins
			// be found.
			stream.setClassLoader(AllPluginsClassLoader.getInstance());
			// Setting NONE first drops the default permissions, so only the types allowed below
			// can be read and any other type fails.
			stream.addPermission(NoTypePermission.NONE);
			stream.addPermission(NullPermission.NULL);
			stream.addPermission(PrimitiveTypePermission.PRIMITIVES);
			stream.allowTypeHierarchy(GroovyScript.class);
			stream.allowTypes(new Class[] { String.class, File.class,
					Class.class, HashMap.class, ArrayList.class });
			return (GroovyScript) stream.fromXML(reader);
		} catch (Exception e) {
			log.error("Unable to read script file", e);
			// Logs the error and rethrows it, so the caller still gets the failure.
			throw e;
		}
	}

	public static void save(GroovyScript script, File file) throws Exception {
		XStream stream = new XStream();
		try (FileWriter writer = new FileWriter(file)) {
			// The whole object is written, including its file path, jar list and inputs map.
			stream.toXML(script, writer);
		} catch (Exception e) {
			log.error("Unable to write script file");
			throw e;
		}
	}
	
	public File getScriptFile() {
		File f = null;
		try {
			// The temporary file is deleted when the JVM exits. If writing fails, the method
			// returns null instead of a file.
			f = File.createTempFile("EposScript", ".groovy");
			f.deleteOnExit();
			BufferedWriter writer = new BufferedWriter(new FileWriter(f));
			writer.write(getText());
			writer.close();
			return f;
		} catch (IOException e) {
			log.error("Error while writing script file " + (f != null ? f.getAbsolutePath() : "<no file>"), e);
			return null;
		}
	}

	/**
	 * The script is represented by its name.
	 */
	@Override
	public String toString() {
		return name;
	}
}
