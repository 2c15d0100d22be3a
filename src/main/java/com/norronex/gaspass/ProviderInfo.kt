package com.norronex.gaspass

data class ProviderInfo(val provider: String, val hostname: String, val matchedDomain: String?, val slug: String?)
