/*
 * Re-invokes StatusContent.retry with the captured retry callback. It passes B_2.z of changed with
 * bit 0 set, so a changed value of 0 becomes 1.
 */
package app.ui.root

import androidx.compose.runtime.B_2
import androidx.compose.runtime.m
import status.StatusContent

public class RetryLambda public constructor(
    private val retry: () -> Unit,
    private val changed: Int,
) : (m, Int) -> Unit {
    override operator fun invoke(p1: m, p2: Int) {
        val z2 = B_2.z(changed or 1)
        StatusContent.retry(retry, p1, z2)
    }
}
