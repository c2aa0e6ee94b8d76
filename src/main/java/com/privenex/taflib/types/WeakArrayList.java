package com.privenex.taflib.types;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list that holds its items weakly; collected items drop out. Iteration runs over a copy, so
 * items may be added or removed while iterating.
 */
public class WeakArrayList<T> implements Iterable<T> {
    private final List<WeakReference<T>> mItems = new ArrayList<>();

    public synchronized void addUnique(T item) {
        if (!items().contains(item))
            mItems.add(new WeakReference<>(item));
    }

    public synchronized void remove(T item) {
        for (Iterator<WeakReference<T>> it = mItems.iterator(); it.hasNext(); ) {
            T current = it.next().get();
            if (current == null || current == item)
                it.remove();
        }
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return items().iterator();
    }

    private List<T> items() {
        List<T> items = new ArrayList<>();
        for (WeakReference<T> ref : mItems) {
            T item = ref.get();
            if (item != null)
                items.add(item);
        }
        return items;
    }
}
