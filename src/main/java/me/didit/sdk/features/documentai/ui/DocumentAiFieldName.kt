/*
 * Maps a DocumentAiField to its name, for use wherever fields are turned into text one by one.
 */
package me.didit.sdk.features.documentai.ui

import kotlin.jvm.functions.Function1
import me.didit.sdk.models.session.DocumentAiField

private object DocumentAiFieldName : Function1<DocumentAiField, CharSequence> {
  override fun invoke(it: DocumentAiField): CharSequence = it.name
}
