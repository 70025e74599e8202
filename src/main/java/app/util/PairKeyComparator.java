/*
 * Orders Pair objects by their first component, cast to String, using Comparisons.compareValues.
 */
package app.util;

import app.sorting.Comparisons;

import java.util.Comparator;

import kotlin.Pair;

public final class PairKeyComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return Comparisons.compareValues((String) ((Pair) obj).a, (String) ((Pair) obj2).a);
    }
}
