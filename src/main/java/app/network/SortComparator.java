/*
 * Comparator whose kind picks the sort key: kind 0 orders ClassDesc values by the string form of
 * their descriptor name, any other kind orders NamedMember values by getName through Lookup.
 */
package app.network;

import members.NamedMember;

import symbols.Lookup;

import java.util.Comparator;

public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            case 0:
                // Both arguments must be ClassDesc here, or the casts throw ClassCastException.
                return ordering.Comparisons.compareValues(naming.DescriptorNames.nameOf((descriptors.ClassDesc) first).asString(), naming.DescriptorNames.nameOf((descriptors.ClassDesc) second).asString());
            default:
                // Both arguments must be NamedMember values that also implement Lookup.
                return ordering.Comparisons.compareValues(((Lookup) (NamedMember) first).getName(), ((Lookup) (NamedMember) second).getName());
        }
    }
}
