/*
 * Predicate matching a ResolveInfo whose activity class name equals the
 * ForwardIntentToManagedProfile class. A null activityInfo or name throws rather than returning
 * false.
 */
package app.resolver;

import android.content.pm.ResolveInfo;

import java.util.function.Predicate;

public final class ForwardIntentFilter implements Predicate {

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        return ((ResolveInfo) obj).activityInfo.name.equals("com.android.internal.app.ForwardIntentToManagedProfile");
    }
}
