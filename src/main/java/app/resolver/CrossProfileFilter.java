/*
 * Predicate on ResolveInfo that matches entries which isCrossProfileIntentForwarderActivity
 * reports as cross-profile forwarders; other objects fail the cast.
 */
package app.resolver;

import android.content.pm.ResolveInfo;

import java.util.function.Predicate;

public final class CrossProfileFilter implements Predicate {
    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        return ((ResolveInfo) obj).isCrossProfileIntentForwarderActivity();
    }
}
