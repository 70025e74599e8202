/*
 * Supplies fixed-length unsigned arithmetic on int arrays: carry and borrow propagation,
 * increments, bit shifts, comparisons, and conversion to and from BigInteger and bytes. Every
 * array routine takes a word count n and touches only words 0 to n-1, and routines that can
 * overflow return the carry or borrow as an Int instead of growing the array. Alongside these are
 * a cursor-driven token scanner, a path-data splitter, and small platform checks. The composable
 * functions each compute a bitmask from their arguments, pick a body or a skip branch, pass a
 * repacked mask to the next call, and finally store an object carrying their own arguments.
 */
package app.support

import android.os.Build
import android.view.Display
import android.view.RoundedCorner
import androidx.compose.runtime.B_2
import androidx.compose.runtime.F_2
import androidx.compose.runtime.H0_2
import androidx.compose.runtime.Q_2
import androidx.compose.runtime.T_2
import androidx.compose.runtime.l
import androidx.compose.runtime.m
import androidx.compose.runtime.n0_2
import androidx.compose.runtime.r_2
import androidx.lifecycle.d0_2
import androidx.lifecycle.j_2
import androidx.lifecycle.k0_2
import app.button.ButtonLabelContent
import app.button.ButtonSize
import app.button.ButtonStyle
import app.button.CopyLinkButtonRecomposer
import app.lazy.scroll.ActionFunction0
import app.ui.root.ModalLaunchEffect
import app.ui.root.ModalScreenContent
import app.ui.root.ShowModalRestart
import app.ui.root.ShowModalWrapperRestart
import app.ui.widget.ColoredLabelRow
import app.ui.widget.LabelBlockContent
import app.ui.widget.LinkIcons
import app.ui2.ModalCloseAction
import app.ui2.ModalViewModel
import app.wallet.ui2.FunctionLambda
import backnav.ModalBackAction
import color.ColorValue
import composable.ComposableLambdaFactory
import composable.ComposableSlot
import compose.Qualifiers
import concurrent.FutureHolder
import concurrent.ListenerCell
import concurrent.WaiterNode
import content.WrapContentLambda
import display.RoundedCornerInfo
import extras.EmptyExtras
import extras.ViewModelExtras
import java.math.BigInteger
import java.util.Objects
import kotlin.coroutines.h_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.asStateFlow
import layout.PackedConstraints
import modifier.Modifier2
import modifier.ModifierFactory
import nav.ModalNavController
import nav.NavigatorBase
import navhost.RequestBase
import org.bouncycastle.jcajce.provider.asymmetric.a_2
import org.slf4j.helpers.k_2
import owner.ViewModelOwners
import path.PathSegment
import result.Failure
import scanner.TokenScanner
import scroll.ScrollOrientation
import shapes.Dimens
import shared.ButtonHost
import shared.CharCursor
import shared.ModalHost
import strings.StringConcat
import text.CharPredicate
import theme.LocalThemeStyles
import theme.ThemeStyles

/**
 * Subclasses supply the five abstract operations below; no member of the companion calls any of
 * them.
 */
abstract class MultiWordMath {
    abstract fun unparkThread(node: WaiterNode?, waitingThread: Thread?)
    abstract fun casNode(owner: FutureHolder?, expected: WaiterNode?, updated: WaiterNode?): Boolean
    abstract fun swapNodes(current: WaiterNode?, updated: WaiterNode?)
    abstract fun casObject(owner: FutureHolder?, expected: Any?, updated: Any?): Boolean
    abstract fun casCell(owner: FutureHolder?, expected: ListenerCell?, updated: ListenerCell?): Boolean

