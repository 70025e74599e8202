package me.didit.sdk.walletownership.ui

import f.r_2

internal class ScreenshotPickerLaunch(
    private val picker: r_2<String>,
) : () -> Unit {
    override fun invoke() {
        picker.a("image/*")
    }
}
