/*
 * Copies a script's name, text, jar list and data inputs into a new script without a file, and
 * adds a map for storing data values by name.
 */
package epos.ui.applications.script;

import java.util.HashMap;
import java.util.Map;

public class ExportableGroovyScript extends GroovyScript {

	private Map<String, Object> script_data;

	public ExportableGroovyScript(GroovyScript parent) {
		super(parent.getName(), null);

		// copy parent metadata
		setJars(parent.getJars());
		setText(parent.getText());
		// The inputs are copied entry by entry, so this script gets its own map.
		for (Map.Entry<String, Class> entry : parent.getDataInputs()
				.entrySet()) {
			getDataInputs().put(entry.getKey(), entry.getValue());
		}

		// prepare storage space for data objects
		script_data = new HashMap<String, Object>();

	}

	public Map<String, Object> getData() {
		return script_data;
	}

}
