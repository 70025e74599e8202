package me.didit.sdk.models.kyb

const val KYB_SEARCHED_BY_REGISTRATION_NUMBER = "registration_number"

/**
 * Whether a role is enabled for this customer.
 * `roleSettings == null` → **fail-open to `true`**; known role missing → `true`.
 */
internal fun isRoleEnabled(role: String, roleSettings: List<KybRoleSettingRaw>?): Boolean {
    if (roleSettings == null) return true
    // An unlisted role counts as enabled. With duplicate entries the first one wins.
    return roleSettings.find { it.role == role }?.enabled ?: true
}

/**
 * Whether a party needs an email:
 *  - `skipVerification == true` → no email.
 *  - role setting exists and is disabled or `!requireKyc` → no email.
 *  - otherwise → email required.
 */
internal fun partyRequiresEmail(
    role: String?,
    skipVerification: Boolean?,
    roleSettings: List<KybRoleSettingRaw>?,
): Boolean {
    if (skipVerification == true) return false
    // Null settings or an unlisted role both require an email. For example, enabled=true with
    // requireKyc=false gives false.
    val setting = roleSettings?.find { it.role == role } ?: return true
    return setting.enabled && setting.requireKyc
}
