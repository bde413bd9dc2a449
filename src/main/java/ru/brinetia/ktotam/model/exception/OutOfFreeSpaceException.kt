/*
 * Defines an IOException subtype with no message, so IOException handlers also catch it.
 */
package ru.brinetia.ktotam.model.exception

import java.io.IOException

class OutOfFreeSpaceException : IOException()
