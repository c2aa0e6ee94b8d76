package com.privenex.taflib.types;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A map in insertion order whose values can also be reached by position.
 */
public class IndexedHashMap<K, V> extends LinkedHashMap<K, V> {

    public V get(int index) {
        return new ArrayList<>(values()).get(index);
    }
}
