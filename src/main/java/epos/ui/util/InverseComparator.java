/*
 * Reverses another comparator's order by calling it with the two arguments swapped, so ascending
 * becomes descending.
 */
package epos.ui.util;

import java.util.Comparator;

/**
 * Reverses the order of another comparator.
 */
public class InverseComparator<T> implements Comparator<T> {
	private final Comparator<T> comparator;

	public InverseComparator(Comparator<T> comparator) {
		this.comparator = comparator;
	}

	public int compare(T o1, T o2) {
		return comparator.compare(o2, o1);
	}
}
