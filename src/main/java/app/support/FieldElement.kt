/*
 * Holds two unrelated groups of helpers in a companion object next to an abstract arithmetic type.
 * The Compose group builds themed cards, icon buttons and a two-edge animated platform tab row:
 * PlatformTab feeds its selection to AnimatedTabIndicator and draws each tab through
 * PlatformTabItem and PlatformIcon. The non-UI group compares byte arrays, tests strings for
 * blankness, hashes int and long prefixes, checks a nine-word array for zeros and assembles an
 * s3.h_2 from its inputs. The abstract class declares the arithmetic a subclass must supply,
 * builds two combined operations from those calls, and picks its text form from type.
 */
package app.support

import android.net.Uri
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import app.button.ButtonSize
import app.button.ButtonStyle
import app.button.ButtonWithTrailingIconContent
import app.container.ContentCard
import app.icons.MobileIcon
import app.icons.WebIcon
import app.platform.Platform
import app.spacing.HorizontalSpacer
import app.theme.LocalAppColors
import app.theme.LocalAppTypography
import app.togglecard.ToggleCardColors
import app.ui2.ComposeHelpers
import java.math.BigInteger
import java.util.Collections

/**
 * [type] selects the variant; variant 2 prints its value in hexadecimal.
 */
abstract class FieldElement(val type: Int) : of.a_2 {

    /**
     * Always delegates with type 1 whatever flag holds, so such instances use the supertype's
     * toString rather than the hexadecimal form.
     */
    constructor(flag: Boolean) : this(1)

