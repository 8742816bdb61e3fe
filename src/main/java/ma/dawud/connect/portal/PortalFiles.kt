package ma.dawud.connect.portal

import android.content.Intent
import android.net.Uri

/** The files picked in the portal's file chooser. */
object PortalFiles {
    /** Several picks come through clipData, a single one through data; null when none. */
    fun uris(data: Intent?): Array<Uri>? {
        val clip = data?.clipData
        if (clip != null && clip.itemCount > 0) return Array(clip.itemCount) { clip.getItemAt(it).uri }
        return data?.data?.let { arrayOf(it) }
    }
}
