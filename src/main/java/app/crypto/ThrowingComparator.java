/*
 * Comparator whose compare never returns: it throws whatever a_2.c builds from the first argument
 * and ignores the second.
 */
package app.crypto;

import java.util.Comparator;

public final class ThrowingComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        throw org.bouncycastle.jcajce.provider.asymmetric.a_2.c(first);
    }
}
