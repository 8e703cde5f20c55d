/*
 * Tests one column of a row against one user-entered filter condition, as a Glazed Lists matcher.
 * The six text operators check the value's toString against the raw filter text. The other
 * operators compare the value with a pattern parsed from that text, which is a BigDecimal for
 * numeric columns, and map the sign of the result to the operator. Each setter updates state and
 * then asks the owning TableFilter to fire an event so the filtered list re-evaluates. The pattern
 * depends on both the text and the column class, so parsePattern runs after either changes.
 */
package epos.ui.util.tables;

import ca.odell.glazedlists.gui.AdvancedTableFormat;
import ca.odell.glazedlists.matchers.Matcher;

import epos.ui.util.tables.TableFilter.Concatiantion;
import epos.ui.util.tables.TableFilter.Operator;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.EnumSet;

class ColumnMatcher<T> implements Matcher<T> {
	private String filterText;
	private Comparator comparator;
	private TableFilter.Operator operator = Operator.CONTAINS;
	private int column = 0;
	private AdvancedTableFormat<T> format;
	private Concatiantion concatiantion = Concatiantion.And;
	private Class currentClass;
	private EnumSet<Operator> stringOperator;

	private Object pattern;

	private TableFilter<T> filter;

	public ColumnMatcher(TableFilter<T> filter, AdvancedTableFormat<T> format) {
		this(filter, format, 0);
	}

	public ColumnMatcher(TableFilter<T> filter, AdvancedTableFormat<T> format,
			int column) {
		if (format == null)
			throw new NullPointerException();
		if (column < 0 || column >= format.getColumnCount())
			throw new IndexOutOfBoundsException("Column " + column
					+ "does not exist!");
		this.filter = filter;
		this.format = format;
		this.column = column;
		this.filterText = "";
		currentClass = format.getColumnClass(column);
		stringOperator = EnumSet.of(Operator.CONTAINS, Operator.STARTS,
				Operator.ENDS, Operator.NOTCONTAINS, Operator.NOTENDS,
				Operator.NOTSTARTS);
	}

	@SuppressWarnings("unchecked")
	public boolean matches(T object) {
		Object value = format.getColumnValue(object, column);
		// A missing pattern or value is neutral for this row's join: true under And, false under
		// Or, so an empty condition neither removes rows nor adds them.
		if (pattern == null || value == null)
			return concatiantion != Concatiantion.Or; // if pattern null, we admit only and
		if (operator == null)
			operator = Operator.CONTAINS;
		if (stringOperator.contains(operator)) {
			switch (operator) {
			case CONTAINS:
				return value.toString().contains(filterText);
			case NOTCONTAINS:
				return !value.toString().contains(filterText);
			case STARTS:
				return value.toString().startsWith(filterText);
			case NOTSTARTS:
				return !value.toString().startsWith(filterText);
			case ENDS:
				return value.toString().endsWith(filterText);
			case NOTENDS:
				return !value.toString().endsWith(filterText);
			default:

			}
		}
		// Numbers are turned into BigDecimal through their text so they compare with a BigDecimal
		// pattern; for example Integer 5 becomes 5, and BigDecimal.compareTo treats 5 and 5.0 as
		// equal.
		if (value instanceof Number)
			value = new BigDecimal(value.toString());
		int c = 0;
		// A comparator, when set, takes precedence over the value's natural ordering.
		if (comparator != null) {
			c = comparator.compare(value, pattern);
		} else if (value instanceof Comparable) {
			try {
				// If compareTo throws, the value's toString() is compared with the pattern's, as
				// the text operators do.
				c = ((Comparable) value).compareTo(pattern);
			} catch (Exception e) {
				c = value.toString().compareTo(pattern.toString());
			}
		} else {
			throw new RuntimeException();
		}
		// The sign of value-versus-pattern selects the operators that hold. For value 3 and
		// pattern 5, c is below zero, so only "<", "<=" and "!=" match, and ">" does not.
		if (c == 0)
			return operator == Operator.EQAUL || operator == Operator.LE
					|| operator == Operator.SE;
		else if (c < 0)
			return operator == Operator.NOTEQAUL || operator == Operator.SE
					|| operator == Operator.S;
		else
			return operator == Operator.NOTEQAUL || operator == Operator.LE
					|| operator == Operator.L;
	}

	/**
	 * The text is stored before parsing, so it stays updated even when parsing throws
	 * NumberFormatException and no event fires. On a Contains, Starts with or Ends with row whose
	 * longer text holds the shorter one there, and which is joined with And or has text before and
	 * after, longer text constrains and shorter text relaxes; any other edit fires a plain change.
	 */
	public void setFilterText(String filterText) {
		String old = this.filterText;
		this.filterText = filterText;
		parsePattern();
		int oldLength = old != null ? old.length() : 0;
		int newLength = filterText != null ? filterText.length() : 0;
		String longer = oldLength < newLength ? filterText : old;
		String shorter = oldLength < newLength ? old : filterText;
		// Example: under Contains, going from "ab" to "abc" gives longer "abc" holding "ab", so
		// nested is true and the longer new text fires constrain.
		boolean nested = (concatiantion == Concatiantion.And || oldLength > 0 && newLength > 0)
				&& (operator == Operator.CONTAINS ? longer.contains(shorter)
						: operator == Operator.STARTS ? longer.startsWith(shorter)
								: operator == Operator.ENDS && longer.endsWith(shorter));
		if (old != null && filterText == null)
			filter.relax();
		else if (oldLength == newLength || !nested)
			filter.changed();
		else if (oldLength < newLength)
			filter.constrain();
		else
			filter.relax();
	}

	@SuppressWarnings("unchecked")
	public void setComparator(Comparator comparator) {
		// The comparator receives the value after any BigDecimal conversion, together with the
		// parsed pattern.
		this.comparator = comparator;
		filter.changed();
	}

	public void setOperator(TableFilter.Operator operator) {
		if (operator == null)
			throw new NullPointerException();
		this.operator = operator;
		filter.changed();
	}

	public void setColumn(int column) {
		if (column < 0 || column >= format.getColumnCount())
			throw new IndexOutOfBoundsException("Column " + column
					+ " does not exist!");
		// The column is stored before reparsing. If the current text is not a number and the new
		// column is numeric, the NumberFormatException skips the changed event.
		this.column = column;
		this.currentClass = format.getColumnClass(column);
		parsePattern();

		filter.changed();
	}

	public void setConcatiantion(Concatiantion concatiantion) {
		if (concatiantion == null)
			throw new NullPointerException();
		this.concatiantion = concatiantion;
		filter.changed();
	}

	public Concatiantion getConcatiantion() {
		return concatiantion;
	}

	@SuppressWarnings("unchecked")
	void parsePattern() {
		// Empty text resets the pattern to null, so the condition no longer filters.
		if (filterText.length() == 0) {
			pattern = null;
			return;
		}
		// The raw text is assigned first, so it stays the pattern when numeric parsing throws.
		pattern = filterText;
		if (currentClass != null && Number.class.isAssignableFrom(currentClass)) {
			try {
				pattern = new BigDecimal(filterText);
			} catch (NumberFormatException e) {
				throw e;
			}
		}
	}
}
