package com.norronex.gaspass

/** Metadata media beserta pilihan formatnya. */
data class MediaInfo(
    val platform: String, val title: String, val thumbnail: String?,
    val author: String?, val authorAvatar: String?, val music: String?,
    val duration: String?, val views: String?, val likes: String?,
    val comments: String?, val shares: String?,
    val formats: List<MediaFormat>, val cookie: String
)