    companion object {
        // Reads LocalAppColors once per composition and hands the chosen trio to content, so the
        // caller tints its own children; when disabled, all three slots get the same disabled
        // color, so primary and secondary text look the same.
        @JvmStatic
        @Composable
        fun ThemedCard(
            enabled: Boolean,
            border: PaddingValues = PaddingValues(0.dp),
            content: @Composable (ToggleCardColors) -> Unit,
        ) {
            val colors = when (enabled) {
                true -> ToggleCardColors(
                    LocalAppColors.current.surface,
                    LocalAppColors.current.text.primary,
                    LocalAppColors.current.text.secondary
                )
                false -> ToggleCardColors(
                    LocalAppColors.current.disabled,
                    LocalAppColors.current.disabled,
                    LocalAppColors.current.disabled
                )
            }

            // The padding is applied as a modifier on the card, so border spaces the card from its
            // neighbours rather than insetting its content.
            ContentCard(
                RoundedCornerShape(16.dp),
                Modifier
                    .padding(border),
            ) {
                content(colors)
            }
        }

        @JvmStatic
        @Composable
        fun DrawBox(
            modifier: Modifier,
            function: DrawScope.() -> Unit
        ) {
            Spacer(
                modifier
                    .drawBehind(function)
            )
        }

        @JvmStatic
        @Composable
        fun IconTextButton(
            text: String,
            startIcon: @Composable () -> Unit,
            endIcon: @Composable () -> Unit,
            style: ButtonStyle,
            size: ButtonSize,
            border: PaddingValues? = null,
            enabled: Boolean = true,
            onClick: () -> Unit,
        ) {
            val containerStatus =
                ComposeHelpers.colorOfStatus(style, enabled)

            val colorStatus =
                ComposeHelpers.backgroundColorOfStatus(style, enabled)

            val textStatus =
                ComposeHelpers.textColorOfStatus(
                    style,
                    enabled
                )

            // The size's typography is copied with the status text color, so the label matches
            // contentColor, and both change together when enabled flips.
            val textStyle = ComposeHelpers.typographyForSize(size).copy(
                color = textStatus
            )
            val trailingIconSize = ComposeHelpers
                .iconSizeForSize(size)

            // The button is clickable only when enabled and not showing the loading state.
            val showIconEight =
                enabled && style != ButtonStyle.LOADING

            Surface(
                shape = RoundedCornerShape(100),
                color = Color.Transparent,
            ) {
                ButtonWithTrailingIconContent(
                    iconThickness = trailingIconSize,
                    enabled = showIconEight,
                    onClick = onClick,
                    backgroundColor = colorStatus,
                    color = containerStatus,
                    outerPaddingValues = border,
                    size = size,
                    leadingIcon = startIcon,
                    contentColor = textStatus,
                    text = text,
                    onValueChangesTextStyle = textStyle,
                    endIcon = endIcon,
                )

            }
        }

        @JvmStatic
        @Composable
        fun PlatformIcon(platform: Platform, color: Color) {
            when (platform) {
                Platform.MOBILE -> {
                    MobileIcon(color)
                }

                Platform.WEB -> {
                    WebIcon(color)
                }

                else -> {
                }
            }
        }

        @JvmStatic
        @Composable
        fun PlatformTab(
            platformTab: Platform,
            onPlatformTabSelect: (Platform) -> Unit,
        ) {
            val indicator: @Composable (List<TabPosition>) -> Unit =
                { tabPositions ->
                    AnimatedTabIndicator(
                        tabPositions,
                        platformTab
                    )
                }
            // The row is fixed at 210 by 32 dp with an empty divider; the transparent container
            // lets the pill-shaped surface background show as the track.
            TabRow(
                selectedTabIndex =
                platformTab.value,
                containerColor =
                Color.Transparent,
                contentColor = LocalAppColors.current.text.secondary,
                modifier = Modifier
                    .width(210.dp)
                    .height(32.dp)
                    .background(
                        color =
                        LocalAppColors.current.surface,
                        shape = RoundedCornerShape(50),
                    ),
                indicator = indicator,
                divider = {},
                tabs = {
                    Platform.values().forEach { tab ->
                        // Each tab has its own interaction source, so a press shows only on that tab.
                        val scope = remember { MutableInteractionSource() }
                        Tab(
                            selected = tab == platformTab,
                            onClick = { onPlatformTabSelect(tab) },
                            interactionSource = scope,
                        ) {
                            // The selection flag passed here is the same comparison given to Tab,
                            // so icon and label colors follow the selected tab.
                            PlatformTabItem(
                                tab,
                                tab == platformTab
                            )
                        }
                    }
                }

            )
        }

        @JvmStatic
        @Composable
        fun AnimatedTabIndicator(
            tabPositions:
            List<TabPosition>,
            selectedTabIndex: Platform,

            ) {
            // The transition is keyed on value, so both edge animations restart together whenever
            // the selected platform changes.
            val indicatorIndex =
                updateTransition(
                    selectedTabIndex.value,
                    label = ""
                )

            // Moving right, the start edge follows slowly and the end edge leads.
            val indicatorOffset by
            indicatorIndex.animateDp(
                transitionSpec = {
                    if (
                        initialState <
                        targetState
                    ) {
                        // Example: going from index 0 to index 1, initialState 0 is below
                        // targetState 1, so the left edge gets stiffness 50 and the right edge
                        // stiffness 1000; the right edge reaches tab 1 first and the pill briefly
                        // spans both tabs.
                        spring(
                            dampingRatio = 1.0f,
                            stiffness = 50.0f
                        )
                    } else {
                        spring(
                            dampingRatio = 1.0f,
                            stiffness = 1000.0f
                        )
                    }
                }, label = ""
            ) {
                // Indexes tabPositions by value, so value must be within the list's range or this
                // throws.
                tabPositions[it]
                    .left
            }

            val indicatorEndOffset by
            indicatorIndex.animateDp(
                transitionSpec = {
                    if (
                        initialState <
                        targetState
                    ) {
                        spring(
                            dampingRatio = 1.0f,
                            stiffness = 1000.0f,
                        )
                    } else {
                        spring(
                            dampingRatio = 1.0f,
                            stiffness = 50.0f
                        )
                    }
                }, label = ""
            ) {
                // The right edge is left plus width; for a tab at 105 dp that is 105 dp wide this
                // gives 210 dp.
                tabPositions[it]
                    .let { indices ->
                        indices.left + indices.width
                    }
            }
            // Offset comes before width, so the box starts at the animated left edge; width is end
            // minus start, which stays at or above zero only while the end edge is not behind the
            // start edge.
            Box(
                Modifier
                    .offset(x = indicatorOffset)
                    .wrapContentSize(Alignment.BottomStart)
                    .width(
                        indicatorEndOffset -
                                indicatorOffset
                    )
                    .padding(horizontal = 0.dp, vertical = 0.dp)
                    .fillMaxHeight()
                    .background(
                        color = LocalAppColors.current.surface,
                        shape =
                        RoundedCornerShape(50),
                    )
                    .border(
                        ComposeHelpers.borderStrokeOf(
                            LocalAppColors.current.surface,
                            1
                        ),
                        RoundedCornerShape(50)
                    )
                    .zIndex(
                        1.0f
                    )

            )
        }

        @JvmStatic
        @Composable
        fun PlatformTabItem(
            platform: Platform,
            selected: Boolean
        ) {
            // The selected tab uses the primary text color and every other tab the secondary one;
            // icon and label share it.
            val platformColor =
                if (selected) {
                    LocalAppColors.current.text.primary
                }
                else {
                    LocalAppColors.current.text.secondary
                }

            Row(
                modifier = Modifier
                    .fillMaxWidth(
                        1.0f
                    ),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {

                PlatformIcon(
                    platform,
                    platformColor
                )

                // A fixed 4 dp gap separates icon and label.
                HorizontalSpacer(4.dp)
                Text(
                    text = platform.label,
                    modifier = Modifier.wrapContentWidth(),
                    style = LocalAppTypography.current.label.copy(
                        color = platformColor,
                        textAlign = TextAlign.Center
                    ),
                )


            }
        }

        @JvmStatic
        fun areEqual(first: ByteArray?, second: ByteArray?): Boolean {
            if (first === second) {
                return true
            }
            if (first != null && second != null) {
                if (first.size != second.size) {
                    return false
                }
                var i = 0
                // Stops at the first differing byte, so the running time depends on where the
                // arrays first differ.
                while (i != first.size) {
                    if (first[i] != second[i]) {
                        return false
                    }
                    i++
                }
                return true
            }
            return false
        }

        @JvmStatic
        fun createMediaItem(
            mediaInfo: y3.m,
            uri: String,
            adsId: y3.j_2,
            bitmapLoader: Int
        ): s3.h_2 {
            val mallList = Collections.EMPTY_MAP
            val resolvedUri: Uri = q3.a_2.q(uri, adsId.c)
            val position = adsId.a
            val length = adsId.b
            // Falls back to the first base URL when no cache key is set.
            val cacheKey = mediaInfo.c()
                ?: q3.a_2.q((mediaInfo.b[0] as y3.b_2).a, adsId.c).toString()
            Pc.H_2.t(resolvedUri, "The uri must be set.")
            return s3.h_2(resolvedUri, 1, null, P7.o0_2.g, position, length, cacheKey, bitmapLoader)
        }

        @JvmStatic
        fun isBlank(sequence: CharSequence?): Boolean {
            val stringLength: Int = sequence?.length ?: 0
            if (stringLength != 0) {
                var offsetByCodePointsBy: Int = 0
                while (offsetByCodePointsBy < stringLength) {
                    if (!Character.isWhitespace(sequence!![offsetByCodePointsBy]))
                        return false
                    offsetByCodePointsBy = offsetByCodePointsBy + 1
                }
            }
            return true
        }

        /**
         * Hashes the first [length] entries, from the last one down.
         */
        @JvmStatic
        fun hashLongs(x: LongArray?, length: Int): Int {
            if (x == null) {
                return 0
            }
            var hc = length + 1
            var i = length
            while (--i >= 0) {
                val a = x!![i]
                hc *= 257
                hc = hc xor a.toInt()
                hc *= 257
                hc = hc xor (a ushr 32).toInt()
            }
            return hc
        }

        /**
         * Hashes the first [length] entries, from the last one down.
         */
        @JvmStatic
        fun hashInts(x: IntArray?, length: Int): Int {
            if (x == null) {
                return 0
            }
            var hc = length + 1
            var i = length
            while (--i >= 0) {
                val a = x!![i]
                hc *= 257
                hc = hc xor a
            }
            return hc
        }

        @JvmStatic
        fun Yc.Z_2.hasNoGetter(): Boolean {
            return getter == null
        }

        /**
         * True when the first nine words are all zero.
         */
        @JvmStatic
        fun isAllZero(values: LongArray): Boolean {
            for (i in 0 until 9) {
                if (values[i] != 0L) {
                    return false
                }
            }
            return true
        }
    }

    override fun toString(): String {
        // BigInteger.toString(16) gives lowercase digits with no prefix and a leading minus for
        // negatives; for example, 255 prints as "ff".
        return when (type) {
            2 -> toBigInteger().toString(16)
            else -> {
                super.toString()

            }
        }
    }

    /**
     * Subclasses supply all arithmetic; accumulateProduct and sumOfProducts below are built only
     * from these calls, so they inherit whatever reduction the subclass applies.
     */
    abstract fun one(): FieldElement

    abstract fun zero(): FieldElement

    abstract fun isZero(): Boolean

    abstract fun isOne(): Boolean

    abstract fun isNegative(): Boolean

    abstract fun square(): FieldElement

    abstract fun invert(): FieldElement

    abstract fun isSquare(p: z1.g_2): Boolean

    abstract fun bitLength(): Int

    abstract fun divide(arg0: FieldElement): FieldElement

    abstract fun multiply(arg0: FieldElement): FieldElement

    abstract fun add(arg0: FieldElement): FieldElement

    abstract fun negate(): FieldElement

    abstract fun toBigInteger(): BigInteger

    /**
     * Returns this squared plus [arg0] times [arg1].
     */
    open fun accumulateProduct(arg0: FieldElement, arg1: FieldElement): FieldElement {
        // Example with plain integers: this 3, arg0 2, arg1 5 gives 9 plus 10, which is 19, before
        // any reduction add applies.
        return square().add(arg0.multiply(arg1))
    }

    /**
     * Returns this times [arg0] plus [arg1] times [arg2].
     */
    open fun sumOfProducts(
        arg0: FieldElement,
        arg1: FieldElement,
        arg2: FieldElement
    ): FieldElement {

        // Example with plain integers: this 3, arg0 4, arg1 2, arg2 5 gives 12 plus 10, which is
        // 22; both products are formed before the single add.
        return multiply(arg0).add(arg1.multiply(arg2))
    }

    abstract fun createRandom(p: z1.g_2): Any?
}
