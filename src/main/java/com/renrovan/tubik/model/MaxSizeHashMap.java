package com.renrovan.tubik.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map in insertion order that drops its eldest entry once it holds more than maxSize.
 */
public class MaxSizeHashMap<K, V> extends LinkedHashMap<K, V> {
    private final int maxSize;

    public MaxSizeHashMap(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
