/*
 * Sizes a HashMap for a known entry count and fills a map from key-value pairs.
 */
package collection;

import java.util.Map;

import tuple.KeyValue;

public final class MapHelpers {
    /** A HashMap capacity that holds the expected entries without growing. */
    public static int capacityFor(int expected) {
        // For 12 entries: 12 / 0.75 = 16, cast to 16, plus 1 gives 17.
        return (int) (expected / 0.75f) + 1;
    }

    public static void putAll(Map map, KeyValue[] pairs) {
        // A later pair with a key already present replaces the earlier value.
        for (KeyValue pair : pairs) {
            map.put(pair.key, pair.value);
        }
    }
}
