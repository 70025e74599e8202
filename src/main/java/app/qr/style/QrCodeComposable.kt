/*
 * Compose lambda that draws QrCodeImage with the captured text, colors, style and modifier. It
 * ignores its own Int argument and instead passes the captured changed value with bit 1 set
 * through updateChangedFlags.
 */
package app.qr.style

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

import b1.s_2

import kotlin.jvm.internal.Lambda

import ui.QrCodeImage

class QrCodeComposable(
    val text: String,
    val foreground: Long,
    val background: Long,
    val style: QrStyle,
    val modifier: s_2,
    val changed: Int,
) : Lambda<Unit>(2),
    Function2<Composer, Int, Unit> {
    override operator fun invoke(composer: Composer, id: Int) = QrCodeImage(
        text,
        foreground,
        background,
        style,
        modifier,
        composer,
        updateChangedFlags(changed or 1)
    )
}
