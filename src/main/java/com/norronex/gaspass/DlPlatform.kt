/*
 * Holds one download platform's display name, ARGB colour and domains.
 */
package com.norronex.gaspass

data class DlPlatform(val name: String, val color: Int, val domains: List<String>)
