/*
 * Renders a date text field in two stages. DatePickerField remembers a c0_2 made for the current
 * locale and a k0_2 built from it. It passes them with two label blocks to DatePickerContent,
 * which keeps the field text and an error text as state, builds the text-change callback from them
 * and renders through r2.a. Both functions fold per-parameter change bits into flag words, skip
 * when nothing changed and register a restart block.
 */
package app.sign.di

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import java.util.Locale
import me.didit.sdk.features.kyb.components.`CompanyFormFieldsKt$CompanyFormFields$datePickerState$1`

val fieldPadding: y0.d0_2 = androidx.compose.foundation.layout.a_2.c(24f, 10f, 24f, 0.0f, 8)

// Bottom padding reserved while no error text is shown.
val spacing: Float = 16f

fun DatePickerField(
    value: Long?,
    onValueChange: (Long?) -> Unit,
    formatter: y_2,
    yearRange: IntRange,
    dateSettings: u0_2,
    state: `CompanyFormFieldsKt$CompanyFormFields$datePickerState$1`,
    fieldStyle: l0_2,
    parentComposer: Composer,
    changed: Int,
) {
    val empty = Composer.Empty
    val composer = parentComposer.startRestartGroup(643325609)
    // Each parameter adds one 3-bit slot: its higher bit (4, 32, 256, ...) if the composer reports
    // a change, else its lower bit (2, 16, 128, ...). For example, an unchanged value and a
    // changed onValueChange give 2 or 32 = 34.
    val i2 = changed or
        (if (composer.changed(value)) 4 else 2) or
        (if (composer.changedInstance(onValueChange)) 32 else 16) or
        (if (composer.changedInstance(formatter)) 256 else 128) or
        (if (composer.changedInstance(yearRange)) 2048 else 1024) or
        (if (composer.changed(dateSettings)) 16384 else 8192) or
        (if (composer.changed(state)) 131072 else 65536) or
        (if (composer.changed(fieldStyle)) 1048576 else 524288)
    // 599186 is the sum of all seven lower bits, and the mask also keeps bit 0. So the body is
    // skipped only when no slot reports a change, bit 0 is clear and the composer allows skipping.
    if ((0x92493 and i2) == 599186 && composer.skipping) {
        composer.skipToGroupEnd()
    } else {
        val locale = R1_2.o(composer)
        composer.startReplaceGroup(-356766397)
        val localeChanged = composer.changed(locale)
        var b1 = composer.rememberedValue()
        // Keyed on locale alone: it is built on first composition, while the slot still holds
        // Composer.Empty, and rebuilt whenever locale changes.
        if (localeChanged || b1 === empty) {
            b1 = formatter.c(locale)
            composer.updateRememberedValue(b1)
        }
        val fVar = b1 as c0_2
        composer.endReplaceGroup()
        val a2 = R1_2.s(composer, 2131952746)
        val firstLine = R1_2.s(composer, 2131952748)
        val lastLine = R1_2.s(composer, 2131952747)
        composer.startReplaceGroup(-356766049)
        // Rebuilt when the dateSettings slot holds its changed bit 16384 or fVar differs.
        // yearRange, state and the three strings are captured from that composition.
        val validatorChanged = ((0xe000 and i2) == 16384) or composer.changed(fVar)
        var b2 = composer.rememberedValue()
        if (validatorChanged || b2 === empty) {
            b2 = k0_2(yearRange, state, fVar, dateSettings, a2, firstLine, lastLine)
            composer.updateRememberedValue(b2)
        }
        val bVar = b2 as k0_2
        composer.endReplaceGroup()
        val label = fVar.a.uppercase()
        val headlineText = R1_2.s(composer, 2131952749)
        val fillMaxWidth = androidx.compose.foundation.layout.a_2.k(
            androidx.compose.foundation.layout.c_2.d(Modifier, 1.0f),
            fieldPadding,
        )
        // Both blocks get fixed keys and receive the upper-cased fVar.a; they become the headline
        // and picker of DatePickerContent.
        val c0 = X0.j_2.b(-1819015125, composer, D9.b_2(3, headlineText, label))
        val c2 = X0.j_2.b(-564233108, composer, K9.f_2(label, 1))
        // Shifting by 3 moves each slot up one place, since DatePickerContent has modifier in slot
        // 0. For example, the changed bit 4 for value becomes 32, the bit DatePickerContent uses
        // for value.
        val shifted = i2 shl 3
        // The second flag word carries only the fieldStyle slot: a changed fieldStyle gives
        // 1048576, and 1048576 shr 18 is 4, its bit in changed1.
        DatePickerContent(
            fillMaxWidth,
            value,
            onValueChange,
            formatter,
            c0,
            c2,
            bVar,
            fVar,
            locale,
            fieldStyle,
            composer,
            (shifted and 0x1c00) or ((shifted and 0x70) or 0x1b6006 or (shifted and 0x380)),
            (i2 shr 18) and 0xe,
        )
    }
    // The restart block receives the original changed rather than i2, so a rerun asks the composer
    // about every slot again.
    composer.endRestartGroup()?.updateScope(
        e0_2(value, onValueChange, formatter, yearRange, dateSettings, state, fieldStyle, changed),
    )
}

