/*
 * Holds shared Compose UI helpers, several numeric and concurrency utilities, and a one-off file
 * migration. The theme provider, button style and size lookups, border stroke and toggle button
 * read or set theme composition locals, so they only work inside a composition. LazyListLayout
 * remembers an item provider, semantics state and measure policy keyed on its inputs, then stacks
 * semantics, beyond-bounds and scroll modifiers before handing everything to the lazy layout call.
 * The limb routines multiply or square 12-word unsigned numbers held as 32-bit words in an
 * IntArray. The AtomicLong helpers update a requested count in a compare-and-set loop.
 */
package app.ui2

import app.button.ButtonSize
import app.button.ButtonStyle
import app.math.LimbArithmetic
import app.reactive.ReactiveStreams
import app.support.addAtIndex
import app.support.addAtOffset
import app.support.copyLinkButton
import app.support.subtractAtOffset
import app.ui.theme.ThemeLocals
import app.ui.theme.ThemeProvider
import app.ui.theme.ThemeSpec
import app.work.LazyModifiers
import app.work.WorkLogger
import app.work.db.NoBackupDirectory
import app.work.db.WorkConstants

import android.content.Context

import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.layout.u_2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.U0_2
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalGraphicsContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalScrollCaptureInProgress
import androidx.compose.ui.unit.dp

import io.flutter.plugins.googlesignin.d_2

import java.io.File
import java.util.concurrent.atomic.AtomicLong

@Composable
fun ProvideThemedContent(
    config: ThemeConfig,
    primaryOverride: ThemeOverride?,
    secondaryOverride: ThemeOverride?,
    content: @Composable () -> Unit,
) {
    // Content and its descendants read the spec through ThemeProvider.LocalThemeSpec, and a nested
    // call overrides it only for its own subtree.
    CompositionLocalProvider(
        ThemeProvider.LocalThemeSpec provides ThemeSpec(config, primaryOverride, secondaryOverride),
    ) { content() }
}

/**
 * The raw Long color is converted by i1.a0_2 before it is passed, with width first, to the stroke
 * constructor.
 */
fun createBorderStroke(color: Long, width: Float): t0.x_2 =
    t0.x_2(width, i1.a0_2(color))

@Composable
fun ToggleButton(
    selected: Boolean = true,
    onClick: () -> Unit,
) {
    // The size is always ButtonSize.S, and selected defaults to true when callers omit it.
    copyLinkButton(ButtonSize.S, selected, onClick)
}

// Lazy list built from an item provider, semantics, beyond-bounds and scroll modifiers around a lazy layout.
@Composable
fun LazyListLayout(
    modifier: Modifier,
    state: z0.D_2,
    contentPadding: PaddingValues,
    vertical: Boolean,
    flingBehavior: FlingBehavior,
    userScrollEnabled: Boolean,
    horizontalAlignment: Alignment.Horizontal? = null,
    verticalArrangement: Arrangement.Vertical? = null,
    verticalAlignment: Alignment.Vertical? = null,
    horizontalArrangement: Arrangement.Horizontal? = null,
    content: (Any?) -> Unit,
) {
    // Wrapping content in updated state lets the remembered derived state read the newest lambda
    // without rebuilding the item provider on every recomposition.
    val latestContent = rememberUpdatedState(content)
    // Keyed only on state, the provider is rebuilt when the state object changes, and the returned
    // property reference reads the derived state lazily at each call.
    val itemProvider = remember(state) {
        val itemScope = z0.d_2()
        itemScope.a = mutableIntStateOf(Int.MAX_VALUE)
        itemScope.b = mutableIntStateOf(Int.MAX_VALUE)
        val intervalContentState = derivedStateOf(U0_2.a, O0.D0_2(latestContent, 1))
        val itemProviderState = derivedStateOf(U0_2.a, Y8.a_2(intervalContentState, state, itemScope, 3))
        itemProviderState::value
    }
    val semanticState = remember(state, vertical) { z0.e_2(state, vertical) }
    val coroutineScope = rememberCoroutineScope()
    val graphicsContext = LocalGraphicsContext.current
    // Sticky headers are turned off while a scroll capture is running.
    val stickyHeadersEnabled = !LocalScrollCaptureInProgress.current
    // The literal false is a fixed key, so the policy is recreated only when one of the other keys
    // changes.
    val measurePolicy = remember(
        state, contentPadding, false, vertical, horizontalAlignment, verticalAlignment,
        horizontalArrangement, verticalArrangement, graphicsContext, stickyHeadersEnabled,
    ) {
        z0.p_2(
            state, vertical, contentPadding, itemProvider, verticalArrangement, horizontalArrangement,
            stickyHeadersEnabled, coroutineScope, graphicsContext, horizontalAlignment, verticalAlignment,
        )
    }
    val orientation = if (vertical) Orientation.Vertical else Orientation.Horizontal
    // The caller's modifier is chained with state.l_2 and state.m before semantics are applied, so
    // those state modifiers sit outside the semantics node.
    val semanticsModifier = u_2.n(
        modifier.then(state.l_2).then(state.m), itemProvider, semanticState, orientation, userScrollEnabled,
    )
    // The constant 0 key means this remembered value depends only on state.
    val beyondBoundsState = remember(state, 0) { z0.f_2(state) }
    u_2.b(
        itemProvider,
        LazyModifiers.scrollContainer(
            u_2.m(
                semanticsModifier, beyondBoundsState, state.o, LocalLayoutDirection.current,
                orientation, userScrollEnabled,
            ).then(state.n.i),
            state, orientation, userScrollEnabled, flingBehavior, state.g,
        ),
        state.p,
        measurePolicy,
    )
}

