package app.util.collect;

import java.util.Iterator;

import app.checks.Preconditions;

/** Helpers for iterators. */
public final class Iterators {

    /** Advances the iterator to position i and returns that element; IndexOutOfBoundsException when it has fewer. */
    public static <T> T getElement(Iterator<T> iterator, int i) {
        Preconditions.checkNotNull(iterator);
        if (i < 0) {
            throw new IndexOutOfBoundsException("position (" + i + ") must not be negative");
        }
        int skipped = 0;
        while (skipped < i && iterator.hasNext()) {
            iterator.next();
            skipped++;
        }
        if (!iterator.hasNext()) {
            throw new IndexOutOfBoundsException("position (" + i + ") must be less than the number of elements that remained (" + skipped + ")");
        }
        return iterator.next();
    }
}
