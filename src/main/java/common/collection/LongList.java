/*
 * Growable list of primitive longs built on fastutil's LongArrayList. Every constructor forwards
 * its arguments unchanged to the parent.
 */
package common.collection;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.Collection;
import java.util.Iterator;

public class LongList extends LongArrayList {
    public LongList(long[] a, boolean dummy) {
        super(a, dummy);
    }

    public LongList(int capacity) {
        super(capacity);
    }

    public LongList() {
        super();
    }

    public LongList(Collection<? extends Long> c) {
        super(c);
    }

    public LongList(LongCollection c) {
        super(c);
    }

    public LongList(it.unimi.dsi.fastutil.longs.LongList l) {
        super(l);
    }

    public LongList(long[] a) {
        super(a);
    }

    /**
     * Takes the length elements of a that begin at index offset.
     */
    public LongList(long[] a, int offset, int length) {
        super(a, offset, length);
    }

    /**
     * Fills the list with everything the iterator yields, in iteration order.
     */
    public LongList(Iterator<? extends Long> i) {
        super(i);
    }

    public LongList(LongIterator i) {
        super(i);
    }
}
