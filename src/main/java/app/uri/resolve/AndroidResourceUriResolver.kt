package app.uri.resolve

import app.request.RequestOptions
import android.net.Uri

/**
 * Resolves `android.resource` URIs that refer to a resource by type and name.
 *
 * These URIs follow the pattern:
 * `android.resource://<package>/<type>/<name>`.
 *
 * This resolver looks up the resource ID in the package's resources
 * and returns a URI that refers to the resource by its ID.
 *
 * ### Example:
 * ```text
 * Input: android.resource://com.example.app/drawable/icon_logo
 * Output: android.resource://com.example.app/2131230720
 * ```
 *
 * ### Notes:
 * - URIs of any other form return `null`.
 * - A resource that cannot be found throws [IllegalStateException].
 */
class AndroidResourceUriResolver : UriResolver<Uri, Uri> {
    override fun resolve(uri: Uri, context: RequestOptions): Uri? {
        val apk = uri.takeIf { it.scheme == "android.resource" }
        // Only the two-segment type/name form is handled. A URI that already holds a numeric ID
        // has one segment and returns null.
        if (apk != null && !(apk.authority.isNullOrBlank()) && apk.pathSegments.size == 2) {
            val authority = apk.authority ?: ""
            // getResourcesForApplication throws NameNotFoundException when no installed package
            // matches the authority.
            val resources = context.context.packageManager.getResourcesForApplication(authority)

            val resId = resources.getIdentifier(
                /* name = */ apk.pathSegments[1],
                /* defType = */ apk.pathSegments[0],
                /* defPackage = */ authority
            )

            // getIdentifier returns 0 when nothing matches, so this throws rather than building a
            // URI with ID 0.
            check(resId != 0) { "Invalid android.resource URI: $uri" }

            return Uri.parse("android.resource://$authority/$resId")
        }

        return null
    }
}
