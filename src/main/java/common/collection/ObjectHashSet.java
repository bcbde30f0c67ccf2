/*
 * Open-addressing hash set of objects on fastutil's ObjectOpenHashSet. Each constructor forwards
 * to the parent without adding behaviour. expected presizes the table for that many elements, and
 * f sets the load factor.
 */
package common.collection;

import it.unimi.dsi.fastutil.objects.ObjectCollection;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Collection;
import java.util.Iterator;

public class ObjectHashSet<E> extends ObjectOpenHashSet<E> {

    public ObjectHashSet(int expected, float f) {
        super(expected, f);
    }

    public ObjectHashSet(int expected) {
        super(expected);
    }

    public ObjectHashSet() {
        super();
    }

    public ObjectHashSet(Collection<? extends E> c, float f) {
        super(c, f);
    }

    public ObjectHashSet(Collection<? extends E> c) {
        super(c);
    }

    public ObjectHashSet(ObjectCollection<? extends E> c, float f) {
        super(c, f);
    }

    public ObjectHashSet(ObjectCollection<? extends E> c) {
        super(c);
    }

    /**
     * Adds every element the iterator yields; duplicates collapse into a single entry.
     */
    public ObjectHashSet(Iterator<? extends E> i, float f) {
        super(i, f);
    }

    public ObjectHashSet(Iterator<? extends E> i) {
        super(i);
    }

    /**
     * Adds only the length elements of a that begin at offset.
     */
    public ObjectHashSet(E[] a, int offset, int length, float f) {
        super(a, offset, length, f);
    }

    public ObjectHashSet(E[] a, int offset, int length) {
        super(a, offset, length);
    }

    public ObjectHashSet(E[] a, float f) {
        super(a, f);
    }

    public ObjectHashSet(E[] a) {
        super(a);
    }
}
