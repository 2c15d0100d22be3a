/*
 * Holds one downloadable file of a format: its URL, type and name.
 */
package com.norronex.gaspass

data class MediaFile(val url: String, val type: String, val name: String)
