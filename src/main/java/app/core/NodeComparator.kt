/*
 * Orders values by kind: kind 0 casts both to Node and ranks by depth, while any other kind
 * compares CodecEntry sortKey values through Comparisons.compareValues.
 */
package app.core

import app.codec.CodecEntry
import app.compare.Comparisons

class NodeComparator(
    @JvmField val kind: Int,
) : Comparator<Any?> {

    override fun compare(first: Any?, second: Any?): Int = when (kind) {
        0 -> {
            val n1 = first as Node
            val n2 = second as Node
            val primary = n1.depth.compareTo(n2.depth)
            // Equal depths fall back to hashCode order.
            if (primary != 0) primary else (n1.hashCode().compareTo(n2.hashCode()))
        }
        else -> {
            val c1 = first as CodecEntry
            val c2 = second as CodecEntry
            Comparisons.compareValues(c1.sortKey, c2.sortKey)
        }
    }
}
