/*
 * Shares four generic fields among three uses, each set up by its own constructor. When built over
 * an OrderedMap, it walks the slots whose key is non-negative, checks modCount before removing and
 * resyncs it afterwards. When built with a class, index is the view tag key, lastReturned is the
 * lowest SDK level at which the subclass's own tag methods run, and expectedModCount is passed to
 * the accessibility notification. getShortAt instead reads target as a ByteBuffer, using
 * lastReturned as the base offset and expectedModCount as the count.
 */
package view.accessibility

import pool.ObjectPool
import android.os.Build
import android.view.View
import java.nio.ByteBuffer
import java.util.ConcurrentModificationException
import collection.OrderedMap
import compat.AccessibilityDelegateCompat
import compat.AccessibilityDelegateWrapper
import compat.AccessibilityViewCompat

/** A base iterator that provides common implementation for logic interacting with the [View] tag */
internal abstract class ViewTagIterator {
    var index = 0
    var lastReturned = 0
    var expectedModCount = 0
    var target: Any? = null

    /**
     * Only makes sure ObjectPool.instance exists, creating one with 5 when it is absent; all
     * fields keep their defaults.
     */
    constructor() {
        // Creates the shared pool on first use.
        if (ObjectPool.instance == null) {
            ObjectPool.instance = ObjectPool(5)
        }
    }

    /**
     * A lastReturned of -1 means no element has been returned yet, so remove fails until one has
     * been.
     */
    constructor(target: OrderedMap<*, *>) {
        this.target = target
        lastReturned = -1
        expectedModCount = target.modCount
        skipEmptySlots()
    }

    constructor(fromIndex: Int, target: Class<*>, transition: Int, changingBars: Int) {
        index = fromIndex
        this.target = target
        expectedModCount = transition
        lastReturned = changingBars
    }

    /**
     * Indexes at or past the count give 0; for example, with base 8 and count 4, getShortAt(2)
     * reads the short at byte 10 and getShortAt(4) returns 0.
     */
    fun getShortAt(index: Int): Int {
        return if (index < expectedModCount) {
            (target as ByteBuffer).getShort(lastReturned + index).toInt()
        } else {
            0
        }
    }

    fun checkForComodification() {
        if ((target as OrderedMap<*, *>).modCount != expectedModCount) {
            throw ConcurrentModificationException()
        }
    }

    fun skipEmptySlots() {
        val map = target as OrderedMap<*, *>
        val keys = map.keys
        val size = map.size
        // Stops at size, so a map whose keys are all negative leaves index equal to size and
        // hasNext false.
        while (index < size && keys[index] < 0) {
            index++
        }
    }

    fun setTagValue(view: View, newValue: Any?) {
        if (Build.VERSION.SDK_INT >= lastReturned) {
            writeTag(view, newValue)
        } else {
            val value =
                if (Build.VERSION.SDK_INT >= lastReturned) {
                    readTag(view)
                } else {
                    val tag = view.getTag(index)
                    // A tag of any other type counts as null when it is compared.
                    if ((target as Class<*>).isInstance(tag)) tag else null
                }
            // The delegate, the tag and the notification are touched only when shouldUpdateTag
            // approves the change.
            if (shouldUpdateTag(value, newValue)) {
                val frameworkDelegate = AccessibilityViewCompat.getAccessibilityDelegate(view)
                val wrapperCompat =
                    when (frameworkDelegate) {
                        null -> null
                        is AccessibilityDelegateWrapper -> frameworkDelegate.compat
                        else -> AccessibilityDelegateCompat(frameworkDelegate)
                    }
                // Reuses the compat inside an existing wrapper, wraps a plain framework delegate,
                // or creates a fresh one when none is set, so a delegate is always installed
                // before the tag changes.
                val delegate =
                    wrapperCompat ?: AccessibilityDelegateCompat()
                AccessibilityViewCompat.setAccessibilityDelegate(view, delegate)
                view.setTag(index, newValue)
                AccessibilityViewCompat.notifyAccessibilityDelegateChanged(expectedModCount, view)
            }
        }
    }

    operator fun hasNext(): Boolean = index < (target as OrderedMap<*, *>).size

    fun remove() {
        val target = target as OrderedMap<*, *>
        checkForComodification()
        // Rejects a remove before any element has been returned, and a second remove in a row,
        // because the reset below puts lastReturned back to -1.
        if (lastReturned == -1) {
            throw IllegalStateException("Call next() before removing element from the iterator.")
        }
        target.ensureMutable()
        target.removeAt(lastReturned)
        lastReturned = -1
        // Resyncs with the map's new modCount so this iterator's own removal does not trip the
        // comodification check.
        expectedModCount = target.modCount
    }

    abstract fun readTag(view: View): Any?

    abstract fun writeTag(view: View, tagValue: Any?)

    abstract fun shouldUpdateTag(current: Any?, value: Any?): Boolean
}
