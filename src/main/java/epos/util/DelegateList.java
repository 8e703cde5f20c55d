/*
 * Provides a read-only view of a parent list through an array of indices, where view position i
 * reads parent.get(idx[i]). For example, idx {2,0} over [a,b,c] reads as [c,a]; indices may repeat
 * or skip, and size is the length of idx. Iteration, toArray and indexOf all go through get.
 * Mutating methods, lastIndexOf, list iterators and subList throw UnsupportedOperationException.
 * The constructor stores the given list and array as they are, so later changes to either show
 * through the view.
 */
package epos.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class DelegateList<T> implements List<T> {

    private List<T> parent;
    private int[] idx;

    public DelegateList(List<T> parent, int[] idx) {
        this.parent = parent;
        this.idx = idx;
    }

    public List<T> getParent() {
        return parent;
    }

    public int size() {
        return idx.length;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Answers from the whole parent list, so an element of parent that no index selects still
     * counts as contained.
     */
    public boolean contains(Object o) {
        return parent.contains(o);
    }

    public Iterator<T> iterator() {
        return new DelegateIterator();
    }

    public Object[] toArray() {
        Object a[] = new Object[size()];
        int i = 0;
        for (T t : this) {
            a[i++] = t;
        }
        return a;
    }

    public <T> T[] toArray(T[] ts) {
        // A new array of exactly size() is created whenever the length differs, including when ts
        // is larger; the passed array is filled only when its length already matches.
        if (ts.length != size()) {
            ts = (T[]) Array.newInstance(ts.getClass().getComponentType(), size());
        }
        int i = 0;
        for (Object t : this) {
            ts[i++] = (T)t;
        }
        return ts;
    }

    public int indexOf(Object o) {
        int i = 0;
        for (T t : this) {
            // Compares with t.equals(o), so elements of the view must be non-null. The result is a
            // view position, not a parent index, and is -1 when nothing matches.
            if (t.equals(o)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public T get(int i) {
        // An entry of idx outside the parent's range causes the parent's own index exception.
        return parent.get(idx[i]);
    }


    /**
     * Like contains, this checks against the whole parent list rather than only the indexed
     * elements.
     */
    public boolean containsAll(Collection<?> objects) {
        return parent.containsAll(objects);
    }

    public boolean add(T t) {
        throw new UnsupportedOperationException("Add not supported on delegate list");
    }

    public boolean remove(Object o) {
        throw new UnsupportedOperationException("Remove not supported on delegate list");
    }

    public boolean addAll(Collection<? extends T> ts) {
        throw new UnsupportedOperationException("Add not supported on delegate list");
    }

    public boolean addAll(int i, Collection<? extends T> ts) {
        throw new UnsupportedOperationException("Add not supported on delegate list");
    }

    public boolean removeAll(Collection<?> objects) {
        throw new UnsupportedOperationException("Remove not supported on delegate list");
    }

    public boolean retainAll(Collection<?> objects) {
        throw new UnsupportedOperationException("Retain not supported on delegate list");
    }

    public void clear() {
        throw new UnsupportedOperationException("Retain not supported on delegate list");
    }

    public T set(int i, T t) {
        throw new UnsupportedOperationException("Set not supported on delegate list");
    }

    public void add(int i, T t) {
        throw new UnsupportedOperationException("Add not supported on delegate list");
    }

    public T remove(int i) {
        throw new UnsupportedOperationException("Remove not supported on delegate list");
    }

    public int lastIndexOf(Object o) {
        throw new UnsupportedOperationException("Last index of not supported on delegate list");
    }

    public ListIterator<T> listIterator() {
        throw new UnsupportedOperationException("List iterator not supported on delegate list");
    }

    public ListIterator<T> listIterator(int i) {
        throw new UnsupportedOperationException("List iterator not supported on delegate list");
    }

    public List<T> subList(int i, int i1) {
        throw new UnsupportedOperationException("Sublist not supported on delegate list");
    }

    /**
     * Walks view positions 0 to size()-1 in order through the outer get, reading parent lazily on
     * each call to next.
     */
    class DelegateIterator implements Iterator<T> {

        int i = 0;

        public boolean hasNext() {
            return i < size();
        }

        public T next() {
            return DelegateList.this.get(i++);
        }

        public void remove() {
            throw new UnsupportedOperationException("Remove not supported on delegate list");
        }


    }
}
