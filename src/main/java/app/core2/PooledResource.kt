/*
 * Packs several unrelated holders into one class, and the constructor used and kind fix what
 * storage holds: AlertParams plus a theme id for dialogs, a map of cache entry lists for a bitmap
 * cache, a ByteBuffer with its length, a char buffer, or an array of longs kept as a set. Each
 * method casts storage to the type it needs, so calling one meant for another form throws
 * ClassCastException. The meaning of size changes with the form: theme id, puts since the last
 * trim, valid length, or count of longs.
 */
package app.core2

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.ContextThemeWrapper
import android.view.View
import androidx.appcompat.app.AlertController
import androidx.appcompat.app.AlertController.RecycleListView
import androidx.appcompat.app.AlertDialog
import cache.CacheEntry
import coil.memory.MemoryCache.Key
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.Collections
import json.PoolHolder
import json.PoolLimits

/**
 * Multi-purpose holder: what [storage] and [size] mean depends on [kind].
 */
class PooledResource : ByteBufferSource {

    @JvmField
    var kind: Int

    @JvmField
    var storage: Any? = null

    @JvmField
    var size: Int = 0

    constructor(context: Context?) : this(context, AlertDialog.resolveDialogTheme(context, 0))

    /**
     * Wraps the context in the resolved theme so the params inflate with it, and keeps the
     * requested theme id in size for createDialog to hand to AlertDialog.
     */
    constructor(context: Context?, themeResId: Int) {
        kind = 2
        storage = AlertController.AlertParams(ContextThemeWrapper(context, AlertDialog.resolveDialogTheme(context, themeResId)))
        size = themeResId
    }

    /**
     * Kind 5 starts as a one-element list holding null, with size 1; any other kind gets an empty
     * mutable map, the form that put and trimCache cast it to.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            5 -> {
                size = 1
                storage = Collections.singletonList<Any?>(null)
            }

            else -> storage = mutableMapOf<Any, Any>()
        }
    }

    /**
     * Copies the params that the setters filled onto a new dialog's controller: a custom title
     * view takes the place of title and icon, and views that already exist get their text or image
     * set directly.
     */
    fun createDialog(): AlertDialog {
        val context = storage as AlertController.AlertParams
        val alertDialog = AlertDialog(context.mContext, size)

        val dialogController = alertDialog.mAlert
        val customTitleView = context.mCustomTitleView
        if (customTitleView != null) {
            dialogController.mCustomTitleView = customTitleView
        } else {
            val title = context.mTitle
            if (title != null) {
                dialogController.mTitle = title
                val titleView = dialogController.mTitleView
                if (titleView != null) {
                    titleView.text = title
                }
            }

            val icon = context.mIcon
            if (icon != null) {
                dialogController.mIcon = icon
                val iconView = dialogController.mIconView
                if (iconView != null) {
                    iconView.visibility = View.VISIBLE
                    iconView.setImageDrawable(icon)
                }
            }
        }

        val message = context.mMessage
        if (message != null) {
            dialogController.mMessage = message
            val messageView = dialogController.mMessageView
            if (messageView != null) {
                messageView.text = message
            }
        }
        context.mPositiveButtonText?.let { text ->
            dialogController.setButton(
                -1,
                text,
                context.mPositiveButtonListener
            )
        }
        context.mNegativeButtonText?.let { text ->
            dialogController.setButton(
                -2,
                text,
                context.mNegativeButtonListener
            )
        }
        // A list view is built only when items or an adapter were given; a given adapter wins,
        // otherwise the items feed a checked-item adapter with the single-choice or plain row
        // layout.
        if (context.mItems != null || context.mAdapter != null) {
            val listView = context.mInflater.inflate(dialogController.mListLayout, null) as RecycleListView
            val listItemResId = if (context.mIsSingleChoice) {
                dialogController.mSingleChoiceItemLayout
            } else {
                dialogController.mListItemLayout
            }

            val adapter = context.mAdapter
                ?: AlertController.CheckedItemAdapter(
                    context.mContext, listItemResId, android.R.id.text1, context.mItems
                )
            dialogController.mAdapter = adapter
            dialogController.mCheckedItem = context.mCheckedItem
            if (context.mOnClickListener != null) {
                listView.onItemClickListener = androidx.appcompat.app.d_2(context, dialogController)
            }
            if (context.mIsSingleChoice) {
                // 1 is ListView.CHOICE_MODE_SINGLE, so one row stays checked.
                listView.choiceMode = 1
            }
            dialogController.mListView = listView
        }
        val customView = context.mView
        if (customView != null) {
            dialogController.mView = customView
            dialogController.mViewSpacingSpecified = false
        }
        alertDialog.setCancelable(true)
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.setOnCancelListener(context.mOnCancelListener)
        alertDialog.setOnDismissListener(null)
        val onKeyListener = context.mOnKeyListener
        if (onKeyListener != null) {
            alertDialog.setOnKeyListener(onKeyListener)
        }
        return alertDialog
    }

    /**
     * Drops entries whose bitmaps have been garbage collected and resets the operation counter.
     */
    fun trimCache() {
        // Resetting size restarts the put counter that triggers the next trim.
        size = 0
        val storeMap = storage as MutableMap<*, ArrayList<CacheEntry>>
        val it = storeMap.values.iterator()
        while (it.hasNext()) {
            val entries = it.next()
            // A list with at most one entry is dropped when it is empty or when its bitmap was
            // collected.
            if (entries.size <= 1) {
                val entry: CacheEntry? = entries.firstOrNull()
                if (entry?.bitmap?.get() == null) {
                    it.remove()
                }
            } else {
                // missingEntries steps the index back after each removal: in [A, B, C] with B
                // collected, i=1 removes B, and i=2 then reads index 1, which is C.
                var missingEntries = 0
                for (i in entries.indices) {
                    val entry = entries[i - missingEntries]

                    if (entry.bitmap.get() == null) {
                        entries.removeAt(i - missingEntries)
                        missingEntries++
                    }
                }

                if (entries.isEmpty()) {
                    it.remove()
                }
            }
        }
    }

    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    constructor(storage: ArrayList<*>) {
        kind = 5
        this.storage = storage
        size = 0
    }

