/*
 * Declares an exception with no message, cause or members of its own.
 */
package ru.brinetia.ktotam.controllers.archive

class StorageNotFoundException : Exception() {
}
