/*
 * The outcome of one bypass. urls defaults to a single-item list holding url.
 */
package com.norronex.gaspass

data class BypassResult(
    val status: Int,
    val input: String,
    val url: String,
    val message: String?,
    val provider: ProviderInfo,
    val urls: List<String> = listOf(url)
)