fun DatePickerContent(
    modifier: Modifier,
    value: Long?,
    onValueChange: (Long?) -> Unit,
    formatter: y_2,
    headline: X0.i_2,
    picker: X0.i_2,
    validator: k0_2,
    settings: c0_2,
    locale: Locale,
    fieldStyle: l0_2,
    parentComposer: Composer,
    changed: Int,
    changed1: Int,
) {
    val empty = Composer.Empty
    val composer = parentComposer.startRestartGroup(-857008589)
    // A slot the caller already filled is trusted; the composer is asked only about slots whose
    // bits are still 0.
    var i0 = if ((changed and 6) == 0) {
        (if (composer.changed(modifier)) 4 else 2) or changed
    } else {
        changed
    }
    if ((changed and 0x30) == 0) {
        i0 = i0 or (if (composer.changed(value)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        i0 = i0 or (if (composer.changedInstance(onValueChange)) 256 else 128)
    }
    if ((changed and 0xc00) == 0) {
        i0 = i0 or (if (composer.changedInstance(formatter)) 2048 else 1024)
    }
    if ((changed and 0x6000) == 0) {
        i0 = i0 or (if (composer.changedInstance(headline)) 16384 else 8192)
    }
    if ((changed and 0x30000) == 0) {
        i0 = i0 or (if (composer.changedInstance(picker)) 131072 else 65536)
    }
    if ((changed and 0x180000) == 0) {
        i0 = i0 or (if (composer.changed(0)) 1048576 else 524288)
    }
    if ((changed and 0xc00000) == 0) {
        i0 = i0 or (if (composer.changed(validator)) 8388608 else 4194304)
    }
    if ((changed and 0x6000000) == 0) {
        i0 = i0 or (if (composer.changed(settings)) 67108864 else 33554432)
    }
    if ((changed and 0x30000000) == 0) {
        i0 = i0 or (if (composer.changedInstance(locale)) 536870912 else 268435456)
    }
    val i1 = if ((changed1 and 6) == 0) changed1 or (if (composer.changed(fieldStyle)) 4 else 2) else changed1

    // 306783378 is the sum of the ten lower bits. When i1 and 3 also equals 2, nothing changed and
    // the body is skipped. A changed fieldStyle gives 4, and 4 and 3 is 0, so it recomposes.
    if ((i0 and 0x12492493) == 306783378 && (i1 and 3) == 2 && composer.skipping) {
        composer.skipToGroupEnd()
    } else {
        // errorState holds the error text, and the rest of the body treats a blank text as no
        // error.
        val errorState = Y0.s_2.c(arrayOf<Any>(), null, h0_2.b, composer, 3072, 6) as androidx.compose.runtime.n0_2
        val inputs = arrayOf<Any>()
        composer.startReplaceGroup(1947288557)
        // The initial-text producer is rebuilt when the value slot holds its changed bit 32, when
        // the settings slot holds 67108864, or when formatter or locale is a different instance.
        val formatterChanged = ((i0 and 0x70) == 32) or composer.changedInstance(formatter)
        val settingsBits = 0xe000000 and i0
        val changed2 = formatterChanged or (settingsBits == 67108864) or composer.changedInstance(locale)
        var callback = composer.rememberedValue()
        if (changed2 || callback === empty) {
            callback = i0_2(value, formatter, settings, locale)
            composer.updateRememberedValue(callback)
        }
        val initialValue = callback as Function0<*>
        composer.endReplaceGroup()
        val inputsCopy = inputs.copyOf(0)
        val saveBlock = L1.M_2(3)
        val restoreBlock = Y0.c_2()
        val textState = Y0.s_2.c(inputsCopy, T3.y_2(saveBlock, restoreBlock), initialValue, composer, 0, 0)
            as androidx.compose.runtime.n0_2
        val value1 = textState.value as Q1.B_2
        composer.startReplaceGroup(1947289016)
        val settingsChanged = settingsBits == 67108864
        // Rebuilt when textState, errorState, formatter or locale changes. It is also rebuilt when
        // the slots of settings, onValueChange (256), validator (8388608) or slot 6 (1048576) hold
        // their changed bits.
        val changed3 = composer.changed(textState) or settingsChanged or composer.changed(errorState) or
            ((i0 and 0x380) == 256) or composer.changedInstance(formatter) or
            ((0x1c00000 and i0) == 8388608) or ((0x380000 and i0) == 1048576) or
            composer.changedInstance(locale)
        var callback2 = composer.rememberedValue()
        if (changed3 || callback2 === empty) {
            callback2 = f0_2(settings, errorState, onValueChange, formatter, validator, locale, textState)
            composer.updateRememberedValue(callback2)
        }
        val onTextChange = callback2 as Function1<*, *>
        composer.endReplaceGroup()
        // Bottom padding only while there is no error text below the field.
        val modifier1 = androidx.compose.foundation.layout.a_2.p(
            modifier,
            0.0f,
            0.0f,
            0.0f,
            if (!(errorState.value as CharSequence).isBlank()) 0f else spacing,
            7,
        )
        composer.startReplaceGroup(1947290848)
        val changed4 = composer.changed(errorState)
        var callback3 = composer.rememberedValue()
        if (changed4 || callback3 === empty) {
            callback3 = D4.K_2(errorState, 4)
            composer.updateRememberedValue(callback3)
        }
        val semanticsBlock = callback3 as Function1<*, *>
        composer.endReplaceGroup()
        val semanticsModifier = I1.p_2.b(modifier1, false, semanticsBlock)
        val supportingText = X0.j_2.b(-591991974, composer, E0.j0_2(errorState, 3))
        // Uses the same blank test as the bottom padding above, so the error flag and the removed
        // padding agree.
        val isError = !(errorState.value as CharSequence).isBlank()
        val visualTransformation = z1_2(settings)
        val defaultOptions = E0.A0_2.f
        val autoCorrect = defaultOptions.e ?: true
        // The last flag shifts the headline and picker slots up 6 bits into 0x1f80000; for
        // example, a changed headline's 16384 becomes 1048576.
        r2.a(
            value1,
            onTextChange,
            semanticsModifier,
            false,
            null,
            headline,
            picker,
            supportingText,
            isError,
            visualTransformation,
            E0.A0_2(0, false, 3, 7, autoCorrect, 64),
            null,
            true,
            0,
            0,
            null,
            null,
            fieldStyle.y,
            composer,
            (i0 shl 6) and 0x1f80000,
        )
    }
    composer.endRestartGroup()?.updateScope(
        g0_2(
            modifier,
            value,
            onValueChange,
            formatter,
            headline,
            picker,
            validator,
            settings,
            locale,
            fieldStyle,
            changed,
            changed1,
        ),
    )
}
