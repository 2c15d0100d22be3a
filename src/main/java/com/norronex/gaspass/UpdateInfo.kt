package com.norronex.gaspass

/** What the release API reported as latest. */
data class UpdateInfo(
    val tag: String,
    val versionName: String,
    val changelog: String,
    val apkUrl: String,
    val apkSize: Long
)
