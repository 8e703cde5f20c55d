package epos.ui.util;

import ca.odell.glazedlists.gui.AdvancedTableFormat;
import ca.odell.glazedlists.gui.TableFormat;

/**
 * A table format for entity overviews together with the entity property behind each column.
 * The properties name the fields the overview searches and sorts by; a null entry leaves its
 * column out of both.
 */
public class EntityTableFormat<T> {
	private final AdvancedTableFormat<T> format;
	private final String[] properties;

	public EntityTableFormat(AdvancedTableFormat<T> format, String[] properties) {
		this.format = format;
		this.properties = properties;
	}

	public TableFormat<T> getFormat() {
		return format;
	}

	/**
	 * The properties the overview's search looks in.
	 */
	public String[] getFilterFields() {
		// Two passes: the first counts the non-null properties so the array has exactly that size,
		// the second fills it in column order.
		int n = 0;
		for (String p : properties) if (p != null) n++;
		String[] fields = new String[n];
		n = 0;
		for (String p : properties) if (p != null) fields[n++] = p;
		return fields;
	}

	/**
	 * One entry per column, null for a column that cannot be sorted.
	 */
	public String[] getSortableProperties() {
		// Returns the array itself, so its indices line up with the format's column indices.
		return properties;
	}
}
