/*
 * Keeps sixteen composable lambdas as vals of one object, so each is built once when the object
 * initializes and the same instance is handed out on every use. Fourteen of them draw one string
 * resource at 14 sp through AppText. The last two take an extra ButtonScope parameter and draw the
 * literal words "OK" and "Cancel" in the theme's primary and secondary colors. Every lambda
 * follows the same path: it tests its changed bits and the composer's skipping state, then either
 * calls AppText with that composer or jumps to the end of the current group. The lambdas share no
 * state with each other; the only outside values they read are the theme colors.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.runtime.Composer
import me.didit.sdk.R
import me.didit.sdk.ui.theme.ThemeManager
import lambdas.ComposableSlot
import callbacks.DetectionResultCallback
import scopes.ButtonScope
import resources.stringResource
import units.sp
import widgets.AppText
import kotlin.jvm.functions.Function2

/**
 * Singleton composable lambdas. Each one draws against the composer directly, passing the
 * changed flags and the default-argument mask explicitly after the composer.
 */
internal object `ComposableSingletons$CompanyFormFieldsKt` {
    /**
     * Each field wraps its body in ComposableSlot with false and an integer; no two fields in this
     * object pass the same integer.
     */
    internal val `lambda-1`: Function2<Composer, Int, Unit> = ComposableSlot(
        false,
        942235315,
    ) { composer: Composer?, changed: Int ->
        if ((changed and 0xB) != 2 || !composer!!.skipping) {
            // Runs when the masked bits are not 2 or the composer is not skipping. For example,
            // changed = 3 gives 3 and 0xB = 3, so the text is drawn. Read as the default-argument
            // mask described in the object comment, 131062 has every bit from 0 to 16 set except
            // bits 0 and 3. Those are the positions of the string and 14.sp in this call, the only
            // two arguments given real values.
            AppText(
                stringResource(composer, R.string.kyb_field_company_name_placeholder),
                null,
                0L,
                14.sp,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                composer,
                3072,
                0,
                131062,
            )
        } else {
            // Reached only when changed and 0xB is exactly 2 and skipping is true, e.g. changed =
            // 2 on a skipping pass. Because || stops early, composer!! is evaluated only in that
            // case, and the composer then skips the group instead of redrawing it.
            composer.skipToGroupEnd()
        }
        // The explicit Unit is the lambda's result, as Function2<Composer, Int, Unit> requires.
        Unit
    }

