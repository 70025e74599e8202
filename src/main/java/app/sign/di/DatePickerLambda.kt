/*
 * Holds either a month page of a date picker or a scrollable year grid in one class, selected by
 * switchCase. The month constructor sets case 0 and the year-grid constructor sets case 1. Each
 * constructor puts its own objects into the shared viewModel, selectedDate and state fields, and
 * invoke casts them back by case. Case 0 forwards to DatePickers.pickerContent. Case 1 computes
 * indices, colors and a remembered coroutine scope, then builds a YearListLambda item provider and
 * passes it to Qualifiers.grid.
 */
package app.sign.di

import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.F_2
import androidx.compose.runtime.T_2
import common.Qualifiers
import grids.GridColumns
import grids.GridStates
import layout.Arrangements
import modifiers.ViewModifier
import paint.ColorValue
import paint.Shapes
import properties.ModifierHelper
import units.Distance

class DatePickerLambda private constructor(
    val switchCase: Int,
    val selectedMillis: Long,
    val colors: PickerColors,
    val onDateChanged: Function1<Any?, Any?>,
    val datePickerState: DateFilter,
    val viewModel: Any,
    val selectedDate: Any?,
    val state: Any,
) : Function2<Any?, Any?, Any?> {
    /**
     * Case 0 mapping: month goes to viewModel, the nullable dateMillis to selectedDate and
     * formatter to state; changed is not stored.
     */
    constructor(
        month: CalendarMonth,
        onChange: Function1<Any?, Any?>,
        millis: Long,
        dateMillis: Long?,
        formatter: PickerFormatter,
        dateFilter: DateFilter,
        pickerColors: PickerColors,
        changed: Int,
    ) : this(
        switchCase = 0,
        selectedMillis = millis,
        colors = pickerColors,
        onDateChanged = onChange,
        datePickerState = dateFilter,
        viewModel = month,
        selectedDate = dateMillis,
        state = formatter,
    )

    /**
     * Case 1 mapping: calendar goes to viewModel, the year range to selectedDate and the view
     * modifier to state.
     */
    constructor(
        calendar: CalendarModel,
        millis: Long,
        range: IntRange,
        pickerColors: PickerColors,
        viewModifier: ViewModifier,
        onChange: Function1<Any?, Any?>,
        dateFilter: DateFilter,
    ) : this(
        switchCase = 1,
        selectedMillis = millis,
        colors = pickerColors,
        onDateChanged = onChange,
        datePickerState = dateFilter,
        viewModel = calendar,
        selectedDate = range,
        state = viewModifier,
    )

    override fun invoke(
        p1: Any?,
        p2: Any?,
    ): Any? =
        when (switchCase) {
            0 -> {
                val composer = p1 as Composer
                // p2 is ignored here, and a fixed changed word goes through B_2.z.
                DatePickers.pickerContent(
                    viewModel as CalendarMonth,
                    onDateChanged,
                    selectedMillis,
                    selectedDate as Long?,
                    state as PickerFormatter,
                    datePickerState,
                    colors,
                    composer,
                    B_2.z(221185),
                )
                Unit
            }
            else -> {
                val composer = p1 as Composer
                p2 as Int
                val range = selectedDate as IntRange
                val it = viewModel as CalendarModel
                if ((p2 and 0x3) == 0x2 && (composer as ComposerImpl).F()) {
                    (composer as ComposerImpl).W()
                } else {
                    // minIndex is the year of today's month, and selectIndex is the year of the
                    // month that holds selectedMillis; the CalendarModel supplies both.
                    val minIndex = it.monthOf(it.today()).year
                    val selectIndex = it.monthOfMillis(selectedMillis).year
                    // The grid starts three positions before the selected year, clamped at 0. For
                    // example, selectIndex 2024 with range.first 1900 gives 121, while 1901 gives
                    // max(0, -2), which is 0.
                    val gridState = GridStates.remember(Math.max(0, selectIndex - range.first - 0x3), composer, 2)
                    composer as ComposerImpl
                    val container = colors
                    val color = composer.j(ColorSchemes.localScheme) as Palette
                    val outlineColor = (composer.j(Elevations.localElevation) as Distance).value
                    val isDark = composer.j(ColorSchemes.localTonal) as Boolean
                    // The tonal color is used only when the container color equals the scheme's
                    // surface color and localTonal is true; otherwise the container color is used
                    // unchanged. The elevation value read above feeds tonalColor.
                    val leadingColor =
                        if (ColorValue.same(container.containerColor, color.surfaceColor) &&
                            isDark
                        ) {
                            ColorSchemes.tonalColor(
                                color,
                                outlineColor,
                            )
                        } else {
                            container.containerColor
                        }
                    composer.d0(773894976)
                    composer.d0(-492369756)
                    // Remembered coroutine scope, created on first composition
                    var item = composer.Q()
                    val effect = androidx.compose.runtime.l.b
                    // The item returned by Q() is compared with l.b. Only on a match is a new
                    // scope built from T_2.i; otherwise the earlier item is reused.
                    if (item == effect) {
                        item =
                            org.bouncycastle.jcajce.provider.asymmetric.a_2.b(
                                T_2.i(kotlin.coroutines.h_2.a, composer),
                                composer,
                            )
                        composer.n0(item)
                    }
                    composer.q(false)
                    val coroutineScope = (item as F_2).a
                    composer.q(false)
                    val labelText = StringResources.string(composer, 0x7F130474)
                    val desc = StringResources.string(composer, 0x7F130475)
                    val layoutManager = GridColumns()
                    // The grid modifier passes the stored view modifier, leadingColor and
                    // Shapes.plain to a_2.b, then merges in PropertyBlockLambda.gridBlock.
                    val modifier =
                        ModifierHelper.withMergedProperties(
                            androidx.compose.foundation.a_2.b(state as ViewModifier, leadingColor, Shapes.plain),
                            false,
                            PropertyBlockLambda.gridBlock,
                        )
                    val header =
                        Arrangements.defaultHorizontal
                    val footer =
                        Arrangements.spaced(DatePickers.itemSpacing)
                    // Every input check below runs on each pass, because Kotlin's or on Booleans
                    // does not short-circuit; this keeps the order of checks fixed.
                    composer.d0(-969328877)
                    // The item content is rebuilt only when one of its inputs changed
                    val changed =
                        composer.h(range) or
                            composer.f(gridState) or
                            composer.h(coroutineScope) or
                            composer.f(labelText) or
                            composer.f(desc) or
                            composer.d(selectIndex) or
                            composer.d(minIndex) or
                            composer.f(onDateChanged) or
                            composer.f(datePickerState) or
                            composer.f(container)
                    var nextFragment = composer.Q()
                    // YearListLambda is rebuilt and handed to n0 when any input changed or when
                    // the item from Q() equals l.b; otherwise the earlier provider is reused.
                    if (changed or (nextFragment == effect)) {
                        nextFragment =
                            YearListLambda(
                                range,
                                gridState,
                                coroutineScope,
                                labelText,
                                desc,
                                selectIndex,
                                minIndex,
                                onDateChanged,
                                datePickerState,
                                container,
                            )
                        composer.n0(nextFragment)
                    }
                    composer.q(false)
                    // The grid receives the column layout, the modifier, the remembered grid
                    // state, a spaced arrangement from DatePickers.itemSpacing, the default
                    // horizontal arrangement and the year item provider.
                    Qualifiers.grid(
                        layoutManager,
                        modifier,
                        gridState,
                        null,
                        footer,
                        header,
                        null,
                        false,
                        nextFragment as Function1<Any?, Any?>,
                        composer,
                        1769472,
                        0x198,
                    )
                }
                Unit
            }
        }
}
