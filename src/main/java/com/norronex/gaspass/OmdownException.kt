/*
 * Exception with a message and a status code that defaults to 500.
 */
package com.norronex.gaspass

class OmdownException(message: String, val statusCode: Int = 500) : Exception(message)