/**
 * Prints length elements starting at offset, e.g. offset 0, length 2 over [1, list] gives "[1,
 * (this Collection)]" when list is self; the identity check keeps a collection that contains
 * itself from recursing through its own toString.
 */
fun Array<*>.collectionToString(offset: Int, length: Int, self: kotlin.collections.o_2<*>): String {
    // Three characters per element plus the two brackets is only an initial capacity, and the
    // builder grows if elements print longer.
    val sb = StringBuilder(length * 3 + 2)
    sb.append('[')
    for (index in 0 until length) {
        if (index > 0) {
            sb.append(", ")
        }
        val element = this[offset + index]
        if (element === self) sb.append("(this Collection)") else sb.append(element)
    }
    return sb.append(']').toString()
}

// Adds to the requested amount, capping at Long.MAX_VALUE.
internal fun addRequestedCapped(r: AtomicLong, n: Long) {
    var cur: Long
    var upd: Long
    do {
        cur = r.get()
        if (cur == Long.MAX_VALUE) return
        upd = cur + n
        if (upd < 0) upd = Long.MAX_VALUE
    } while (!r.compareAndSet(cur, upd))
}

@Composable
internal fun rememberLoadedState(source: x0.k_2): State<Boolean> {
    val loadedState = remember { mutableStateOf(false) }

    // Keying the effect on source cancels and restarts it when source changes, but the held value
    // is not reset to false then.
    LaunchedEffect(source, x0.q_2(source, loadedState, null))

    return loadedState
}

@Composable
fun ButtonStyle.colorOfStatus(enabled: Boolean): Long = when (this) {
    ButtonStyle.MAIN    -> if (enabled) ThemeLocals.LocalColors.current.onPrimary else ThemeLocals.LocalColors.current.primary
    ButtonStyle.ACCENT  -> if (enabled) i1.v_2.h else ThemeLocals.LocalColors.current.onSecondary
    // LOADING ignores enabled and always uses onSecondary.
    ButtonStyle.LOADING -> ThemeLocals.LocalColors.current.onSecondary
    ButtonStyle.SHADE, ButtonStyle.LINK -> if (enabled) i1.v_2.h else ThemeLocals.LocalColors.current.onSurface
    ButtonStyle.ACCOUNT -> if (enabled) ThemeLocals.LocalColors.current.onSecondary else ThemeLocals.LocalColors.current.onSurfaceVariant
}

