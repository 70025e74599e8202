// Stand-in for the wallet kit's navigation graph (the wallet kit is not served by any registry).
// The kit's own screens (wallet list, QR pairing, connection state) are not rebuilt: the graph
// adds no destination, so the host's NavHost builds and runs with the SDK's own screens only.
package com.valtatix.appkit.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController

@Suppress("UNUSED_PARAMETER")
fun NavGraphBuilder.appKitGraph(navController: NavHostController) {
}
