package com.talromex.mway.mobilepartner.model;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A map that keeps insertion order, so getAt(0) is the oldest entry still present. Not
 * synchronized.
 */
public class ObservableHashMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    /**
     * Value at the given position in insertion order; throws IndexOutOfBoundsException when the
     * index is negative or not below size().
     */
    public V getAt(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size());
        }
        Iterator<V> it = values().iterator();
        for (int i = 0; i < index; i++) {
            it.next();
        }
        return it.next();
    }
}
