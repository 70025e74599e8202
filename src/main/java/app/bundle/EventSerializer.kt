/*
 * Gives one class, picked by its integer kind, that answers many interface methods with fixed
 * results (UNKNOWN constants, -1, an empty list, empty bodies), and a companion that packs events
 * and a timestamp into marshalled Parcel bytes. e() is the one method that touches shared state:
 * it sets the Q3.b_2 fields once, under two nested locks.
 */
package app.bundle

import B1.d2_2
import O0.G2
import P7.Q_2
import S.A_2
import S.B_2
import S.C_2
import S.f1_2
import S.w_2
import S.y_2
import Wa.J_2
import android.os.Bundle
import android.os.Parcel
import android.os.SystemClock
import kotlin.collections.P_2
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import java.util.concurrent.Executor

class EventSerializer(val kind: Int) :
    G2,
    P3.m,
    C_2,
    J_2,
    i3.b_2,
    ec.b_2,
    yd.t_2,
    v.b_2 {

    /**
     * The discriminator is never read; every instance built this way has kind 10, so toString uses
     * the default.
     */
    constructor(discriminator: String) : this(10)

    /**
     * None of the five maps is stored; the result is only an instance with kind 11.
     */
    constructor(
        class2ContextualFactory: P_2,
        polyBase2Serializers: P_2,
        polyBase2DefaultSerializerProvider: P_2,
        polyBase2NamedSerializers: P_2,
        polyBase2DefaultDeserializerProvider: P_2,
    ) : this(11)

    override fun a(): B_2 = B_2.UNKNOWN

    override fun accept(o: Any?) {}

    override fun c(): f1_2 = f1_2.b

    @Suppress("UNCHECKED_CAST")
    override fun d(stream: hb.a_2): Any =
        flow(Y9.b_2(stream, null) as suspend FlowCollector<Any?>.() -> Unit)

    override fun e() {
        // The outer lock covers the whole call, so two threads cannot both pass the check below
        // and each compute a time. The inner lock is held around the read of c and around the
        // writes of c and d.
        synchronized(Q3.b_2.a) {
            val lock = Q3.b_2.b
            synchronized(lock) {
                if (Q3.b_2.c) {
                    // Once c is true, later calls return here, so d keeps the first value stored.
                    return
                }
            }
            // Q3.b_2.a() runs outside the inner lock but still inside the outer one.
            val time = Q3.b_2.a()
            synchronized(lock) {
                SystemClock.elapsedRealtime()
                Q3.b_2.d = time
                Q3.b_2.c = true
            }
        }
    }

    override fun f(): y_2 = y_2.UNKNOWN

    override fun g() {}

    override fun h(): A_2 = A_2.UNKNOWN

    override fun l(): w_2 = w_2.UNKNOWN

    override fun toBundle(): Bundle = Bundle().apply {
        putInt("androidx.browser.trusted.displaymode.KEY_ID", 0)
    }

    /**
     * Only kind 9 gives "EmptyConsumer", and neither secondary constructor produces kind 9.
     */
    override fun toString(): String = when (kind) {
        9 -> "EmptyConsumer"
        else -> super.toString()
    }

    override fun getTimestamp(): Long = -1L

    fun emptyEntries(): List<Any> = emptyList()

    fun executorEntries(
        dispatcher: Executor,
    ): List<Any> = listOf(zf.s_2(dispatcher))

    companion object {
        /** Writes the converted events and the timestamp into a bundle and marshals it. */
        @JvmStatic
        fun toParcelBytes(timestamp: Long, events: Q_2): ByteArray {
            val converter = d2_2(11)
            // Each event must convert to a Bundle or the cast throws ClassCastException; the list
            // keeps the order in which events are iterated.
            val mapped = events.map { converter.apply_2(it) as Bundle }
            val bundle = Bundle().apply {
                putParcelableArrayList("c", ArrayList(mapped))
                putLong("d", timestamp)
            }
            // The byte array is taken before recycle(), because the Parcel goes back to the pool
            // afterwards and must not be read again.
            val parcel = Parcel.obtain()
            parcel.writeBundle(bundle)
            val bytes = parcel.marshall()
            parcel.recycle()
            return bytes
        }

        @JvmStatic
        fun checkSerializers(
            self: EventSerializer,
            kClass: Pc.d_2,
        ) {
            // Only the parameters are checked for null.
        }
    }
}
