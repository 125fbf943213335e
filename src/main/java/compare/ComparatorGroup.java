/*
 * Compares track maps with the rule picked by an id given at construction; only id 2 exists, which
 * compares the "title" entries.
 */
package compare;

import java.util.Comparator;
import java.util.Map;

public final class ComparatorGroup implements Comparator<Map> {
    /**
     * A map with no "title" key reads as null and sorts first; "beta" and "Beta" compare equal.
     */
    private static final Comparator<String> TITLE_ORDER = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);
    private final int id;

    public ComparatorGroup(int id) {
        this.id = id;
    }

    @Override
    public int compare(Map first, Map second) {
        // An unknown id is not caught by the constructor, only when compare first runs.
        switch (id) {
            case 2:
                // Track maps by title, ignoring case, a null title first.
                return TITLE_ORDER.compare((String) first.get("title"), (String) second.get("title"));
            default:
                throw new IllegalArgumentException("No comparator " + id);
        }
    }
}