    constructor(data: ByteBuffer, size: Int) {
        kind = 0
        storage = data
        this.size = size
    }

    /**
     * Resolves the string resource through the themed context and stores it with its listener for
     * createDialog.
     */
    fun setNegativeButton(
        i: Int,
        listener: DialogInterface.OnClickListener?,
    ) {
        val context = storage as AlertController.AlertParams
        context.mNegativeButtonText = context.mContext.getText(i)
        context.mNegativeButtonListener = listener
    }

    fun setPositiveButton(
        i: Int,
        listener: DialogInterface.OnClickListener?,
    ) {
        val context = storage as AlertController.AlertParams
        context.mPositiveButtonText = context.mContext.getText(i)
        context.mPositiveButtonListener = listener
    }

    fun setTitle(i: Int) {
        val context = storage as AlertController.AlertParams
        context.mTitle = context.mContext.getText(i)
    }

    override fun size(): Int {
        return size
    }

    override fun kind(): Int {
        return 2
    }

    /**
     * size() and getBuffer() serve the form built from a ByteBuffer and its length.
     */
    override fun getBuffer(): ByteBuffer {
        return storage as ByteBuffer
    }

    /**
     * Appends v only if it is absent; a full array grows to the larger of one slot more and double
     * its length, so 4 of 4 slots used grows to 8.
     */
    fun add(v: Long) {
        val counter = this
        if (!counter.contains(v)) {
            val index = counter.size
            if (index >= (counter.storage as LongArray).size) {
                counter.storage = (counter.storage as LongArray).copyOf(maxOf(index + 1, (counter.storage as LongArray).size * 2))
            }

            (counter.storage as LongArray)[index] = v

            if (index >= counter.size) {
                counter.size++
            }
        }
    }

    fun setMessage(i: Int) {
        val context = storage as AlertController.AlertParams
        context.mMessage = context.mContext.getText(i)
    }

    fun put(
        key: Key,
        bitmap: Bitmap,
        extras: Map<String, Any>,
        bitmapSize: Int,
    ) {
        synchronized(this) {
            val entries = (storage as MutableMap<Key, MutableList<CacheEntry>>)
                .getOrPut(key) { mutableListOf() }

            // The identity hash is compared first, so the weak reference is read only for a likely
            // match.
            val valueHash = System.identityHashCode(bitmap)

            val entry = CacheEntry(valueHash, WeakReference(bitmap), extras, bitmapSize)
            // Entries stay ordered by descending size; an entry for the same bitmap is replaced.
            var placed = false
            for (i in entries.indices) {
                val existing = entries[i]

                // Stops at the first entry not larger than the new size: sizes [300, 100] plus a
                // new 200 insert at index 1, giving [300, 200, 100]; if that entry holds the same
                // bitmap, it is overwritten instead.
                when {
                    bitmapSize < existing.size -> continue
                    existing.identityHashCode == valueHash && existing.bitmap.get() == bitmap -> {
                        entries[i] = entry
                    }

                    else -> {
                        entries.add(i, entry)
                    }
                }
                placed = true
                break
            }

            if (!placed) {
                entries.add(entry)
            }

            // The test uses the value from before the increment, so the 11th put since the last
            // trim runs trimCache, which sets size back to 0.
            if (size++ >= 10) {
                trimCache()
            }
        }
    }

    /**
     * Grows the buffer, copies the chars in at offset size and advances size; an empty string
     * changes nothing.
     */
    fun append(string: String) {
        if (!string.isEmpty()) {
            ensureCapacity(size, string.length)
            string.toCharArray(storage as CharArray, size)
            size += string.length
        }
    }

    override fun toString(): String = when (kind) {
        3 -> String(storage as CharArray, 0, size)
        else -> super.toString()
    }

    /**
     * Hands the char buffer back to the shared pool if the pool still has room for it.
     */
    fun recycle() {
        val charPool = PoolHolder.charPool
        val dataArrays = storage as CharArray
        // Checking and adding under the pool lock keeps the running total consistent across
        // threads; an array that would bring the total to MAX_CHARS or more is not pooled.
        synchronized(charPool) {
            val size = charPool.currentSize
            if (dataArrays.size + size < PoolLimits.MAX_CHARS) {
                charPool.currentSize = size + dataArrays.size
                charPool.pooled.addLast(dataArrays)
            }
        }
    }

    fun ensureCapacity(oldSize: Int, additional: Int) {
        val minimum = oldSize + additional
        val current = storage as CharArray
        // Grows when the buffer is not strictly larger than needed, to the larger of the need and
        // double oldSize: 10 chars in 16 slots plus 6 more needs 16, so it grows to 20.
        if (current.size <= minimum) {
            val next = maxOf(minimum, oldSize * 2)
            storage = current.copyOf(next)
        }
    }

    operator fun contains(value: Long): Boolean {
        for (i in 0..<size) {
            if ((storage as LongArray)[i] == value) {
                return true
            }
        }
        return false
    }

    fun remove(v: Long) {
        for (i in 0..<size) {
            if (v == (storage as LongArray)[i]) {
                // Shifts later values left over the match and shrinks size, so order is kept and
                // the old last value sits past size; an absent value changes nothing.
                for (j in i..<size - 1) (storage as LongArray)[j] = (storage as LongArray)[j + 1]

                size--
                return
            }
        }
    }
}
