package me.didit.sdk.features.kyb.ui

import X0.i_2
import androidx.compose.runtime.Composer

// Cached composable lambdas for the document upload screen: the photo library
// and browse files button labels and the "upload from" sheet title.
object ComposableSingletonsDocumentUploadScreenKt {
    internal var lambda_1: Function3<*, *, *, *> =
        i_2(false, -1280099831, ComposableSingletonsDocumentUploadScreenKt1)

    internal var lambda_2: Function3<*, *, *, *> =
        i_2(false, -299145017, ComposableSingletonsDocumentUploadScreenKt2)

    /**
     * Unlike the two button labels, this one takes no scope, so its type takes two arguments.
     */
    internal var lambda_3: (Composer, Int) -> Unit =
        i_2(false, 2135722435, ComposableSingletonsDocumentUploadScreenKt3)
}
