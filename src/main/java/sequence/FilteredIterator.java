/*
 * Walks a FilteredSequence's source lazily, keeping only items whose predicate result equals
 * sendWhen; hasNext reads ahead to the next match and next hands it out.
 */
package sequence;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class FilteredIterator implements Iterator<Object> {
    private final FilteredSequence sequence;
    private final Iterator<?> source;
    private Object nextItem;
    /**
     * True while nextItem holds a match not yet returned, so repeated hasNext calls skip nothing.
     */
    private boolean found;

    public FilteredIterator(FilteredSequence sequence) {
        this.sequence = sequence;
        this.source = sequence.source.iterator();
    }

    @Override
    public boolean hasNext() {
        while (!found && source.hasNext()) {
            Object item = source.next();
            // The predicate must return a Boolean; a null result fails when unboxed for this
            // compare.
            if ((Boolean) sequence.predicate.apply(item) == sequence.sendWhen) {
                nextItem = item;
                found = true;
            }
        }
        return found;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Clearing the flag makes the next hasNext read past the item just returned.
        found = false;
        return nextItem;
    }
}
