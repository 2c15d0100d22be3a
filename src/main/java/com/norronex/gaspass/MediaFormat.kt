/*
 * Describes one download choice with its display text, extension, size and the files it covers.
 */
package com.norronex.gaspass

/** Pilihan unduhan. direct=true → tautan siap unduh tanpa arsip. */
data class MediaFormat(
    val id: String, val label: String, val subtitle: String,
    val kind: String,
    val ext: String,
    val sizeText: String?,
    val downloadUrl: String?,    // diisi untuk direct
    val archive: String?,        // diisi jika perlu arsip
    val files: List<MediaFile>
) {
    /**
     * True only when a URL exists and no archive is needed.
     */
    val direct: Boolean get() = downloadUrl != null && archive == null
}
