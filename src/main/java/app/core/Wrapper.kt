/*
 * Wraps one target object whose role is chosen by kind: a growable list, a depth-sorted node set,
 * a lock, a span matcher's string, a capture host or a web message listener. Each method casts
 * target to the type it needs, so only methods matching how the instance was built will work, and
 * others fail with ClassCastException.
 */
package app.core

import android.text.TextUtils
import androidx.appcompat.widget.r_2
import androidx.compose.runtime.A1_2
import androidx.compose.runtime.B_2
import app.camera4.CaptureSequence
import app.capture.CaptureHost
import app.diagnostics.Preconditions
import app.lazyinit.LazyFactory
import app.reflect.BoundaryReflection
import app.text.Loader
import app.text.SpanMatch
import app.text.SpanMatcher
import app.ui.ConstantBoolState
import app.ui.StateUpdatingCallback
import app.util.ResultProvider
import app.webkit.WebMessageListener
import app.webkit.internal.WebMessageAdapter
import app.webkit.internal.WebMessagePortWrapper
import java.lang.reflect.InvocationHandler
import java.util.Collections
import java.util.concurrent.locks.ReentrantLock
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageCallbackBoundaryInterface

// kind selects which role target plays (depth-sorted set, list, lock, listener, ...)
open class Wrapper(
    @JvmField var target: Any?,
    @JvmField val kind: Int,
) : ResultProvider, SpanMatcher, r_2, WebMessageCallbackBoundaryInterface {
    /**
     * Kind 11 backs addItem and addAllSpread with a list presized to initialCapacity.
     */
    constructor(initialCapacity: Int) : this(ArrayList<Any?>(initialCapacity), 11)
    
    /**
     * Kind 5 leaves target null, kind 12 fills it from LazyFactory, and any other kind gets an
     * empty DepthSortedSet ordered by NodeOrdering.DEFAULT.
     */
    constructor(marker: Byte, kind: Int) : this(null, kind) {
        when (kind) {
            5 -> {}
            12 -> target = LazyFactory.create(io.flutter.plugins.sharedpreferences.a_2(this))
            else -> target = DepthSortedSet(NodeOrdering.DEFAULT)
        }
    }
    
    constructor(lock: ReentrantLock) : this(null, 3) {
        target = lock
    }
    
    override fun matchSpan(ss: CharSequence, start: Int, end: Int, spanMatch: SpanMatch): Boolean {
        if (TextUtils.equals(ss.subSequence(start, end), (target as String))) {
            // Keeps the low two bits, sets the bit valued 4 and clears the rest; for example 9
            // becomes 4 or 1, which is 5.
            spanMatch.spanSequence = 4 or (spanMatch.spanSequence and 3)
            return false
        }
        return true
    }

    
    fun addItem(item: Any?) {
        (target as ArrayList<Any?>).add(item)
    }
    
    fun addAllSpread(spread: Any?) {
        val list = target as ArrayList<Any?>
        spread ?: return
        // A null spread adds nothing. Collection is tested before Iterable so collections use one
        // addAll, arrays are pre-sized before copying, and unknown types throw.
        when (spread) {
            is Array<*> -> {
                if (spread.isNotEmpty()) {
                    list.ensureCapacity(list.size + spread.size)
                    Collections.addAll(list, *spread)
                }
            }
            is Collection<*> -> list.addAll(spread as Collection<Any?>)
            is Iterable<*> -> spread.forEach { list.add(it) }
            
            is Iterator<*> -> {
                while (spread.hasNext()) list.add(spread.next())
            }
            else -> throw UnsupportedOperationException("Don't know how to spread ${spread.javaClass}")
        }
    }
    
    fun addNode(node: Node) {
        // Both add and remove check attachment through Preconditions.fail before touching the set.
        if (!node.isAttached) Preconditions.fail("DepthSortedSet.add called on an unattached node")
        (target as DepthSortedSet).add(node)
    }
    
    fun createDeferredState(): A1_2 {
        val loader = Loader.getInstance()
        // A load state of 1 yields a constant true state; otherwise a state starting at false is
        // handed, with this wrapper, to a StateUpdatingCallback registered on the loader.
        return if (loader.getLoadState() == 1) {
            ConstantBoolState(true)
        } else {
            B_2.r(false).also { loader.registerInitCallback(StateUpdatingCallback(it, this)) }
        }
    }
    
    fun removeCaptureSequence(captureSequence: CaptureSequence) {
        // Retained sequences stay listed; others are removed while holding the list's monitor, so
        // the removal is serialized with other code locking that list.
        if (!captureSequence.retained) {
            val captureHost = target as CaptureHost
            synchronized(captureHost.captureSequences) {
                captureHost.captureSequences.remove(captureSequence)
            }
        }
    }
    
    fun removeNode(node: Node): Boolean {
        if (!node.isAttached) Preconditions.fail("DepthSortedSet.remove called on an unattached node")
        return (target as DepthSortedSet).remove(node)
    }

    /**
     * Hands back the wrapper itself as the result.
     */
    override fun getResult(): Any = this
    
    override fun getSupportedFeatures(): Array<String> = arrayOf("WEB_MESSAGE_CALLBACK_ON_MESSAGE")
    
    /**
     * lock and unlock need target to be the ReentrantLock set by the lock constructor.
     */
    override fun lock() = (target as ReentrantLock).lock()
    
    override fun onMessage(
        portHandler: InvocationHandler, messageHandler: InvocationHandler
    ) {
        val messageBoundaryInterface = BoundaryReflection.castTo(WebMessageBoundaryInterface::class.java, messageHandler) as WebMessageBoundaryInterface
        // Messages the adapter cannot convert are dropped without reaching the listener.
        val message = WebMessageAdapter.fromBoundaryInterface(messageBoundaryInterface) ?: return
        (target as WebMessageListener).onMessage(WebMessagePortWrapper(portHandler), message)
    }
    
    override fun toString(): String {
        return when (kind) {
            // Only kind 0 delegates to the set's own text; other kinds use the default toString.
            0 -> (target as DepthSortedSet).toString()
            else -> super.toString()
        }
    }
    
    override fun unlock() = (target as ReentrantLock).unlock()
}
