/*
 * Fills a vector options builder in three steps, all on the same options object. The logo is
 * tinted with darkColor, lightColor becomes the colors' dark entry, and SwitchLambda2 then
 * receives the style with 16 and a shape builder.
 */
package app.qr.style

import qrdsl.ShapeBuilder
import qrdsl.LogoBuilder
import qrdsl.ColorsBuilder
import qrdsl.VectorOptionsBuilder

import android.content.Context

import app.dispatch.SwitchLambda2

import kotlin.jvm.internal.Lambda

class QrVectorOptionsLambda (
    val context: Context,
    val darkColor: Long,
    val lightColor: Long,
    val options: QrStyle,
) : Lambda<Unit>(1),
    Function1<VectorOptionsBuilder, Unit> {

    override fun invoke(builder: VectorOptionsBuilder) {
        val data = builder.options
        LogoStyleLambda(context, 0, darkColor).invoke(LogoBuilder(data))
        ColorsLambda(lightColor).invoke(ColorsBuilder(data))
        SwitchLambda2(options, 16).invoke(ShapeBuilder(data))
    }
}
