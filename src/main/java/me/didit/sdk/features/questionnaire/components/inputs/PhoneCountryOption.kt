package me.didit.sdk.features.questionnaire.components.inputs

/**
 * Internal, so the phone input in this package can build and read these options.
 */
internal data class PhoneCountryOption(
  val code: String,
  val callingCode: String,
  val dropdownLabel: String,
)
