package ai.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/** A map of bounded size: past its capacity, the least recently used entry goes. */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

    private final int capacity;

    public LRUCache(int capacity) {
        // Access order, so get() makes an entry the most recently used.
        super(16, 0.75f, true);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > capacity;
    }
}
