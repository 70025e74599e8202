package app.uri.resolve

import app.request.RequestOptions
import app.util.isContentScheme
import android.net.Uri
import java.io.File
import kotlin.collections.firstOrNull
import kotlin.text.startsWith

/**
 * Maps URIs to local [File] references.
 *
 * A URI is mapped when:
 * - it is not a content URI,
 * - it has no scheme or the `file` scheme,
 * - its path starts with `/` and it has at least one path segment.
 *
 * URIs with the `file` scheme map to their path; URIs without a scheme map to their full string.
 *
 * ### Example:
 * ```text
 * Input: file:///storage/emulated/0/Download/sample.torrent
 * Output: File("/storage/emulated/0/Download/sample.torrent")
 * ```
 *
 * ### Notes:
 * - File existence is not checked at this stage.
 */
class FileUriMapper : UriResolver<Uri, File> {
    override fun resolve(uri: Uri, context: RequestOptions): File? {
        when {
            // Content URIs are rejected first, so a content-provider path is never read as a file
            // path.
            uri.isContentScheme() -> return null
            uri.scheme != null && uri.scheme != "file" -> return null
            // Relative paths return null, and so do missing paths because they are treated as
            // empty.
            !(uri.path ?: "").startsWith('/') -> return null
            uri.pathSegments.firstOrNull() == null -> return null
        }

        // A scheme-less URI keeps its whole string, so "/sdcard/a.txt" maps to
        // File("/sdcard/a.txt").
        return when (uri.scheme) {
            "file" -> uri.path?.let(::File)
            else -> File(uri.toString())
        }
    }
}
