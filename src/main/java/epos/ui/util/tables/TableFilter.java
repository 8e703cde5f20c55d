/*
 * Edits the table's filtering as a Glazed Lists MatcherEditor over a list of column conditions
 * kept in order. Each event it fires carries the same CombinedMatcher instance, which folds the
 * ColumnMatchers' results from left to right. Column matchers call changed, relax or constrain
 * after their own state changes, so listeners know whether to recheck all rows or only some.
 * Operator's toString supplies the labels the view's combo boxes display.
 */
package epos.ui.util.tables;

import ca.odell.glazedlists.gui.AdvancedTableFormat;
import ca.odell.glazedlists.matchers.AbstractMatcherEditor;
import ca.odell.glazedlists.matchers.Matcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public class TableFilter<T> extends AbstractMatcherEditor<T> {
	@SuppressWarnings("unchecked")
	private AdvancedTableFormat format;
	private List<String> columns;

	private CombinedMatcher matcher;

	public static enum Operator {
		NOTEQAUL("!="), EQAUL("=="), L(">"), S("<"), LE(">="), SE("<="), CONTAINS(
				"Contains"), NOTCONTAINS("Not Contains"), STARTS("Starts with"), NOTSTARTS(
				"Starts not with"), ENDS("Ends with"), NOTENDS("Ends not with");

		private String string;

		Operator(String string) {
			this.string = string;
		}

		@Override
		public String toString() {
			return string;
		}
	}

	public static enum Concatiantion {
		And, Or
	}

	public TableFilter(AdvancedTableFormat format) {
		super();
		if (format == null)
			throw new NullPointerException();
		this.format = format;
		matcher = new CombinedMatcher<T>();
		// Listeners start with the combined matcher, which passes every row while it holds no
		// conditions.
		fireChanged(matcher);

		columns = new ArrayList<String>();
		for (int i = 0; i < format.getColumnCount(); i++) {
			columns.add(format.getColumnName(i));
		}
	}

	@SuppressWarnings("unchecked")
	public void setFormat(AdvancedTableFormat format) {
		this.format = format;
		columns.clear();
		for (int i = 0; i < format.getColumnCount(); i++) {
			columns.add(format.getColumnName(i));
		}
	}

	public ColumnMatcher createColumnMatcher() {
		// A new matcher starts with empty text and And, so it passes every row, and adding it
		// needs no event.
		ColumnMatcher columnMatcher = new ColumnMatcher<T>(this, format);
		matcher.addMatcher(columnMatcher);

		return columnMatcher;
	}

	public boolean removeColumnMatcher(ColumnMatcher matcher) {
		boolean removed = this.matcher.removeMatcher(matcher);
		if (removed)
			fireChanged(this.matcher);
		return removed;
	}

	void changed() {
		fireChanged(matcher);
	}

	void relax() {
		fireRelaxed(matcher);
	}

	void constrain() {
		fireConstrained(matcher);
	}

	List<String> getColumns() {
		return Collections.unmodifiableList(columns);
	}

	private static class CombinedMatcher<T> implements Matcher<T> {
		private List<ColumnMatcher<T>> matcher;

		CombinedMatcher() {
			matcher = new ArrayList<ColumnMatcher<T>>();
		}

		/**
		 * Results fold strictly left to right, with no precedence, and the first matcher's join is
		 * ignored. For results true, false, true joined Or then And, the fold gives (true or
		 * false) and true, which is true.
		 */
		public boolean matches(T object) {
			if (matcher.size() == 0) {
				return true;
			}
			boolean result = true;
			int i = 0;
			for (ColumnMatcher<T> m : matcher) {
				boolean matched = m.matches(object);

				if (i == 0) {
					result = matched;
				} else if (m.getConcatiantion() == Concatiantion.And) {
					result &= matched;
				} else {
					result |= matched;
				}
				i++;
			}
			return result;
		}

		public boolean removeMatcher(ColumnMatcher matcher) {
			return this.matcher.remove(matcher);
		}

		public void addMatcher(ColumnMatcher columnMatcher) {
			matcher.add(columnMatcher);
		}
	}
}