    /**
     * Same draw-or-skip body as lambda-1, differing only in its slot integer and the
     * alternative-names placeholder resource.
     */
    internal val `lambda-2`: Function2<Composer, Int, Unit> = ComposableSlot(
        false,
        -366604822,
    ) { composer: Composer?, changed: Int ->
        if ((changed and 0xB) != 2 || !composer!!.skipping) {
            AppText(
                stringResource(composer, R.string.kyb_field_alternative_names_placeholder),
                null,
                0L,
                14.sp,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                composer,
                3072,
                0,
                131062,
            )
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    /**
     * Built like lambda-1; the only changes are its integer and the registration-number
     * placeholder string.
     */
    internal val `lambda-3`: Function2<Composer, Int, Unit> = ComposableSlot(
        false,
        -2125964693,
    ) { composer: Composer?, changed: Int ->
        if ((changed and 0xB) != 2 || !composer!!.skipping) {
            AppText(
                stringResource(composer, R.string.kyb_field_registration_number_placeholder),
                null,
                0L,
                14.sp,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                composer,
                3072,
                0,
                131062,
            )
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    /**
     * Tax-number placeholder; the changed value 3072 and mask 131062 match lambda-1 because the
     * argument list is identical apart from the resource.
     */
    internal val `lambda-4`: Function2<Composer, Int, Unit> = ComposableSlot(
        false,
        409642732,
    ) { composer: Composer?, changed: Int ->
        if ((changed and 0xB) != 2 || !composer!!.skipping) {
            AppText(
                stringResource(composer, R.string.kyb_field_tax_number_placeholder),
                null,
                0L,
                14.sp,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                composer,
                3072,
                0,
                131062,
            )
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    /**
     * Company-type placeholder, drawn at the same 14 sp size as every string-resource lambda in
     * this object.
     */
    internal val `lambda-5`: Function2<Composer, Int, Unit> = ComposableSlot(
        false,
        1185890286,
    ) { composer: Composer?, changed: Int ->
        if ((changed and 0xB) != 2 || !composer!!.skipping) {
            AppText(
                stringResource(composer, R.string.kyb_field_company_type_placeholder),
                null,
                0L,
                14.sp,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                composer,
                3072,
                0,
                131062,
            )
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    /**
     * Legal-entity-identifier placeholder; the resource is fetched inside the draw branch, so a
     * skipped pass never looks it up.
     */
    internal val `lambda-6`: Function2<Composer, Int, Unit> = ComposableSlot(
        false,
        -2027447602,
    ) { composer: Composer?, changed: Int ->
        if ((changed and 0xB) != 2 || !composer!!.skipping) {
            AppText(
                stringResource(composer, R.string.kyb_field_legal_entity_identifier_placeholder),
                null,
                0L,
                14.sp,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                composer,
                3072,
                0,
                131062,
            )
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    /**
     * Location-of-registration placeholder; no value from outside reaches it, so the drawn text
     * depends only on the resource and the composer.
     */
    internal val `lambda-7`: Function2<Composer, Int, Unit> = ComposableSlot(
        false,
        -573469585,
    ) { composer: Composer?, changed: Int ->
        if ((changed and 0xB) != 2 || !composer!!.skipping) {
            AppText(
                stringResource(composer, R.string.kyb_field_location_of_registration_placeholder),
                null,
                0L,
                14.sp,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                composer,
                3072,
                0,
                131062,
            )
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    /**
     * Legal-address placeholder, laid out exactly as lambda-1 apart from the resource id and slot
     * integer.
     */
    internal val `lambda-8`: Function2<Composer, Int, Unit> = ComposableSlot(
        false,
        1962137840,
    ) { composer: Composer?, changed: Int ->
        if ((changed and 0xB) != 2 || !composer!!.skipping) {
            AppText(
                stringResource(composer, R.string.kyb_field_legal_address_placeholder),
                null,
                0L,
                14.sp,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                composer,
                3072,
                0,
                131062,
            )
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    /**
     * Nature-of-business placeholder; the null and 0L arguments here sit at the positions whose
     * bits mask 131062 leaves set.
     */
    internal val `lambda-9`: Function2<Composer, Int, Unit> = ComposableSlot(
        false,
        202777969,
    ) { composer: Composer?, changed: Int ->
        if ((changed and 0xB) != 2 || !composer!!.skipping) {
            AppText(
                stringResource(composer, R.string.kyb_field_nature_of_business_placeholder),
                null,
                0L,
                14.sp,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                composer,
                3072,
                0,
                131062,
            )
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    /**
     * Capital-amount placeholder; only the resource text is drawn, and no amount is formatted
     * here.
     */
    internal val `lambda-10`: Function2<Composer, Int, Unit> = ComposableSlot(
        false,
        833808910,
    ) { composer: Composer?, changed: Int ->
        if ((changed and 0xB) != 2 || !composer!!.skipping) {
            AppText(
                stringResource(composer, R.string.kyb_field_capital_amount_placeholder),
                null,
                0L,
                14.sp,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                composer,
                3072,
                0,
                131062,
            )
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    /**
     * Website placeholder; it uses the same skip test with 0xB, so changed = 2 plus a skipping
     * composer leaves its output unchanged.
     */
    internal val `lambda-11`: Function2<Composer, Int, Unit> = ComposableSlot(
        false,
        -925550961,
    ) { composer: Composer?, changed: Int ->
        if ((changed and 0xB) != 2 || !composer!!.skipping) {
            AppText(
                stringResource(composer, R.string.kyb_field_website_placeholder),
                null,
                0L,
                14.sp,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                composer,
                3072,
                0,
                131062,
            )
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    /**
     * Email placeholder, built the same way as the website field above it.
     */
    internal val `lambda-12`: Function2<Composer, Int, Unit> = ComposableSlot(
        false,
        162003910,
    ) { composer: Composer?, changed: Int ->
        if ((changed and 0xB) != 2 || !composer!!.skipping) {
            AppText(
                stringResource(composer, R.string.kyb_field_email_placeholder),
                null,
                0L,
                14.sp,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                composer,
                3072,
                0,
                131062,
            )
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    /**
     * Phone placeholder; like its neighbours, it passes 3072 as the first changed value and 0 as
     * the second.
     */
    internal val `lambda-13`: Function2<Composer, Int, Unit> = ComposableSlot(
        false,
        883065494,
    ) { composer: Composer?, changed: Int ->
        if ((changed and 0xB) != 2 || !composer!!.skipping) {
            AppText(
                stringResource(composer, R.string.kyb_field_phone_placeholder),
                null,
                0L,
                14.sp,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                composer,
                3072,
                0,
                131062,
            )
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    /**
     * Control-scheme placeholder, the last of the fourteen Function2 lambdas; the two after it
     * take a ButtonScope first.
     */
    internal val `lambda-14`: Function2<Composer, Int, Unit> = ComposableSlot(
        false,
        -1770183600,
    ) { composer: Composer?, changed: Int ->
        if ((changed and 0xB) != 2 || !composer!!.skipping) {
            AppText(
                stringResource(composer, R.string.kyb_field_control_scheme_placeholder),
                null,
                0L,
                14.sp,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                composer,
                3072,
                0,
                131062,
            )
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    /**
     * These two fields are typed DetectionResultCallback and receive a ButtonScope before the
     * composer, so their changed bits are tested with 0x51 against 16 instead of 0xB against 2.
     * For example, changed = 16 gives 16 and 0x51 = 16, which allows a skip when the composer is
     * skipping. With changed = 17, the result is 17, so the text is drawn.
     */
    internal val `lambda-15`: DetectionResultCallback = ComposableSlot(
        false,
        1191576817,
    ) { scope: ButtonScope, composer: Composer?, changed: Int ->
        if ((changed and 0x51) != 16 || !composer!!.skipping) {
            // Draws a fixed word rather than a resource, in ThemeManager.primary with no size
            // given. Here 131066 is bits 0 to 16 set except 0 and 2, the positions of the text and
            // the color, and the changed value is 6 rather than 3072.
            AppText(
                "OK",
                null,
                ThemeManager.primary,
                0L,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                composer,
                6,
                0,
                131066,
            )
        } else {
            // Skips only when changed and 0x51 equals 16 and the composer reports skipping.
            composer.skipToGroupEnd()
        }
        Unit
    }

    /**
     * Same body as lambda-15 with its own slot integer, the word "Cancel" and
     * ThemeManager.secondary as the color.
     */
    internal val `lambda-16`: DetectionResultCallback = ComposableSlot(
        false,
        -83346829,
    ) { scope: ButtonScope, composer: Composer?, changed: Int ->
        if ((changed and 0x51) != 16 || !composer!!.skipping) {
            // Passes the same values 6 and 131066 as lambda-15, since only the literal and the
            // color value change.
            AppText(
                "Cancel",
                null,
                ThemeManager.secondary,
                0L,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                composer,
                6,
                0,
                131066,
            )
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }
}