@Composable
fun ButtonStyle.backgroundColorOfStatus(enabled: Boolean): Long = when (this) {
    // MAIN and LINK share one background; every other style uses onSecondary when enabled and
    // onSurface when disabled.
    ButtonStyle.MAIN, ButtonStyle.LINK -> if (enabled) i1.v_2.h else ThemeLocals.LocalColors.current.primary
    ButtonStyle.ACCENT, ButtonStyle.LOADING, ButtonStyle.SHADE, ButtonStyle.ACCOUNT  -> if (enabled) ThemeLocals.LocalColors.current.onSecondary else ThemeLocals.LocalColors.current.onSurface
}

@Composable
fun ButtonSize.paddingForSize() = when (this) {
    ButtonSize.M -> PaddingValues(horizontal = 16.dp)
    ButtonSize.ACCOUNT_M -> PaddingValues(start = 8.dp, end = 12.dp)
    ButtonSize.ACCOUNT_S -> PaddingValues(start = 6.dp, end = 12.dp)
    ButtonSize.S -> PaddingValues(horizontal = 12.dp)
}

@Composable
fun ButtonSize.iconSizeForSize() = when (this) {
    ButtonSize.M, ButtonSize.ACCOUNT_M -> 40.dp
    ButtonSize.S, ButtonSize.ACCOUNT_S -> 32.dp
}

@Composable
fun ButtonStyle.textColorOfStatus(enabled: Boolean): Long = when (this) {
    ButtonStyle.MAIN -> if (enabled) ThemeLocals.LocalColors.current.primaryVariant else ThemeLocals.LocalColors.current.palette.background
    ButtonStyle.ACCENT, ButtonStyle.LOADING -> if (enabled) ThemeLocals.LocalColors.current.onPrimary else ThemeLocals.LocalColors.current.primary
    ButtonStyle.SHADE -> if (enabled) ThemeLocals.LocalColors.current.palette.accent else ThemeLocals.LocalColors.current.onSurfaceVariant
    ButtonStyle.ACCOUNT -> if (enabled) ThemeLocals.LocalColors.current.palette.account else ThemeLocals.LocalColors.current.onSurfaceVariant
    ButtonStyle.LINK -> if (enabled) ThemeLocals.LocalColors.current.palette.link else ThemeLocals.LocalColors.current.onSurfaceVariant
}

@Composable
fun ButtonSize.typographyForSize() = when (this) {
    ButtonSize.M -> ThemeLocals.LocalTypography.current.subhead1
    ButtonSize.S -> ThemeLocals.LocalTypography.current.body1
    // Both account sizes use subhead1, the same text style as M.
    ButtonSize.ACCOUNT_M, ButtonSize.ACCOUNT_S -> ThemeLocals.LocalTypography.current.subhead1
}

/**
 * Folding with 37, e.g. 1.combineHash(null) gives 37 and 0.combineHash(x) gives x.hashCode();
 * chaining calls folds several fields in order.
 */
fun Int.combineHash(value: Any?) = 37 * this + (value?.hashCode() ?: 0)

/**
 * Moves the WorkManager database and its extra files into the no-backup directory, if the old database exists.
 *
 * @param context The [Context] used to find the database paths
 */
fun migrateWorkDatabase(context: Context) {
    if (context.getDatabasePath("androidx.work.workdb").exists()) {
        WorkLogger.get().debug(WorkConstants.TAG, "Migrating WorkDatabase to the no-backup directory")
        val databasePath = context.getDatabasePath("androidx.work.workdb")
        val newDbFile = File(NoBackupDirectory.getNoBackupRoot(context), "androidx.work.workdb")
        // Each extra-file suffix from WorkConstants is paired with the same suffix on the new
        // path, and the main database pair is added last.
        val oldDbPaths = WorkConstants.DATABASE_EXTRA_FILES.associate { extension ->
            File(databasePath.path + extension) to File(newDbFile.path + extension)
        } + (databasePath to newDbFile)
        for ((key, value) in oldDbPaths) {
            // Missing source files are skipped, so a partial earlier migration does not stop the
            // remaining files from moving.
            if (key.exists()) {
                if (value.exists()) {
                    WorkLogger.get().warning(WorkConstants.TAG, "Over-writing contents of $value")
                }
                // renameTo reports failure by returning false rather than throwing, so a failed
                // move is only logged and the loop goes on with the next file.
                val renamed = key.renameTo(value)
                val stringBuilder =
                    if (renamed) "Migrated $key" +
                            "to $value" else "Renaming $key to $value failed"
                WorkLogger.get().debug(WorkConstants.TAG, stringBuilder)
            }
        }
    }
}

