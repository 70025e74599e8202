/*
 * Builder step that replaces only the dark entry of the options' colors with the packed Long color
 * converted through U_2.A, and keeps the light, ball and frame entries.
 */
package app.qr.style

import qrdsl.ColorsBuilder
import qrmodel.ColorsConfig
import qrmodel.DarkColor

import i1.U_2

import kotlin.jvm.internal.Lambda

class ColorsLambda(val edgesAll: Long)  :
    Lambda<Unit>(1),
    Function1<ColorsBuilder, Unit> {
    override fun invoke(sink: ColorsBuilder) {
        val dark = DarkColor(U_2.A(edgesAll))
        val options = sink.options
        val current = options.colors
        options.colors = ColorsConfig(dark, current.light, current.ball, current.frame)
    }
}
