/*
 * Shows that reading an entry protects it from eviction: after get(1L), adding a third entry to a
 * cache of two drops key 2 instead.
 */
package ai.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LRUCacheTest {

    @Test
    public void theLeastRecentlyUsedEntryGoesPastCapacity() {
        LRUCache<Long, String> cache = new LRUCache<>(2);
        cache.put(1L, "one");
        cache.put(2L, "two");
        cache.get(1L);
        cache.put(3L, "three");

        assertNull(cache.get(2L));
        assertEquals("one", cache.get(1L));
        assertEquals("three", cache.get(3L));
    }
}
