package epos.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache that keeps the most recently used entries up to its size.
 */
public class CacheMap<K, V> {

    private int cacheSize;

    /**
     * Access order: get and put move an entry to the end, so iteration starts at the least
     * recently used entry.
     */
    private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>(16, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            // Checked after each put, keeping at most cacheSize entries. With size 0, every new
            // entry is dropped at once.
            return size() > cacheSize;
        }
    };

    public CacheMap(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized V put(K key, V value) {
        return map.put(key, value);
    }

    /**
     * A smaller size drops the least recently used entries at once.
     */
    public synchronized void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
        java.util.Iterator<K> keys = map.keySet().iterator();
        // For example, 5 entries and a new size of 3 remove the 2 least recently used.
        while (map.size() > cacheSize && keys.hasNext()) {
            keys.next();
            keys.remove();
        }
    }
}
