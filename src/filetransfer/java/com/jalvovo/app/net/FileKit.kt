package com.jalvovo.app.net

import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID

/** Fresh random 32-byte lobby key and its encoded form. */
fun newLobbyKey(): Pair<ByteArray, String> {
    val raw = ByteArray(32).also { SecureRandom().nextBytes(it) }
    return raw to Box.encodeRaw(raw)
}

/** Strip any path components (both "/" and "\" separators) and NUL, slash, backslash and colon characters.
 *  Always returns a plain, non-dot filename. */
fun safeFileName(name: String): String {
    // Backslashes become slashes so Windows and Unix paths both lose their folders, and leading or
    // trailing dots are trimmed, so "..." falls back to "file".
    val base = name.replace('\\', '/').substringAfterLast('/').trim().trim('.')
    if (base.isBlank() || base == "." || base == "..") return "file"
    val cleaned = base.filter { it != '\u0000' && it != '/' && it != '\\' && it != ':' }.trim()
    if (cleaned.isBlank() || cleaned == "." || cleaned == "..") return "file"
    // Longer names keep their extension and cut the stem to 160 characters, e.g. a 200-character
    // stem plus ".txt" becomes 164 characters.
    if (cleaned.length <= 180) return cleaned
    val ext = cleaned.substringAfterLast('.', "")
    val stem = if (ext.isNotEmpty()) cleaned.removeSuffix(".$ext") else cleaned
    val keep = 160
    return (if (stem.length > keep) stem.take(keep) else stem).let {
        if (ext.isNotEmpty()) "$it.$ext" else it
    }
}

fun isImageName(name: String): Boolean {
    val ext = name.substringAfterLast('.', "").lowercase(Locale.US)
    return ext in setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif")
}

/** Only non-empty images up to 32 MiB get an inline preview. */
fun canPreviewImage(name: String, size: Long): Boolean =
    isImageName(name) && size in 1..32L * 1024 * 1024

fun formatSize(n: Long): String = when {
    n < 1024 -> "$n B"
    n < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", n / 1024.0)
    n < 1024 * 1024 * 1024 -> String.format(Locale.US, "%.1f MB", n / (1024.0 * 1024.0))
    else -> String.format(Locale.US, "%.1f GB", n / (1024.0 * 1024.0 * 1024.0))
}

/** What an image/file offer shows in the chat history. */
fun fileHistoryText(name: String, size: Long): String {
    val kind = if (isImageName(name)) "photo" else "file"
    return "[$kind] ${name} (${formatSize(size)})"
}

/** SHA-256 of [file], returned with its byte length. */
fun hashFile(file: File): Pair<Long, String> {
    val md = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { input ->
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            // read() returns -1 at end of stream.
            if (n <= 0) break
            md.update(buf, 0, n)
        }
    }
    return file.length() to md.digest().joinToString("") { "%02x".format(it) }
}

/** A file in [dir] named after [name], de-duplicated with -N suffixes. */
fun uniqueFile(dir: File, name: String): File {
    var base = safeFileName(name)
    dir.mkdirs()
    var f = File(dir, base)
    if (!f.exists()) return f
    // The split uses the last dot only, so "a.tar.gz" is tried as "a.tar-1.gz", "a.tar-2.gz" and
    // so on.
    val ext = if (base.contains('.')) "." + base.substringAfterLast('.') else ""
    if (ext.isNotEmpty()) base = base.removeSuffix(ext)
    var n = 1
    while (n < 10_000) {
        f = File(dir, "$base-$n$ext")
        if (!f.exists()) return f
        n++
    }
    // After 9999 taken suffixes, an 8-character random suffix is used without an existence check.
    return File(dir, "$base-${UUID.randomUUID().toString().take(8)}$ext")
}

/**
 * Big-endian 16 bytes, most significant half first; uuidFromBytes reads the same layout back.
 */
fun uuidToBytes(id: String): ByteArray {
    val u = UUID.fromString(id)
    val b = ByteBuffer.allocate(16)
    b.putLong(u.mostSignificantBits)
    b.putLong(u.leastSignificantBits)
    return b.array()
}

fun uuidFromBytes(raw: ByteArray): String {
    val b = ByteBuffer.wrap(raw)
    // Reads only the first 16 bytes; shorter input throws BufferUnderflowException.
    return UUID(b.long, b.long).toString()
}
