package com.norronex.gaspass

data class SupportedProvider(val name: String, val domains: List<String>)
