/*
 * A lazy filter over an Iterable: each iterator() call starts a fresh FilteredIterator on a new
 * source iterator, so nothing is tested until iteration, and the sequence can be walked again when
 * its source can. FilteredIterator reads the package-private fields directly.
 */
package sequence;

import java.util.Iterator;
import java.util.function.Function;

/** The source's elements whose predicate result equals sendWhen. */
public final class FilteredSequence implements Iterable<Object> {
    final Iterable<?> source;
    final boolean sendWhen;
    final Function predicate;

    public FilteredSequence(Iterable<?> source, boolean sendWhen, Function predicate) {
        this.source = source;
        this.sendWhen = sendWhen;
        this.predicate = predicate;
    }

    @Override
    public Iterator<Object> iterator() {
        return new FilteredIterator(this);
    }
}
