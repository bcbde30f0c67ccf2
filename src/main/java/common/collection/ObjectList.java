/*
 * Growable object list on fastutil's ObjectArrayList; every constructor only forwards to the
 * parent.
 */
package common.collection;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectCollection;

import java.util.Collection;

public class ObjectList<E> extends ObjectArrayList<E> {
    /**
     * capacity presizes the backing array; the list still starts empty.
     */
    public ObjectList(int capacity) {
        super(capacity);
    }

    public ObjectList(Collection<? extends E> c) {
        super(c);
    }

    public ObjectList(ObjectCollection<? extends E> c) {
        super(c);
    }

    public ObjectList(it.unimi.dsi.fastutil.objects.ObjectList<? extends E> l) {
        super(l);
    }

    public ObjectList() {
        super();
    }
}
