/*
 * Collects what B_2.x returns for a ConfigurationSnapshot of the given Configuration and hands
 * each value to a StateCollector writing into stateSink.
 */
package app.ui.root

import android.content.res.Configuration
import androidx.compose.runtime.B_2
import androidx.compose.runtime.m0_2
import collectors.StateCollector
import config.ConfigurationSnapshot

public suspend fun collectConfiguration(context: Configuration, stateSink: m0_2) {
    return B_2.x(ConfigurationSnapshot(context, 15))
        .collect(StateCollector(stateSink, 2))
}
