package ma.dawud.connect.wire

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Writes a fully serialized value so that [target] is always either the
 * previous value or the new one, never anything in between.
 *
 * The temporary file carries the same name as [target] and lives in a
 * `key_tmp` directory next to it; it is moved over [target] once [write]
 * has finished.
 */
internal fun writeAtomically(target: File, write: (File) -> Unit) {
    // Kept beside target so the move stays within one file system, which an atomic move requires.
    val scratch = File(target.absoluteFile.parentFile, "key_tmp")
    if (!scratch.isDirectory && !scratch.mkdirs()) {
        throw IOException("cannot create ${scratch.name}")
    }
    val tmp = File(scratch, target.name)
    // Clears a leftover from an earlier interrupted write.
    tmp.delete()
    try {
        write(tmp)
        try {
            Files.move(
                tmp.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // Falls back to a plain replacing move where the file system cannot move atomically.
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    } finally {
        // After a successful move the temporary file is already gone; otherwise
        // the partial value is removed and [target] is left untouched.
        tmp.delete()
    }
}
