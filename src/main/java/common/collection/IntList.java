/*
 * Growable list of primitive ints backed by fastutil's IntArrayList. Each constructor only
 * forwards its arguments to the matching parent constructor, so all behaviour is inherited.
 */
package common.collection;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.Collection;
import java.util.Iterator;

public class IntList extends IntArrayList {
    public IntList(int[] a, boolean dummy) {
        super(a, dummy);
    }

    /**
     * capacity presizes the backing array; the list itself still starts empty.
     */
    public IntList(int capacity) {
        super(capacity);
    }

    public IntList() {
        super();
    }

    public IntList(Collection<? extends Integer> c) {
        super(c);
    }

    public IntList(IntCollection c) {
        super(c);
    }

    public IntList(it.unimi.dsi.fastutil.ints.IntList l) {
        super(l);
    }

    public IntList(int[] a) {
        super(a);
    }

    /**
     * Takes the length elements of a that begin at offset.
     */
    public IntList(int[] a, int offset, int length) {
        super(a, offset, length);
    }

    public IntList(Iterator<? extends Integer> i) {
        super(i);
    }

    public IntList(IntIterator i) {
        super(i);
    }
}
