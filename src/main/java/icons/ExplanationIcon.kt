package icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.ui.graphics.vector.ImageVector

/** Icon shown beside the explanation of why a step is needed. */
val ExplanationIcon: ImageVector
    get() = Icons.Outlined.Info
