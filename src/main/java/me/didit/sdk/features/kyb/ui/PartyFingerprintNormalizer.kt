package me.didit.sdk.features.kyb.ui

/** Normalizes a party identity component (trimmed, lower-cased) for fingerprint comparison. */
private object PartyFingerprintNormalizer : (String) -> CharSequence {
    /**
     * For example, "  Foo BAR " becomes "foo bar", so spacing and case differences compare equal.
     */
    override fun invoke(it: String): CharSequence = it.trim().lowercase()
}