// Karatsuba-style product of two 12-word numbers into 24 words, using 6-word halves.
internal fun multiplyLimbs(x: IntArray, y: IntArray, out: IntArray) {
    // The lines after this call compute the product of the upper words x[6..11] and y[6..11] and
    // store it in out[12..23].
    LimbArithmetic.multiplyTo(x, y, out)
    val y0 = y[6].toLong() and 0xFFFFFFFFL
    val y1 = y[7].toLong() and 0xFFFFFFFFL
    val y2 = y[8].toLong() and 0xFFFFFFFFL
    val y3 = y[9].toLong() and 0xFFFFFFFFL
    val y4 = y[10].toLong() and 0xFFFFFFFFL
    val y5 = y[11].toLong() and 0xFFFFFFFFL
    // The first row multiplies x[6] by every upper word of y and writes out[12..18], carrying the
    // high 32 bits of each product into the next column.
    var x0y0 = (x[6].toLong() and 0xFFFFFFFFL) * y0
    out[12] = x0y0.toInt()
    x0y0 = x0y0 ushr 32
    var x0y1Sum = x0y0 + (x[6].toLong() and 0xFFFFFFFFL) * y1
    out[13] = x0y1Sum.toInt()
    x0y1Sum = x0y1Sum ushr 32
    var x0y2Sum = x0y1Sum + (x[6].toLong() and 0xFFFFFFFFL) * y2
    out[14] = x0y2Sum.toInt()
    x0y2Sum = x0y2Sum ushr 32
    var x0y3Sum = x0y2Sum + (x[6].toLong() and 0xFFFFFFFFL) * y3
    out[15] = x0y3Sum.toInt()
    x0y3Sum = x0y3Sum ushr 32
    var x0y4Sum = x0y3Sum + (x[6].toLong() and 0xFFFFFFFFL) * y4
    out[16] = x0y4Sum.toInt()
    x0y4Sum = x0y4Sum ushr 32
    var x0y5Sum = x0y4Sum + (x[6].toLong() and 0xFFFFFFFFL) * y5
    out[17] = x0y5Sum.toInt()
    x0y5Sum = x0y5Sum ushr 32
    out[18] = x0y5Sum.toInt()

    var outPos = 12
    var xPos = 1
    // Each later row adds x[6 + xPos] times y0..y5 to the words already in out, one word higher
    // than the previous row; the final carry is written into the new top word out[outPos + 6].
    while (xPos < 6) {
        // The mask turns each signed Int word into an unsigned value, and a 32x32-bit product plus
        // two 32-bit words still fits in a Long without overflow.
        var carry = (x[6 + xPos].toLong() and 0xFFFFFFFFL) * y0 + (out[outPos + 1].toLong() and 0xFFFFFFFFL)
        out[outPos + 1] = carry.toInt()
        carry = carry ushr 32
        carry += (x[6 + xPos].toLong() and 0xFFFFFFFFL) * y1 + (out[outPos + 2].toLong() and 0xFFFFFFFFL)
        out[outPos + 2] = carry.toInt()
        carry = carry ushr 32
        carry += (x[6 + xPos].toLong() and 0xFFFFFFFFL) * y2 + (out[outPos + 3].toLong() and 0xFFFFFFFFL)
        out[outPos + 3] = carry.toInt()
        carry = carry ushr 32
        carry += (x[6 + xPos].toLong() and 0xFFFFFFFFL) * y3 + (out[outPos + 4].toLong() and 0xFFFFFFFFL)
        out[outPos + 4] = carry.toInt()
        carry = carry ushr 32
        carry += (x[6 + xPos].toLong() and 0xFFFFFFFFL) * y4 + (out[outPos + 5].toLong() and 0xFFFFFFFFL)
        out[outPos + 5] = carry.toInt()
        carry = carry ushr 32
        carry += (x[6 + xPos].toLong() and 0xFFFFFFFFL) * y5 + (out[outPos + 6].toLong() and 0xFFFFFFFFL)
        out[outPos + 6] = carry.toInt()
        carry = carry ushr 32
        ++outPos
        out[outPos + 6] = carry.toInt()
        ++xPos
    }
    // The carries returned by reduceSquare and both addBlocks calls are summed into iv for the
    // last step.
    var iv = LimbArithmetic.reduceSquare(out, out)
    iv += LimbArithmetic.addBlocks(out, 18, out, 12, LimbArithmetic.addBlocks(out, 0, out, 6, 0) + iv)

    val dX0 = IntArray(6)
    val dY0 = IntArray(6)
    // signOf puts each operand's half difference into a six-word buffer, and dSign is true when
    // the two returned signs differ, which selects adding the middle product at offset 12 rather
    // than subtracting it.
    val dSign = LimbArithmetic.signOf(x, x, dX0) != LimbArithmetic.signOf(y, y, dY0)
    val ivT = IntArray(12)
    LimbArithmetic.multiplyTo(dX0, dY0, ivT)
    // The carry or borrow from the middle term plus iv is handed to addAtIndex together with 18
    // and 24 and the output array.
    addAtIndex(
        24,
        iv + if (dSign) addAtOffset(12, 6, ivT, out) else subtractAtOffset(12, 6, ivT, out),
        18,
        out,
    )
}

