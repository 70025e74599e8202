package me.didit.sdk.features.questionnaire.components.inputs

/**
 * Private, so only code in this file can build or read these options.
 */
private data class PhoneCountryOption(
  val code: String,
  val callingCode: String,
  val dropdownLabel: String,
)
