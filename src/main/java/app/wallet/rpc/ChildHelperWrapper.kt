/*
 * Serves several unrelated roles chosen by the constructor, which sets kind and fills the untyped
 * slots source, state and store that later methods cast back. With the cue-list constructor (kind
 * 6) it answers timed-cue queries from start/end times kept in pair order in state and sorted in
 * store. With the adapter constructor (kind 5) it maps visible child indices of a RecyclerView to
 * raw positions through the object in state and a hidden-view list in store, and moves
 * accessibility importance as views are hidden or shown. The companion turns an RpcRequest into a
 * WalletRequest by method name. Calling a method meant for another kind fails with
 * ClassCastException on the casts.
 */
package app.wallet.rpc

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.b_2
import callbacks.IndexedCallback
import captions.TimedCues
import checks.Qualifiers
import com.valtatix.android.internal.common.model.AppMetaData
import app.lazy.scroll.CompatAdapter
import cue.TextCue
import cuetiming.HashableHelper
import deferred.Lazies
import di.Container
import ethereum.Animation2
import ethereum.CameraFlowTask
import ethereum.CameraRegistry
import ethereum.FormatSettings
import ethereum.NativeCurrency
import ethereum.SendTransactionRequest
import ethereum.SignTransactionRequest
import ethereum.SignTypedDataV3Request
import ethereum.SignTypedDataV4Request
import ethereum.SwitchChainRequest
import ethereum.TextFormatter
import ethereum.WalletRequest
import extensions.empty
import holders.Cells
import links.UriWatcher
import ordering.IndexedComparator
import org.json.JSONArray
import platform.RuntimePlatform
import pooling.ObjectPool
import request.RpcRequest
import resources.ManagedResource
import resources.ResourceCloser
import search.BinarySearch
import service.ReceiveServiceMethodFactory
import service.SendServiceMethodFactory
import support.CapacityStore
import tracing.Tracer
import java.math.BigDecimal
import java.math.BigInteger
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class ChildHelperWrapper : TimedCues {

    // Identifies which constructor built this instance.
    @JvmField
    val kind: Int

    /**
     * Its type depends on kind: receive factory (4), value cell (1), HashMap (3), UriWatcher (0),
     * sorted LongArray of cue times (6), ObjectPool (2) or the ArrayList of hidden views (5).
     */
    @JvmField
    val store: Any?

    @JvmField
    var source: Any? = null

    /**
     * Like source, state is cast by each method to whatever its constructor stored, and stays null
     * for kind 2, so only the kind-matching methods may touch it.
     */
    @JvmField
    var state: Any? = null

    /**
     * Kind 4 keeps the platform and both factories, one per slot, and does nothing further with
     * them here.
     */
    constructor(
        runtimePlatform: RuntimePlatform,
        sendServiceMethodFactory: SendServiceMethodFactory,
        receiveServiceMethodFactory: ReceiveServiceMethodFactory
    ) {
        kind = 4
        source = runtimePlatform
        state = sendServiceMethodFactory
        store = receiveServiceMethodFactory
    }

    /**
     * Kind 1 pairs the resource with a cell holding 1 and a cell holding the shared ResourceCloser
     * instance.
     */
    constructor(resource: ManagedResource) {
        kind = 1
        val defaultFinalizer = ResourceCloser.instance
        source = resource
        state = Cells.intCell(1)
        store = Cells.valueCell(defaultFinalizer)
    }

    /**
     * Kind 3 keeps the container with an empty concurrent map in state and an empty plain HashMap
     * in store.
     */
    constructor(koin: Container) {
        kind = 3
        source = koin
        state = ConcurrentHashMap<Any, Any>()
        store = HashMap<Any?, Any?>()
    }

    constructor(context: Context, data: AppMetaData) {
        kind = 0
        source = CapacityStore(16, false)
        // The holder is not fetched here; Lazies wraps ServiceProvider, which resolves a
        // RepositoryHolder from the container when invoked.
        state = Lazies.create(ServiceProvider)
        val uri = Uri.parse(data.url)
        val callback = IndexedCallback(this, 12)
        store = UriWatcher(uri, context, callback)
    }

    /**
     * Every element must be a HashableHelper or the cast throws; source is an unmodifiable copy,
     * so later changes to the caller's list are not seen.
     */
    constructor(cues: ArrayList<*>) {
        kind = 6
        source = Collections.unmodifiableList(ArrayList<Any?>(cues))
        // Slot 2i holds the dueDate of cue i and slot 2i+1 its dueTime, in input order; cuesAt
        // relies on this pairing.
        state = LongArray(cues.size * 2)
        for (i in cues.indices) {
            val cue = cues[i] as HashableHelper
            val times = state as LongArray
            times[2 * i] = cue.dueDate
            times[2 * i + 1] = cue.dueTime
        }
        val allTimes = state as LongArray
        // Sorting a copy keeps state pair-aligned while store gets every time in order, duplicates
        // kept; for cues (0,5) and (2,3), state is [0,5,2,3] and store is [0,2,3,5].
        store = Arrays.copyOf(allTimes, allTimes.size)
        Arrays.sort(store as LongArray)
    }

    /**
     * Kind 2 only builds a pool of size 4; source and state stay null.
     */
    constructor() {
        kind = 2
        store = ObjectPool(4)
    }

    /**
     * Kind 5 starts with no hidden views; the adapter's target must be a RecyclerView for every
     * child method below.
     */
    constructor(adapter: CompatAdapter) {
        kind = 5
        source = adapter
        state = b_2()
        store = ArrayList<View>()
    }

    /**
     * Searches the sorted times in store; a result equal to the array size means the search ran
     * past the last stored time, and that becomes -1.
     */
    override fun nextEventIndex(timeUs: Long): Int {
        val times = store as LongArray
        val index = BinarySearch.ceilIndex(times, timeUs, false)
        return if (index < times.size) {
            index
        } else -1
    }

    /**
     * Scans every cue in input order, so the cost grows with the cue count; cues with a set line
     * are returned as they are, ahead of the rebuilt ones.
     */
    override fun cuesAt(timeUs: Long): List<Any?> {
        val items = source as List<*>
        val texts = ArrayList<Any?>()
        val textsToHoistMin = ArrayList<HashableHelper>()
        for (i in items.indices) {
            val itemsDate = state as LongArray
            // The range is half-open: for a pair (2,3), time 2 matches and time 3 does not.
            if (itemsDate[2 * i] <= timeUs && timeUs < itemsDate[2 * i + 1]) {
                val text = items[i] as HashableHelper
                // -Float.MAX_VALUE marks a cue with no line; such cues are set aside and rebuilt
                // below rather than returned as is.
                if (text.params.line == -Float.MAX_VALUE) {
                    textsToHoistMin.add(text)
                } else {
                    texts.add(text.params)
                }
            }
        }
        // The order left by this sort decides which cue gets which line: the first gets -1, the
        // next -2, and so on.
        Collections.sort(textsToHoistMin, IndexedComparator(1))
        // Cues without a set line are re-created with consecutive negative lines.
        for (i in textsToHoistMin.indices) {
            val text = textsToHoistMin[i].params
            texts.add(
                TextCue(
                    text.text,
                    text.alignmentLayout,
                    text.alignmentLayout2,
                    text.bitmap,
                    -1 - i,
                    1,
                    text.textColor,
                    text.lineColor,
                    text.textSize,
                    text.lineHeight,
                    text.lineSpacingMultiplier,
                    text.lineSpacingAddition,
                    text.includeFontPadding,
                    text.width,
                    text.height,
                    text.shadowLayer,
                    text.shadowOffset,
                    text.bitmapHeight
                )
            )
        }
        return texts
    }

    /**
     * Both checks run before the read, so an index outside [0, eventCount()) fails in Qualifiers
     * rather than with an array index error.
     */
    override fun eventTime(index: Int): Long {
        val times = store as LongArray
        Qualifiers.checkArgument(index >= 0)
        Qualifiers.checkArgument(index < times.size)
        return times[index]
    }

    /**
     * Start and end times are both counted, so two cues give 4 events.
     */
    override fun eventCount(): Int {
        return (store as LongArray).size
    }

    /**
     * A negative index appends after the last raw child; otherwise the visible index is mapped
     * first, so hidden children are skipped when placing the view.
     */
    fun addView(view: View, index: Int, hidden: Boolean) {
        val recyclerView = (source as CompatAdapter).target as RecyclerView
        val offset = if (index < 0) {
            recyclerView.childCount
        } else {
            offsetFor(index)
        }
        (state as b_2).e(offset, hidden)
        // The view is added to the hidden list and its accessibility is changed before it joins
        // the RecyclerView.
        if (hidden) {
            hide(view)
        }
        recyclerView.addView(view, offset)
        RecyclerView.I(view)
    }

    /**
     * Same placement rules as addView, but for a view that was detached earlier; it is re-attached
     * at the computed offset instead of being added anew.
     */
    fun attachView(view: View, index: Int, params: ViewGroup.LayoutParams, hidden: Boolean) {
        val recyclerView = (source as CompatAdapter).target as RecyclerView
        val offset = if (index < 0) {
            recyclerView.childCount
        } else {
            offsetFor(index)
        }
        (state as b_2).e(offset, hidden)
        if (hidden) {
            hide(view)
        }
        val holder = RecyclerView.I(view)
        if (holder != null) {
            // Attaching is only allowed when holder.j() or holder.o() is true; otherwise this
            // throws with the holder and the RecyclerView state in the message.
            if (!holder.j() && !holder.o()) {
                throw IllegalArgumentException("Called attach on a child which is not detached: " + holder + recyclerView.y())
            }
            // Clears bit 0x100, the same value detachView sets with holder.a(256), so a detach
            // followed by an attach leaves the bit as before.
            holder.j = holder.j and 0x100.inv()
        }
        RecyclerView.a(recyclerView, view, offset, params)
    }

    /**
     * The object in state is told first, then the holder is checked and flagged, and only then
     * does the RecyclerView drop the child at that offset.
     */
    fun detachView(index: Int) {
        val offset = offsetFor(index)
        (state as b_2).f(offset)
        val recyclerView = (source as CompatAdapter).target as RecyclerView
        val child = recyclerView.getChildAt(offset)
        if (child != null) {
            val holder = RecyclerView.I(child)
            if (holder != null) {
                // Detaching twice throws unless holder.o() is true.
                if (holder.j() && !holder.o()) {
                    throw IllegalArgumentException("called detach on an already detached child " + holder + recyclerView.y())
                }
                holder.a(256)
            }
        }
        RecyclerView.c(recyclerView, offset)
    }

    /**
     * Takes a visible index; hidden children are skipped by offsetFor, and -1 from it passes
     * straight to getChildAt.
     */
    fun childAt(index: Int): View? {
        val offset = offsetFor(index)
        return ((source as CompatAdapter).target as RecyclerView).getChildAt(offset)
    }

    /**
     * Example: 10 raw children with 2 in the hidden list give 8.
     */
    fun visibleChildCount(): Int {
        return ((source as CompatAdapter).target as RecyclerView).childCount - (store as ArrayList<*>).size
    }

    // Maps an index among visible children to a raw child index, skipping hidden ones.
    fun offsetFor(index: Int): Int {
        val bucket = state as b_2
        // Negative indices map to -1 without consulting the RecyclerView.
        if (index < 0) {
            return -1
        }
        val childCount = ((source as CompatAdapter).target as RecyclerView).childCount
        // Starts at the index itself, since the raw offset can never be below the visible index,
        // and then jumps forward by the gap.
        var offset = index
        while (offset < childCount) {
            // Converges when offset minus bucket.b(offset) equals index; for example, if b(2) and
            // b(3) both return 1, index 2 gives diff 1 at offset 2 and diff 0 at offset 3.
            val diff = index - (offset - bucket.b(offset))
            if (diff == 0) {
                // After a match, positions where bucket.d is true are stepped over, so the result
                // lands on the next position where d is false.
                while (bucket.d(offset)) {
                    offset++
                }
                return offset
            }
            offset += diff
        }
        // Reached when the index is beyond the children the loop can reach.
        return -1
    }

    /**
     * Raw access: hidden children are included and no index mapping is done.
     */
    fun rawChildAt(index: Int): View? {
        return ((source as CompatAdapter).target as RecyclerView).getChildAt(index)
    }

    /**
     * Counts hidden children too; compare visibleChildCount.
     */
    fun rawChildCount(): Int {
        return ((source as CompatAdapter).target as RecyclerView).childCount
    }

    /**
     * The list allows the same view twice, and unhide removes one entry per call.
     */
    fun hide(view: View) {
        (store as ArrayList<View>).add(view)
        val adapter = source as CompatAdapter
        val holder = RecyclerView.I(view)
        if (holder != null) {
            val itemView: View = holder.a
            val recyclerView = adapter.target as RecyclerView
            // A pending value in q, when not -1, is saved instead of the view's current setting,
            // so a queued change is not lost.
            val pendingState = holder.q
            if (pendingState != -1) {
                holder.p = pendingState
            } else {
                holder.p = itemView.importantForAccessibility
            }
            // When recyclerView.L() is true the change is deferred: the value goes into q and the
            // holder is queued in G1 instead of being written to the view.
            if (recyclerView.L()) {
                holder.q = 4
                recyclerView.G1.add(holder)
                return
            }
            itemView.importantForAccessibility = 4
        }
    }

    /**
     * Does nothing unless the view was in the hidden list.
     */
    fun unhide(view: View) {
        if ((store as ArrayList<View>).remove(view)) {
            val adapter = source as CompatAdapter
            val holder = RecyclerView.I(view)
            if (holder != null) {
                val recyclerView = adapter.target as RecyclerView
                val previousState = holder.p
                // Mirrors hide: the saved value is queued through q and G1 when L() is true,
                // otherwise written straight to the item view.
                if (recyclerView.L()) {
                    holder.q = previousState
                    recyclerView.G1.add(holder)
                } else {
                    val itemView: View = holder.a
                    itemView.importantForAccessibility = previousState
                }
                // The saved value is cleared once it has been restored or queued.
                holder.p = 0
            }
        }
    }

    /**
     * Only kind 5 gets a custom form: the state object's text followed by the hidden-view count.
     */
    override fun toString(): String {
        return when (kind) {
            5 -> (state as b_2).toString() + ", hidden list:" + (store as ArrayList<*>).size
            else -> super.toString()
        }
    }

    companion object {

        /**
         * Dispatches on the method string; each branch reads params as a JSON array, and any
         * method not listed throws Throwable("Unhandled method").
         */
        @JvmStatic
        @Throws(Throwable::class)
        fun parseRequest(request: RpcRequest, chainReference: String): WalletRequest {
            val method = request.method
            val params = request.params
            when (method) {
                "personal_sign" -> {
                    // Expects the message first and the address second; fewer than two elements
                    // fails on the index.
                    val input = Tracer.parseStringArray(params)
                    val stringToSign = input[0] as String
                    val address = input[1] as String
                    val stringToSign2 = stringToSign.S()
                    val address2 = address.S()
                    return CameraRegistry(address2, stringToSign2)
                }

                "eth_signTypedData_v3" -> {
                    // Both typed-data versions read the address first and the typed data second,
                    // the reverse of personal_sign.
                    val typedData1 = Tracer.parseStringArray(params)
                    val address1: String = typedData1[0] as String
                    val typedData_1: String = typedData1[1] as String
                    return SignTypedDataV3Request(
                        address1,
                        typedData_1
                    )
                }

                "eth_signTypedData_v4" -> {
                    val typedData1 = Tracer.parseStringArray(params)
                    val address1: String = typedData1[0] as String
                    val typedData_1: String = typedData1[1] as String
                    return SignTypedDataV4Request(
                        address1,
                        typedData_1
                    )
                }

                "eth_requestAccounts" -> {
                    return CameraFlowTask()
                }

                "wallet_switchEthereumChain" -> {
                    // A first element that is not a JSON object throws; a missing chainId becomes
                    // an empty string through optString.
                    val paramsObject = JSONArray(params)
                    val chainJson = paramsObject.optJSONObject(0)
                        ?: throw Throwable("Invalid json object")
                    val chainId = chainJson.optString("chainId")
                    // "0x89" becomes "89"; a value without the prefix passes through unchanged.
                    val hexWithout0x = chainId.removePrefix("0x")
                    return SwitchChainRequest(
                        hexWithout0x
                    )
                }

                "wallet_addEthereumChain" -> {
                    val paramsObject = JSONArray(params)
                    val chainJson = paramsObject.optJSONObject(0)
                        ?: throw Throwable("Invalid json object")
                    val chainId = chainJson.optString("chainId")
                    val hexWithout0x = chainId.removePrefix("0x")
                    val explorerArray = chainJson.optJSONArray("blockExplorerUrls")
                    // Missing arrays stay null here, unlike rpcUrls below, which falls back to an
                    // empty list.
                    val blockExplorerUrls = explorerArray?.let { Tracer.toStringList(it) }
                    val chainName = chainJson.optString("chainName")
                    val iconsArray = chainJson.optJSONArray("iconUrls")
                    val iconUrls = iconsArray?.let { Tracer.toStringList(it) }
                    val nativeCurrencyJson = chainJson.optJSONObject("nativeCurrency")
                    val nativeCurrency = nativeCurrencyJson?.let {
                        val name = it.optString("name")
                        val symbol = it.optString("symbol")
                        // optInt yields 0 when decimals is absent.
                        val decimals = it.optInt("decimals")
                        NativeCurrency(
                            name,
                            symbol,
                            decimals
                        )
                    }
                    val rpcUrlsJsonArray = chainJson.optJSONArray("rpcUrls")
                    val rpcUrls = rpcUrlsJsonArray?.let { Tracer.toStringList(it) } ?: emptyList()
                    return Animation2(
                        hexWithout0x,
                        blockExplorerUrls,
                        chainName,
                        iconUrls,
                        nativeCurrency,
                        rpcUrls
                    )
                }

                "eth_sendTransaction" -> {
                    val paramsObject = JSONArray(params)
                    val param = paramsObject.optJSONObject(0) ?: throw Throwable(
                        "Invalid json object"
                    )
                    // from, value and data are required: getString throws when one is missing, and
                    // that error leaves this method.
                    val from = param.getString("from")
                    // Each optional field uses a try/catch, so a missing key becomes null instead
                    // of failing the request.
                    val to = try {
                        param.getString("to")
                    } catch (e: Throwable) {
                        null
                    }
                    val value = param.getString("value")
                    val data = param.getString("data")
                    val nonce: String? = try {
                        param.getString("nonce")
                    } catch (e: Throwable) {
                        null
                    }
                    val nonceHex = nonce?.removePrefix("0x")
                    val nonceInt = nonceHex?.let {
                        // The nonce is read as hex after the 0x prefix is stripped, so "0x1a"
                        // gives 26.
                        BigInteger(it, 16).toInt()
                    }
                    val gasPrice: String? = try {
                        param.getString("gasPrice")
                    } catch (e: Throwable) {
                        null
                    }
                    val gasPriceHex = gasPrice?.removePrefix("0x")
                    // Hex is converted to a decimal string: "0x3b9aca00" gives "1000000000"; the
                    // fee fields below are passed on as received.
                    val gasPriceDecimal = gasPriceHex?.let {
                        BigDecimal(it.toLong(16).toString())
                    }?.toString()
                    val maxFeePerGas: String? = try {
                        param.getString("maxFeePerGas")
                    } catch (e: Throwable) {
                        null
                    }
                    val maxPriorityFeePerGas: String? = try {
                        param.getString("maxPriorityFeePerGas")
                    } catch (e: Throwable) {
                        null
                    }
                    val gasLimit: String? = try {
                        param.getString("gasLimit")
                    } catch (e: Throwable) {
                        null
                    }
                    // Keeps the text before the first colon: "eip155:1" gives "eip155".
                    val chainId = chainReference.split(":").firstOrNull()
                        ?: String.empty
                    return SendTransactionRequest(
                        from = from,
                        to = to,
                        value = value,
                        data = data,
                        nonce = nonceInt,
                        gasPrice = gasPriceDecimal,
                        maxFeePerGas = maxFeePerGas,
                        maxPriorityFeePerGas = maxPriorityFeePerGas,
                        gasLimit = gasLimit,
                        chain = chainId,
                    )
                }

                "eth_signTransaction" -> {
                    val paramsObject = JSONArray(params)
                    val param = paramsObject.optJSONObject(0) ?: throw Throwable(
                        "Invalid json object"
                    )
                    val from = param.getString("from")
                    val to = try {
                        param.getString("to")
                    } catch (e: Throwable) {
                        null
                    }
                    // Same split as in eth_sendTransaction; here the chain is read before value
                    // and data.
                    val chain = chainReference.split(":").firstOrNull()
                        ?: String.empty
                    val value = param.getString("value")
                    val data = param.getString("data")
                    val nonce: String? = try {
                        param.getString("nonce")
                    } catch (e: Throwable) {
                        null
                    }
                    val nonceHex = nonce?.removePrefix("0x")
                    val nonceInt = nonceHex?.let {
                        BigInteger(it, 16).toInt()
                    }
                    val gasPrice: String? = try {
                        param.getString("gasPrice")
                    } catch (e: Throwable) {
                        null
                    }
                    val gasPriceHex = gasPrice?.removePrefix("0x")
                    val gasPriceDecimal = gasPriceHex?.let {
                        BigDecimal(it.toLong(16).toString())
                    }?.toString()
                    val maxFeePerGas: String? = try {
                        param.getString("maxFeePerGas")
                    } catch (e: Throwable) {
                        null
                    }
                    val maxPriorityFeePerGas: String? = try {
                        param.getString("maxPriorityFeePerGas")
                    } catch (e: Throwable) {
                        null
                    }
                    val gasLimit: String? = try {
                        param.getString("gasLimit")
                    } catch (e: Throwable) {
                        null
                    }
                    // Built from the same fields and conversions as eth_sendTransaction.
                    return SignTransactionRequest(
                        from = from,
                        to = to,
                        value = value,
                        data = data,
                        nonce = nonceInt,
                        gasPrice = gasPriceDecimal,
                        maxFeePerGas = maxFeePerGas,
                        maxPriorityFeePerGas = maxPriorityFeePerGas,
                        gasLimit = gasLimit,
                        chain = chain,
                    )
                }

                "wallet_watchAsset" -> {
                    val paramsObject = JSONArray(params)
                    val param = paramsObject.optJSONObject(0) ?: throw Throwable(
                        "Invalid json object"
                    )
                    // type, address and decimals are required; symbol and image become null when
                    // absent.
                    val type = param.getString("type")
                    val address = param.getString("address")
                    val symbol = try {
                        param.getString("symbol")
                    } catch (e: Throwable) {
                        null
                    }
                    val decimals = param.getInt("decimals")
                    val image = try {
                        param.getString("image")
                    } catch (e: Throwable) {
                        null
                    }
                    return FormatSettings(
                        type = type,
                        options = TextFormatter(
                            address = address,
                            symbol = symbol,
                            image = image,
                            decimals = decimals,
                        )
                    )
                }

                else -> {
                    throw Throwable("Unhandled method")
                }
            }
        }
    }
}
