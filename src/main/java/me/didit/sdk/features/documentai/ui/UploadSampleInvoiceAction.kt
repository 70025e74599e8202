/*
 * Loads the bundled sample invoice drawable as JPEG bytes and uploads them under the given
 * document key in a coroutine on the supplied scope.
 */
package me.didit.sdk.features.documentai.ui

import android.content.Context
import kotlin.jvm.functions.Function0
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.features.documentai.DocumentAiUploadManager
import me.didit.sdk.features.sandbox.SandboxSampleLoader

private class UploadSampleInvoiceAction(
  private val context: android.content.Context,
  private val scope: CoroutineScope,
  private val uploadManager: DocumentAiUploadManager,
  private val activeKey: String
) : Function0<Unit> {
  override fun invoke() {
    val sampleBytes = SandboxSampleLoader.loadJpegBytes(
      context,
      R.drawable.sandbox_sample_docai_invoice
    )
    // If loading yields null, nothing is uploaded and no error is shown.
    if (sampleBytes != null) {
      scope.launch { uploadManager.uploadDocument(activeKey, sampleBytes, "image/jpeg") }
    }
  }
}
