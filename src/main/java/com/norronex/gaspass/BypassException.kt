package com.norronex.gaspass

/** Thrown when a bypass fails or the input is invalid; carries the HTTP-style status to surface. */
class BypassException(message: String, val statusCode: Int = 500) : Exception(message)
