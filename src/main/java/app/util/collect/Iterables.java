/*
 * Fetches the element at position i of any Iterable, handing non-list input to
 * Iterators.getElement with a fresh iterator.
 */
package app.util.collect;

import java.util.List;

import app.checks.Preconditions;

public final class Iterables 
{
    // lists are indexed directly, other iterables are walked
    public static <T> T getElement(Iterable<T> iterable, int i) 
    {
        Preconditions.checkNotNull(iterable);
        if (iterable instanceof List) 
        {
            return ((List<T>) iterable).get(i);
        }
        return Iterators.getElement(iterable.iterator(), i);
    }
	
}