internal fun subtractRequestedCapped(r: AtomicLong, n: Long) {
    var cur: Long
    var upd: Long
    do {
        cur = r.get()
        // Long.MAX_VALUE is treated as sticky here as well and is never reduced.
        if (cur == Long.MAX_VALUE) return
        upd = cur - n
        // Producing more than was requested, e.g. cur = 3 and n = 5 giving -2, is reported through
        // ReactiveStreams.onError and the count is clamped to 0 instead of going negative.
        if (upd < 0) {
            ReactiveStreams.onError(IllegalStateException("More produced than requested: $upd"))
            upd = 0
        }
    } while (!r.compareAndSet(cur, upd))
}

/**
 * Sets indices start through endExclusive - 1 to null and does nothing when start >= endExclusive.
 */
fun <T> Array<T?>.clearRange(start: Int, endExclusive: Int) {
    for (i in start..<endExclusive) {
        this[i] = null
    }
}

// Squares a 12-word number into 24 words, using 6-word halves.
internal fun squareLimbs(x: IntArray, out: IntArray) {
    LimbArithmetic.squareTo(x, out)
    val x0 = x[6].toLong() and 0xFFFFFFFFL
    // The loop runs for xi from 5 down to 1 and writes each square x[6 + xi]^2 already shifted
    // right one bit into two output words; the bit dropped by the shift is kept in lowWord and
    // moved into bit 31 of the next lower word.
    var xi = 5
    var outPos = 12
    var lowWord = 0
    do {
        val xVal = x[xi + 6].toLong() and 0xFFFFFFFFL
        val p = xVal * xVal
        out[outPos + 11] = (p ushr 33).toInt() or (lowWord shl 31)
        out[outPos + 10] = (p ushr 1).toInt()
        lowWord = p.toInt()
        outPos -= 2
    } while (--xi > 0)

    // x[6]^2 is stored unshifted at out[12], and its bit 32 is kept in out[13] while the shifted
    // cross products are added in.
    val p0 = x0 * x0
    out[12] = p0.toInt()
    val x1 = x[7].toLong() and 0xFFFFFFFFL
    val z14 = out[14].toLong() and 0xFFFFFFFFL
    // Each later step adds one cross product x[i]*x[j] with the pending carry and column word,
    // then writes the column shifted left one bit, taking the top bit of the column below;
    // doubling the cross products this way, together with the pre-halved squares, gives the full
    // square.
    val s1 = x1 * x0 + (((lowWord shl 31).toLong() and 0xFFFFFFFFL) or (p0 ushr 33))
    val w13 = s1.toInt()
    out[13] = (w13 shl 1) or ((p0 ushr 32).toInt() and 1)
    val x2 = x[8].toLong() and 0xFFFFFFFFL
    val z15 = out[15].toLong() and 0xFFFFFFFFL
    val z16 = out[16].toLong() and 0xFFFFFFFFL
    val s2 = x2 * x0 + (z14 + (s1 ushr 32))
    val w14 = s2.toInt()
    out[14] = (w14 shl 1) or (w13 ushr 31)
    val m21 = d_2.c(x2, x1, s2 ushr 32, z15)
    val z16c = z16 + (m21 ushr 32)
    val x3 = x[9].toLong() and 0xFFFFFFFFL
    val z17 = (out[17].toLong() and 0xFFFFFFFFL) + (z16c ushr 32)
    val w18 = out[18]
    val s3 = x3 * x0 + (m21 and 0xFFFFFFFFL)
    val w15 = s3.toInt()
    out[15] = (w14 ushr 31) or (w15 shl 1)
    val m31 = d_2.c(x3, x1, s3 ushr 32, z16c and 0xFFFFFFFFL)
    val m32 = d_2.c(x3, x2, m31 ushr 32, z17 and 0xFFFFFFFFL)
    val z18 = (w18.toLong() and 0xFFFFFFFFL) + (z17 ushr 32) + (m32 ushr 32)
    val x4 = x[10].toLong() and 0xFFFFFFFFL
    val z19 = (out[19].toLong() and 0xFFFFFFFFL) + (z18 ushr 32)
    val z20 = (out[20].toLong() and 0xFFFFFFFFL) + (z19 ushr 32)
    val s4 = x4 * x0 + (m31 and 0xFFFFFFFFL)
    val w16 = s4.toInt()
    out[16] = (w16 shl 1) or (w15 ushr 31)
    val m41 = d_2.c(x4, x1, s4 ushr 32, m32 and 0xFFFFFFFFL)
    val m42 = d_2.c(x4, x2, m41 ushr 32, z18 and 0xFFFFFFFFL)
    val m43 = d_2.c(x4, x3, m42 ushr 32, z19 and 0xFFFFFFFFL)
    val z20c = z20 + (m43 ushr 32)
    val x5 = x[11].toLong() and 0xFFFFFFFFL
    val z21 = (out[21].toLong() and 0xFFFFFFFFL) + (z20c ushr 32)
    val z22 = (out[22].toLong() and 0xFFFFFFFFL) + (z21 ushr 32)
    val s5 = x5 * x0 + (m41 and 0xFFFFFFFFL)
    val w17 = s5.toInt()
    out[17] = (w16 ushr 31) or (w17 shl 1)
    val m51 = d_2.c(x5, x1, s5 ushr 32, m42 and 0xFFFFFFFFL)
    val m52 = d_2.c(x5, x2, m51 ushr 32, m43 and 0xFFFFFFFFL)
    val m53 = d_2.c(x5, x3, m52 ushr 32, z20c and 0xFFFFFFFFL)
    val m54 = d_2.c(x5, x4, m53 ushr 32, z21 and 0xFFFFFFFFL)
    val z22c = z22 + (m54 ushr 32)
    val w18n = m51.toInt()
    out[18] = (w17 ushr 31) or (w18n shl 1)
    val w19 = m52.toInt()
    out[19] = (w18n ushr 31) or (w19 shl 1)
    val w20 = m53.toInt()
    out[20] = (w19 ushr 31) or (w20 shl 1)
    val w21 = m54.toInt()
    out[21] = (w20 ushr 31) or (w21 shl 1)
    val w22 = z22c.toInt()
    out[22] = (w21 ushr 31) or (w22 shl 1)
    // The top word gets the last carry before its shift, and the shift discards its own highest
    // bit.
    out[23] = ((out[23] + (z22c ushr 32).toInt()) shl 1) or (w22 ushr 31)

    // Recombination mirrors multiplyLimbs, with the carries from reduceSquare and both addBlocks
    // calls summed into iv.
    var iv = LimbArithmetic.reduceSquare(out, out)
    iv += LimbArithmetic.addBlocks(out, 18, out, 12, LimbArithmetic.addBlocks(out, 0, out, 6, 0) + iv)
    val dX0 = IntArray(6)
    // The sign returned by signOf is ignored, since the square of a difference is never negative,
    // so the middle term is always subtracted.
    LimbArithmetic.signOf(x, x, dX0)
    val ivT = IntArray(12)
    LimbArithmetic.squareTo(dX0, ivT)
    addAtIndex(24, subtractAtOffset(12, 6, ivT, out) + iv, 18, out)
}
