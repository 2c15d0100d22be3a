/*
 * Plain Exception subclass that carries only a message, with no cause attached.
 */
package com.norronex.gaspass

class UpdateException(message: String) : Exception(message)