    // Word arrays hold unsigned numbers as little-endian 32-bit words.
    companion object {
        /**
         * Compares the low n words from the top word down and returns at the first word that
         * differs, so equal inputs return true. XOR with Integer.MIN_VALUE flips the sign bit so
         * that signed comparison orders words as unsigned: 0xFFFFFFFF becomes 0x7FFFFFFF and sorts
         * above 0x00000001, which becomes 0x80000001.
         */
        @JvmStatic
        fun isGeUnsigned(n: Int, x: IntArray, y: IntArray): Boolean {
            for (i in n - 1 downTo 0) {
                var x_i = x[i] xor Integer.MIN_VALUE
                var y_i = y[i] xor Integer.MIN_VALUE
                if (x_i < y_i)
                    return false
                if (x_i > y_i)
                    return true
            }
            return true
        }

        /**
         * Writes x + 1 into y. The carry moves up only while a word wraps to zero; at the first
         * non-zero word the rest of x is copied unchanged and 0 is returned. It returns 1 only
         * when all n words of x were 0xFFFFFFFF, leaving y all zero.
         */
        @JvmStatic
        fun incrementInto(n: Int, x: IntArray, y: IntArray): Int {
            var i = 0
            while (i < n) {
                y[i] = x[i] + 1
                ++i
                if (y[i - 1] != 0) {
                    while (i < n) {
                        y[i] = x[i]
                        ++i
                    }
                    return 0
                }
            }
            return 1
        }

        /**
         * Increments a fixed block of 16 words in place, stopping at the first word that doesn't
         * wrap; returns 1 only if all 16 words wrapped to zero.
         */
        @JvmStatic
        fun incrementBlock(x: IntArray): Int
        {
            for (i in 0 until 16) {
                ++x[i]
                if (x[i] != 0)
                    return 0
            }
            return 1
        }

        /**
         * Adds one at word i and carries upward through word n-1 in place; returns 1 when the
         * carry passes the top word, else 0.
         */
        @JvmStatic
        fun incrementFrom(n: Int, x: IntArray, i: Int): Int {
            var i = i
            while (i < n) {
                ++x[i]
                if (x[i] != 0)
                    return 0
                ++i
            }
            return 1
        }

        /**
         * Same carry as incrementFrom, but the bounds come first as (to, from) and the array last;
         * words from index from up to, but not including, to are touched.
         */
        @JvmStatic
        fun incrementRange(to: Int, from: Int, x: IntArray): Int {
            var from = from
            while (from < to) {
                ++x[from]
                if (x[from] != 0) return 0
                ++from
            }
            return 1
        }

        /**
         * Stores the most significant byte first at bs[off]; the caller must leave four bytes of
         * room.
         */
        @JvmStatic
        fun writeIntBigEndian(n: Int, bs: ByteArray, off: Int) {
            bs[off] = (n ushr 24).toByte()
            bs[off + 1] = (n ushr 16).toByte()
            bs[off + 2] = (n ushr 8).toByte()
            bs[off + 3] = (n).toByte()
        }

        /**
         * Mirror of writeIntBigEndian: the least significant byte goes first.
         */
        @JvmStatic
        fun writeIntLittleEndian(n: Int, bs: ByteArray, off: Int) {
            bs[off] = (n).toByte()
            bs[off + 1] = (n ushr 8).toByte()
            bs[off + 2] = (n ushr 16).toByte()
            bs[off + 3] = (n ushr 24).toByte()
        }

        /**
         * True only when word 0 is exactly 1 and words 1 to n-1 are zero. Word 0 is read even
         * before n is checked.
         */
        @JvmStatic
        fun isOne(n: Int, x: IntArray): Boolean {
            if (x[0] != 1)
                return false
            for (i in 1 until n) {
                if (x[i] != 0)
                    return false
            }
            return true
        }

        @JvmStatic
        fun isWhitespace(c: Char): Boolean {
            return c == ' ' || c == '\t' || c == '\r' || c == '\n'
        }

        /**
         * True when the first n words are all zero; n of zero returns true.
         */
        @JvmStatic
        fun isZero(n: Int, x: IntArray): Boolean {
            for (i in 0 until n) {
                if (x[i] != 0)
                    return false
            }
            return true
        }

        /**
         * The lower three bytes are masked with 0xFF so sign extension can't spill into higher
         * bits. The top byte needs no mask, because shl 24 discards every bit above its own eight.
         */
        @JvmStatic
        fun readIntLittleEndian(x: ByteArray, xOff: Int): Int {
            var n = (x[xOff]).toInt() and 0xFF
            n = n or ((x[xOff + 1]).toInt() and 0xFF shl 8)
            n = n or ((x[xOff + 2]).toInt() and 0xFF shl 16)
            n = n or (x[xOff + 3].toInt() shl 24)
            return n
        }

        @JvmStatic
        fun readLongLittleEndian(x: ByteArray, xOff: Int): Long {
            val lo = readIntLittleEndian(x, xOff).toLong()
            val hi = readIntLittleEndian(x, xOff + 4).toLong()
            // Both halves are masked after toLong so a negative int doesn't sign-extend. For
            // example, lo = -1 would otherwise become 0xFFFFFFFFFFFFFFFF and overwrite the high
            // half in the or.
            return hi and 0xFFFFFFFF shl 32 or (lo and 0xFFFFFFFF)
        }

        /**
         * Writes eight bytes big-endian, high half first at off and low half at off + 4.
         */
        @JvmStatic
        fun writeLongBigEndian(n: Long, bs: ByteArray, off: Int) {
            writeIntBigEndian((n ushr 32).toInt(), bs, off)
            writeIntBigEndian(n.toInt(), bs, off + 4)
        }

        /**
         * Returns a fresh string holding one run of characters from the cursor, as copied by
         * copyContent; the cursor ends at the delimiter or whitespace that stopped it.
         */
        @JvmStatic
        fun copyToken(sequence: CharSequence, cursor: CharCursor, delimiters: CharPredicate?): String {
            Objects.requireNonNull(sequence, "Char sequence")
            val builder = StringBuilder()
            copyContent(sequence, cursor, delimiters, builder)
            return builder.toString()
        }

        // Reads up to a delimiter, collapsing runs of whitespace between words into one space.
        @JvmStatic
        fun parseToken(s: String, cursor: TokenScanner, delimiters: CharPredicate): String {
            val builder = StringBuilder()
            // Records that whitespace was seen since the last word, so one space is emitted only
            // before the next word.
            var whitespace = false
            while (!cursor.atEnd()) {
                val current = s[cursor.pos]
                // A delimiter ends the token without being consumed, so the cursor is left on it
                // for the caller.
                if (delimiters.matches(current)) {
                    break
                }
                // Skips the whole whitespace run in one step; newPos tracks index, so the cursor
                // lands on the first non-whitespace character or at upperBound.
                if (isWhitespace(current)) {
                    var index = cursor.pos
                    val upperBound = cursor.upperBound
                    var newPos = index
                    while (index < upperBound && isWhitespace(s[index])) {
                        newPos++
                        index++
                    }
                    cursor.updatePos(newPos)
                    whitespace = true
                } else {
                    // The length check drops leading whitespace, and trailing whitespace never
                    // produces a space because no word follows it. For example, "  a   b ;" with
                    // ';' as delimiter gives "a b".
                    if (whitespace && builder.length > 0) {
                        builder.append(' ')
                    }
                    // copyContent stops at whitespace as well as delimiters, which returns control
                    // here so the loop can collapse the next run.
                    copyContent(s, cursor, delimiters, builder)
                    whitespace = false
                }
            }
            return builder.toString()
        }

        /**
         * Shifts the n words left by one bit into result. Bit 31 of i becomes the new bit 0 of
         * word 0, and the returned value is the bit shifted out of the top word. For x =
         * [0x80000000] and i = 0, result[0] is 0 and 1 is returned.
         */
        @JvmStatic
        fun shiftLeftInto(n: Int, x: IntArray, i: Int, result: IntArray): Int {
            // c holds the previous source word, whose top bit feeds the next word; it starts as i
            // so the caller can chain shifts across arrays.
            var c = i
            var i = 0
            while (i < n) {
                val next: Int = x[i]
                result[i] = next shl 1 or (c ushr 31)
                ++i
                c = next
            }
            return c ushr 31
        }

        /**
         * Moves every bit of x two places toward the high end, in place, with the top two bits of
         * each word flowing into the next word. The two bits pushed out of the top word are
         * returned as a value 0 to 3.
         */
        @JvmStatic
        fun shiftRightTwo(n: Int, x: IntArray): Int {
            var c = 0
            var i = 0
            while (i < n) {
                val next: Int = x[i]
                x[i] = next shl 2 or (c ushr 30)
                ++i
                c = next
            }
            return c ushr 30
        }

        /**
         * Same pattern as shiftRightTwo with a three-bit move. The output goes to xShift, so x is
         * unchanged when the arrays differ, and the return is the three bits pushed out, 0 to 7.
         */
        @JvmStatic
        fun shiftRightThree(n: Int, x: IntArray, xShift: IntArray): Int {
            var c = 0
            var i = 0
            while (i < n) {
                val next: Int = x[i]
                xShift[i] = next shl 3 or (c ushr 29)
                ++i
                c = next
            }
            return c ushr 29
        }

        /**
         * Computes z = x - y over n words; the result is 0 when no borrow remains and -1 when y
         * was larger. For x = [0] and y = [1], z[0] becomes 0xFFFFFFFF and -1 is returned.
         */
        @JvmStatic
        fun subtractArrays(
            n: Int,
            x: IntArray,
            y: IntArray,
            z: IntArray
        ): Int
        {
            var c = 0L
            var i = 0
            while (i < n) {
                c += (x[i].toLong() and 0xFFFFFFFFL) - (y[i].toLong() and 0xFFFFFFFFL)
                z[i] = c.toInt()
                // shr is arithmetic, so a negative difference leaves c at -1, which subtracts one
                // from the next word pair.
                c = c shr 32
                ++i
            }
            return c.toInt()
        }

        /**
         * Subtracts b_value from word 0 and one more from word 1, so the total taken away is
         * b_value + 2^32. For example, [5, 7, 0] with b_value 3 becomes [2, 6, 0]. A borrow out of
         * word 1 continues from word 2 through decrementFrom, up to a_size.
         */
        @JvmStatic
        fun subtractSmall(a_size: Int, b_value: Int, result: IntArray) {
            val c = ((result[0]).toLong() and 0xFFFFFFFFL) - (b_value.toLong() and 0xFFFFFFFFL)
            result[0] = c.toInt()
            val d = ((result[1]).toLong() and 0xFFFFFFFFL) - 1L + (c shr 32)
            result[1] = d.toInt()

            // Propagate the borrow if necessary
            if (d shr 32 == 0L) {
                return
            }
            decrementFrom(a_size, result, 2)
        }

        /**
         * In-place y[yOff..yOff+n-1] -= x, returning 0 or -1 as the final borrow; x is read from
         * index 0.
         */
        @JvmStatic
        fun subtractAtOffset(n: Int, yOff: Int, x: IntArray, y: IntArray): Int {
            var c = 0L
            var i = 0
            while (i < n) {
                c += (y[yOff + i].toLong() and 0xFFFFFFFFL) - (x[i].toLong() and 0xFFFFFFFFL)
                y[yOff + i] = c.toInt()
                c = c shr 32
                ++i
            }
            return c.toInt()
        }

        /**
         * In-place z -= x over n words; returns 0 or -1 as the final borrow, with the same
         * signed-carry trick as subtractArrays.
         */
        @JvmStatic
        fun subtractInPlace(n: Int, x: IntArray, z: IntArray): Int {
            var c = 0L
            var i = 0
            while (i < n) {
                c += (z[i].toLong() and 0xFFFFFFFFL) - (x[i].toLong() and 0xFFFFFFFFL)
                z[i] = c.toInt()
                c = c shr 32
                ++i
            }
            return c.toInt()
        }

        /**
         * Passes any non-Failure value through silently and rethrows the exception wrapped by a
         * Failure.
         */
        @JvmStatic
        fun throwIfFailure(value: Any?) {
            if (value is Failure) throw value.exception
        }

        /**
         * Builds a positive BigInteger from n little-endian words. Word i is written big-endian at
         * byte offset (n - 1 - i) * 4, so word 0 lands in the last four bytes; for n = 2, word 1
         * fills bytes 0 to 3.
         */
        @JvmStatic
        fun toBigInteger(n: Int, x: IntArray): BigInteger {
            val bs = ByteArray(n shl 2)
            for (i in 0 until n) {
                val x_i = x[i]
                // Zero words are skipped because a new ByteArray already holds zeros.
                if (x_i != 0) {
                    writeIntBigEndian(x_i, bs, n - 1 - i shl 2)
                }
            }
            // Signum 1 makes the bytes read as an unsigned magnitude even when the top bit is set.
            return BigInteger(1, bs)
        }

        @JvmStatic
        fun showModal(
            modifier: Modifier2?,
            navController: ModalNavController?,
            inModal: Boolean,
            closeModal: Function0<*>,
            composer: m,
            changed: Int,
            defaults: Int
        ) {
            var currentModifier = modifier
            val composerImpl = composer as r_2
            composerImpl.e0(1243342418)
            // Bit 0 of defaults says the caller left modifier unset. Its three-bit slot (0xe) is
            // then forced to 6 and the default modifier is used.
            val modifierDefault = defaults and 1
            var dirty: Int
            if (modifierDefault != 0) {
                dirty = changed or 6
            } else if ((changed and 0xe) == 0) {
                dirty = (if (composerImpl.f(currentModifier)) 4 else 2) or changed
            } else {
                dirty = changed
            }
            // Each argument has a three-bit slot in changed: modifier at 0xe, inModal at 0x380,
            // closeModal at 0x1c00. A slot the caller left at zero is filled with 4 or 2, chosen
            // by a call on the composer.
            if ((changed and 0x380) == 0) {
                dirty = dirty or (if (composerImpl.g(inModal)) 256 else 128)
            }
            val dirtyAll = if ((changed and 0x1c00) == 0) dirty or (if (composerImpl.h(closeModal)) 2048 else 1024) else dirty
            composerImpl.Y()
            if ((changed and 1) != 0 && !composerImpl.C()) {
                composerImpl.W()
            } else if (modifierDefault != 0) {
                currentModifier = ModifierFactory.INSTANCE
            }
            composerImpl.r()
            composerImpl.d0(1729797275)
            // A view-model owner is required; composing without one throws instead of creating a
            // detached ModalViewModel.
            val owner: k0_2 = ViewModelOwners.current(composerImpl)
                ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
            // Owners of type j_2 supply their own default creation extras; any other owner gets
            // the empty extras.
            val extras: ViewModelExtras = if (owner is j_2) owner.defaultViewModelCreationExtras else EmptyExtras.INSTANCE
            val resolved: d0_2 = Qualifiers.resolveViewModel(ModalViewModel::class, owner, extras, composerImpl)
            composerImpl.q(false)
            val viewModel = resolved as ModalViewModel
            // The modal state flow is turned into composable state here, so the content lambda
            // below reads it instead of collecting the flow itself.
            val modalState: n0_2 = B_2.g(viewModel.modalState.asStateFlow(), composerImpl, 8)
            val remembered = composerImpl.Q()
            // Reuse the remembered composition scope, creating it on first composition.
            val scope: CoroutineScope = ((if (remembered === l.b) a_2.b(T_2.i(h_2.a, composerImpl), composerImpl) else remembered) as F_2).a
            T_2.e(composerImpl, Unit, ModalLaunchEffect(closeModal, navController, null))
            // The back action receives the same scope, controller and view model as the content,
            // so back presses act on the same state the screen shows.
            k_2.c(null, ModalBackAction(scope, navController, viewModel, 2), composerImpl, 0)
            val content: ComposableSlot = ComposableLambdaFactory.rememberLambda(
                -1185654887, composerImpl, ModalScreenContent(modalState, navController, closeModal, inModal, viewModel)
            )
            val finalModifier = currentModifier
            // The mask is rebuilt for ModalHost.show's argument order. dirtyAll shl 3 and 0x70
            // moves the modifier slot from 0xe to 0x70, and dirtyAll shr 3 and 0x380 moves the
            // closeModal slot from 0x1c00 to 0x380. 0xc08 fills the controller and content slots
            // with fixed values.
            ModalHost.show(
                navController,
                finalModifier,
                closeModal,
                content,
                composerImpl,
                dirtyAll shl 3 and 0x70 or 0xc08 or (dirtyAll shr 3 and 0x380)
            )
            // When u() returns a value, its d field is given a ShowModalRestart holding the final
            // modifier and the original changed and defaults.
            val scopeUpdate: H0_2? = composerImpl.u()
            if (scopeUpdate != null) {
                scopeUpdate.d = ShowModalRestart(finalModifier, navController, inModal, closeModal, changed, defaults)
            }
        }

        /**
         * Calls showModal with a controller from RequestBase.rememberController and the default
         * modifier, since defaults is passed as 1.
         */
        @JvmStatic
        fun showModalWrapper(
            inModal: Boolean,
            closeModal: ModalCloseAction,
            composer: m,
            changed: Int
        ) {
            val composerImpl = composer as r_2
            composerImpl.e0(-1468861804)
            var dirty: Int
            if ((changed and 0xe) == 0) {
                dirty = (if (composerImpl.g(inModal)) 4 else 2) or changed
            } else {
                dirty = changed
            }
            if ((changed and 0x70) == 0) {
                dirty = dirty or (if (composerImpl.h(closeModal)) 32 else 16)
            }
            // 0x5b covers bit 0 and the low two bits of both slots. The value equals 18 only when
            // each slot holds exactly 2 and bit 0 is clear; then, if F() is also true, W() runs
            // instead of the body.
            if ((dirty and 0x5b) == 18 && composerImpl.F()) {
                composerImpl.W()
            } else {
                val navController = RequestBase.rememberController(arrayOf<NavigatorBase>(), composerImpl)
                val shifted = dirty shl 6
                // dirty shl 6 moves inModal from 0xe to 0x380 and closeModal from 0x70 to 0x1c00,
                // matching showModal's slots. 0x40 fills the controller slot.
                showModal(null, navController, inModal, closeModal, composerImpl, shifted and 0x380 or 0x40 or (shifted and 0x1c00), 1)
            }
            val scopeUpdate: H0_2? = composerImpl.u()
            if (scopeUpdate != null) {
                scopeUpdate.d = ShowModalWrapperRestart(inModal, closeModal, changed)
            }
        }

        /**
         * Builds a link-style button whose mask covers five slots: the label text, the copy icon,
         * buttonSize, enabled and onClick, in that order from the lowest bits.
         */
        @JvmStatic
        fun copyLinkButton(
            buttonSize: ButtonSize,
            enabled: Boolean,
            onClick: Function0<*>,
            composer: m,
            changed: Int
        ) {
            val startIcon: ComposableSlot = LinkIcons.copyIcon
            val composerImpl = composer as r_2
            composerImpl.e0(-373898767)
            var dirty: Int
            if ((changed and 0xe) == 0) {
                // The fixed label text still takes part in the mask, so its slot is filled like
                // the others.
                dirty = (if (composerImpl.f("Copy link")) 4 else 2) or changed
            } else {
                dirty = changed
            }
            if ((changed and 0x70) == 0) {
                dirty = dirty or (if (composerImpl.h(startIcon)) 32 else 16)
            }
            if ((changed and 0x380) == 0) {
                dirty = dirty or (if (composerImpl.f(buttonSize)) 256 else 128)
            }
            if ((changed and 0x1c00) == 0) {
                dirty = dirty or (if (composerImpl.g(enabled)) 2048 else 1024)
            }
            if ((0xe000 and changed) == 0) {
                dirty = dirty or (if (composerImpl.h(onClick)) 16384 else 8192)
            }
            // 0xb6db covers bit 0 and the low two bits of all five slots. 9362 is 2 + 16 + 128 +
            // 1024 + 8192, so the body is skipped only when every slot holds exactly 2 and F() is
            // true.
            if ((0xb6db and dirty) == 9362 && composerImpl.F()) {
                composerImpl.W()
            } else {
                val style = ButtonStyle.LINK
                val label: ComposableSlot = ComposableLambdaFactory.rememberLambda(-1798022861, composerImpl, ButtonLabelContent(4))
                // dirty shr 3 moves buttonSize, enabled and onClick from the third, fourth and
                // fifth slots down to the second, third and fourth, matching ButtonHost.button's
                // order. 0x6006 fills the style and label slots.
                val shifted = dirty shr 3
                ButtonHost.button(
                    style,
                    buttonSize,
                    enabled,
                    onClick,
                    label,
                    composerImpl,
                    shifted and 0x70 or 0x6006 or (shifted and 0x380) or (shifted and 0x1c00)
                )
            }
            val scopeUpdate: H0_2? = composerImpl.u()
            if (scopeUpdate != null) {
                scopeUpdate.d = CopyLinkButtonRecomposer(buttonSize, enabled, onClick, changed)
            }
        }

        /**
         * Draws text in a rounded surface with a clickable row. The enabled argument is not read
         * by the body; it only reaches the stored LabelBlockContent.
         */
        @JvmStatic
        fun labelButton(text: String, enabled: Boolean, onClick: ActionFunction0, composer: m, changed: Int) {
            var enabled = enabled
            val composerImpl = composer as r_2
            composerImpl.e0(2002929119)
            // OR-ing 0x30 fills enabled's slot without asking the composer, so only text (0xe) and
            // onClick (0x380) are checked.
            val dirty = (if ((changed and 0xe) == 0) (if (composerImpl.f(text)) 4 else 2) or changed else changed) or 0x30
            val dirtyAll = if ((changed and 0x380) == 0) dirty or (if (composerImpl.h(onClick)) 256 else 128) else dirty
            // 0x2db covers bit 0 and the low two bits of three slots. 146 is 2 + 16 + 128, which
            // holds only when text and onClick both report 2; enabled's forced 0x30 always adds
            // the 16.
            if ((dirtyAll and 0x2db) == 146 && composerImpl.F()) {
                composerImpl.W()
            } else {
                composerImpl.c0(1787726167)
                composerImpl.c0(-901919385)
                // The theme styles are read twice from the same local, first for the label colour
                // of the colour set and then for the text colour, each read between c0 and
                // q(false) calls.
                val stylesLocal: Q_2 = LocalThemeStyles.localStyles
                val styles = composerImpl.j(stylesLocal) as ThemeStyles
                composerImpl.q(false)
                val labelColor = styles.colorSet.labelColor
                composerImpl.c0(-901919385)
                val currentStyles = composerImpl.j(stylesLocal) as ThemeStyles
                composerImpl.q(false)
                val textColor = currentStyles.textColor
                composerImpl.q(false)
                val surfaceColor = ColorValue.surfaceDefault
                Qualifiers.surface(
                    null,
                    Dimens.cornerShape(16),
                    surfaceColor,
                    0L,
                    0.0f,
                    ComposableLambdaFactory.rememberLambda(845325851, composerImpl, ColoredLabelRow(textColor, labelColor, text, onClick)),
                    composerImpl,
                    1573248,
                    57
                )
                enabled = true
            }
            val scopeUpdate: H0_2? = composerImpl.u()
            if (scopeUpdate != null) {
                scopeUpdate.d = LabelBlockContent(text, enabled, onClick, changed)
            }
        }

        /**
         * Places the content from WrapContentLambda inside a container shaped by
         * Dimens.percentShape(100). The only argument slot is onClick at 0xe.
         */
        @JvmStatic
        fun wrapContent(onClick: ActionFunction0?, composer: m, changed: Int) {
            val composerImpl = composer as r_2
            composerImpl.e0(737632519)
            val dirty = if ((changed and 0xe) == 0) (if (composerImpl.h(onClick)) 4 else 2) or changed else changed
            // 0xb covers bit 0 and the low two bits of the onClick slot; the value 2 means the
            // slot reported 2 and bit 0 is clear.
            if ((dirty and 0xb) == 2 && composerImpl.F()) {
                composerImpl.W()
            } else {
                ModalHost.container(
                    Dimens.percentShape(100),
                    null,
                    ComposableLambdaFactory.rememberLambda(1207414289, composerImpl, WrapContentLambda(onClick, 5)),
                    composerImpl,
                    384,
                    2
                )
            }
            val scopeUpdate: H0_2? = composerImpl.u()
            if (scopeUpdate != null) {
                scopeUpdate.d = FunctionLambda(changed, 2, onClick)
            }
        }

        /**
         * Computes z = x + y over n words in 64-bit arithmetic. ushr 32 keeps the carry at 0 or 1,
         * and that final carry is returned.
         */
        @JvmStatic
        fun addArrays(n: Int, x: IntArray, y: IntArray, z: IntArray): Int {
            var c = 0L
            for (i in 0 until n) {
                val sum = (x[i].toLong() and 0xFFFFFFFFL) + (y[i].toLong() and 0xFFFFFFFFL) + c
                z[i] = sum.toInt()
                c = sum ushr 32
            }
            return c.toInt()
        }

        /**
         * Adds value to word 0 and one more to word 1, so the total added is value + 2^32. For
         * example, [0xFFFFFFFF, 0] plus 1 becomes [0, 2]. A carry out of word 1 continues from
         * word 2 through incrementFrom, up to n.
         */
        @JvmStatic
        fun addSmall(n: Int, value: Int, x: IntArray) {
            val c = (x[0].toLong() and 0xFFFFFFFFL) + (value.toLong() and 0xFFFFFFFFL)
            x[0] = c.toInt()
            val d = (x[1].toLong() and 0xFFFFFFFFL) + 1L + (c ushr 32)
            x[1] = d.toInt()
            if (d ushr 32 == 0L) {
                return
            }
            incrementFrom(n, x, 2)
        }

        /**
         * Computes z = x + y + z. Three words plus carry can reach nearly 3 * 2^32, so the
         * returned carry can be 0, 1 or 2; for example, all three words at 0xFFFFFFFF give a word
         * of 0xFFFFFFFD and a carry of 2.
         */
        @JvmStatic
        fun addBothTo(n: Int, x: IntArray, y: IntArray, z: IntArray): Int {
            var c = 0L
            for (i in 0 until n) {
                val sum = (x[i].toLong() and 0xFFFFFFFFL) + (y[i].toLong() and 0xFFFFFFFFL) + (z[i].toLong() and 0xFFFFFFFFL) + c
                z[i] = sum.toInt()
                c = sum ushr 32
            }
            return c.toInt()
        }

        /**
         * Adds x into z starting at z[zOff]. The carry is returned rather than pushed above z[zOff
         * + n - 1].
         */
        @JvmStatic
        fun addAtOffset(n: Int, zOff: Int, x: IntArray, z: IntArray): Int {
            var c = 0L
            for (i in 0 until n) {
                val word = x[i].toLong() and 0xFFFFFFFFL
                val index = zOff + i
                val sum = word + (z[index].toLong() and 0xFFFFFFFFL) + c
                z[index] = sum.toInt()
                c = sum ushr 32
            }
            return c.toInt()
        }

        /**
         * In-place z += x over n words, returning the final carry, which is 0 or 1.
         */
        @JvmStatic
        fun addInPlace(n: Int, x: IntArray, z: IntArray): Int {
            var c = 0L
            for (i in 0 until n) {
                val sum = (x[i].toLong() and 0xFFFFFFFFL) + (z[i].toLong() and 0xFFFFFFFFL) + c
                z[i] = sum.toInt()
                c = sum ushr 32
            }
            return c.toInt()
        }

        /**
         * Adds one word at z[zPos] and carries up through word n-1; any carry past the top word is
         * dropped.
         */
        @JvmStatic
        fun addWordAt(n: Int, word: Int, zPos: Int, z: IntArray) {
            val c = (word.toLong() and 0xFFFFFFFFL) + (z[zPos].toLong() and 0xFFFFFFFFL)
            z[zPos] = c.toInt()
            if (c ushr 32 == 0L) {
                return
            }
            incrementFrom(n, z, zPos + 1)
        }

        /**
         * Like addWordAt at position 0, but returns the carry from incrementFrom: 1 when it passes
         * word n-1.
         */
        @JvmStatic
        fun addWordTo(n: Int, word: Int, z: IntArray): Int {
            val c = (word.toLong() and 0xFFFFFFFFL) + (z[0].toLong() and 0xFFFFFFFFL)
            z[0] = c.toInt()
            if (c ushr 32 == 0L) {
                return 0
            }
            return incrementFrom(n, z, 1)
        }

        /**
         * An unbounded measurement is encoded as Int.MAX_VALUE. A scrolling container measured
         * with that as its maximum along its own axis throws; the cross axis is not checked.
         */
        @JvmStatic
        fun checkScrollableConstraints(constraints: Long, orientation: ScrollOrientation) {
            if (orientation == ScrollOrientation.Vertical) {
                if (PackedConstraints.maxHeight(constraints) == Int.MAX_VALUE) {
                    throw IllegalStateException("Vertically scrollable component was measured with an infinity maximum height constraints, which is disallowed. One of the common reasons is nesting layouts like LazyColumn and Column(Modifier.verticalScroll()). If you want to add a header before the list of items please add a header as a separate item() before the main items() inside the LazyColumn scope. There are could be other reasons for this to happen: your ComposeView was added into a LinearLayout with some weight, you applied Modifier.wrapContentSize(unbounded = true) or wrote a custom layout. Please try to remove the source of infinite constraints in the hierarchy above the scrolling container.")
                }
            } else if (PackedConstraints.maxWidth(constraints) == Int.MAX_VALUE) {
                throw IllegalStateException("Horizontally scrollable component was measured with an infinity maximum width constraints, which is disallowed. One of the common reasons is nesting layouts like LazyRow and Row(Modifier.horizontalScroll()). If you want to add a header before the list of items please add a header as a separate item() before the main items() inside the LazyRow scope. There are could be other reasons for this to happen: your ComposeView was added into a LinearLayout with some weight, you applied Modifier.wrapContentSize(unbounded = true) or wrote a custom layout. Please try to remove the source of infinite constraints in the hierarchy above the scrolling container.")
            }
        }

        // Appends characters up to the first delimiter or whitespace and advances the cursor.
        @JvmStatic
        fun copyContent(sequence: CharSequence, cursor: CharCursor, delimiters: CharPredicate?, builder: StringBuilder) {
            Objects.requireNonNull(sequence, "Char sequence")
            var index = cursor.pos
            val upperBound = cursor.upperBound
            var newPos = index
            while (index < upperBound) {
                val current = sequence[index]
                // With no delimiter predicate, only whitespace ends the run. When the first
                // character already stops it, nothing is appended and the cursor stays put.
                if (delimiters != null && delimiters.matches(current) || isWhitespace(current)) {
                    break
                }
                newPos++
                builder.append(current)
                index++
            }
            // The cursor is updated once at the end, to the index of the stopping character or to
            // upperBound.
            cursor.updatePos(newPos)
        }

        /**
         * Returns a new array of newLength: a longer length pads with 0.0f and a shorter one
         * truncates, so [1, 2] with length 3 gives [1, 2, 0]. A negative length throws
         * IllegalArgumentException.
         */
        @JvmStatic
        fun copyOfFloats(source: FloatArray, newLength: Int): FloatArray {
            if (newLength < 0) {
                throw IllegalArgumentException()
            }
            val length = source.size
            if (length < 0) {
                throw ArrayIndexOutOfBoundsException()
            }
            val count = Math.min(newLength, length)
            val result = FloatArray(newLength)
            System.arraycopy(source, 0, result, 0, count)
            return result
        }

        /**
         * Wraps the throwable so it can be stored as a value and later rethrown by throwIfFailure.
         */
        @JvmStatic
        fun createFailure(exception: Throwable): Failure {
            return Failure(exception)
        }

        // Splits path data into segments, each a command letter followed by its numbers.
        @JvmStatic
        fun parsePath(s: String): Array<PathSegment> {
            // Character 0 always begins the first segment, even if it is not a letter. A segment
            // runs until the next command letter, and only z or Z segments get an empty value
            // array.
            val list = ArrayList<PathSegment>()
            var start = 0
            var end = 1
            while (end < s.length) {
                while (end < s.length) {
                    val ch = s[end]
                    // (c - 90) * (c - 65) <= 0 holds exactly when c is in 'A'..'Z', and the second
                    // product does the same for 'a'..'z'. The letters e and E are excluded because
                    // they mark exponents.
                    if (((ch.code - 90) * (ch.code - 65) <= 0 || (ch.code - 122) * (ch.code - 97) <= 0) && ch != 'e' && ch != 'E') {
                        break
                    }
                    end++
                }
                val segment = s.substring(start, end).trim()
                if (segment.isNotEmpty()) {
                    val values: FloatArray = if (segment[0] != 'z' && segment[0] != 'Z') {
                        try {
                            // Sized to the segment length, which is an upper bound on how many
                            // numbers it can hold; copyOfFloats trims it to count afterwards.
                            val parsed = FloatArray(segment.length)
                            val length = segment.length
                            var count = 0
                            var pos = 1
                            while (pos < length) {
                                var inExponent = false
                                var seenDot = false
                                var endOfNumber = false
                                var startsNext = false
                                var cur = pos
                                while (cur < segment.length) {
                                    val c = segment[cur]
                                    if (c != ' ') {
                                        if (c != 'E' && c != 'e') {
                                            when (c) {
                                                ',' -> {
                                                    inExponent = false
                                                    endOfNumber = true
                                                }
                                                '-' -> {
                                                    // A minus sign starts a new number unless it opens
                                                    // the current one or follows an exponent letter. So
                                                    // "5-3" gives 5 and -3, while "1e-5" stays one
                                                    // number.
                                                    if (cur != pos && !inExponent) {
                                                        inExponent = false
                                                        endOfNumber = true
                                                        startsNext = true
                                                    } else {
                                                        inExponent = false
                                                    }
                                                }
                                                '.' -> {
                                                    // A second dot starts a new number, so "0.5.5" gives
                                                    // 0.5 and .5.
                                                    if (!seenDot) {
                                                        inExponent = false
                                                        seenDot = true
                                                    } else {
                                                        inExponent = false
                                                        endOfNumber = true
                                                        startsNext = true
                                                    }
                                                }
                                                else -> inExponent = false
                                            }
                                        } else {
                                            inExponent = true
                                        }
                                    } else {
                                        // A space ends the number like a comma; repeated
                                        // separators yield empty spans, which are skipped by the
                                        // pos < cur test.
                                        inExponent = false
                                        endOfNumber = true
                                    }
                                    if (endOfNumber) {
                                        break
                                    }
                                    cur++
                                }
                                if (pos < cur) {
                                    parsed[count] = java.lang.Float.parseFloat(segment.substring(pos, cur))
                                    count++
                                }
                                // When a '-' or '.' started the next number, that character is not
                                // consumed; otherwise the separator is skipped.
                                pos = if (startsNext) cur else cur + 1
                            }
                            copyOfFloats(parsed, count)
                        } catch (e: NumberFormatException) {
                            throw RuntimeException(StringConcat.concat3("error in parsing \"", segment, "\""), e)
                        }
                    } else {
                        FloatArray(0)
                    }
                    list.add(PathSegment(segment[0], values))
                }
                start = end
                end++
            }
            // A command letter in the last character never enters the loop, because end has
            // already passed the string; it is added here with no values, as in "M1 2z".
            if (end - start == 1 && start < s.length) {
                list.add(PathSegment(s[start], FloatArray(0)))
            }
            return list.toTypedArray()
        }

        /**
         * Subtracts one at word from and borrows upward through word n-1. It returns -1 when every
         * word wrapped to 0xFFFFFFFF, else 0.
         */
        @JvmStatic
        fun decrementFrom(n: Int, x: IntArray, from: Int): Int {
            var i = from
            while (i < n) {
                --x[i]
                if (x[i] != -1) {
                    return 0
                }
                i++
            }
            return -1
        }

        /**
         * Builds a new array the same size as segments, with each entry made by PathSegment's
         * one-argument constructor from the matching segment.
         */
        @JvmStatic
        fun deepCopyPath(segments: Array<PathSegment>): Array<PathSegment> {
            return Array(segments.size) { i -> PathSegment(segments[i]) }
        }

        /**
         * Compares the low n words from the top down; an n of zero returns true.
         */
        @JvmStatic
        fun equalArrays(n: Int, x: IntArray, y: IntArray): Boolean {
            for (i in n - 1 downTo 0) {
                if (x[i] != y[i]) {
                    return false
                }
            }
            return true
        }

        /**
         * Returns ceil(bits / 32) words holding value little-endian, so bits = 255 gives 8 words.
         * Negative values and values longer than bits throw IllegalArgumentException.
         */
        @JvmStatic
        fun fromBigInteger(bits: Int, value: BigInteger): IntArray {
            if (value.signum() < 0 || value.bitLength() > bits) {
                throw IllegalArgumentException()
            }
            val result = IntArray((bits + 31) shr 5)
            var remaining = value
            var i = 0
            // BigInteger.toInt keeps the low 32 bits, so each pass takes one word and shifts it
            // off; unused high words stay zero.
            while (remaining.signum() != 0) {
                result[i] = remaining.toInt()
                remaining = remaining.shiftRight(32)
                i++
            }
            return result
        }

        /**
         * Returns 1 when the multi-word number is odd and 0 when it is even.
         */
        @JvmStatic
        fun lowestBit(x: IntArray): Int {
            return x[0] and 1
        }

        /**
         * Returns null below API 31 and when the display reports no corner at that position.
         * Positions 0 to 3 pass through unchanged, and any other reported position throws
         * IllegalArgumentException.
         */
        @JvmStatic
        fun getRoundedCorner(display: Display, position: Int): RoundedCornerInfo? {
            if (Build.VERSION.SDK_INT >= 31) {
                val roundedCorner: RoundedCorner? = display.getRoundedCorner(position)
                if (roundedCorner != null) {
                    val cornerPosition = roundedCorner.position
                    val mappedPosition = when (cornerPosition) {
                        0 -> 0
                        1 -> 1
                        2 -> 2
                        3 -> 3
                        else -> throw IllegalArgumentException(a_2.e(cornerPosition, "Invalid position: "))
                    }
                    return RoundedCornerInfo(mappedPosition, roundedCorner.radius, roundedCorner.center)
                }
            }
            return null
        }
    }
}
