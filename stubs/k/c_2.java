/*
 * Stand-in for a class of androidx.collection (minified) that buildNotification calls; it is
 * not served here. Only the called members, each handing on to the framework method it stands for.
 */
package k;

import android.util.ArraySet;

import java.util.AbstractSet;
import java.util.Iterator;

/** A set made with a capacity; android.util.ArraySet is final, so this one hands on to it. */
public final class c_2<E> extends AbstractSet<E> {
    private final ArraySet<E> set;

    public c_2(int capacity) {
        set = new ArraySet<>(capacity);
    }

    @Override
    public boolean add(E element) {
        return set.add(element);
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
