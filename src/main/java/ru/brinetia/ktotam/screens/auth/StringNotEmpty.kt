package ru.brinetia.ktotam.screens.auth

/**
 * The string itself, or null when it is empty, so `?:` can supply a fallback.
 */
val String.notEmpty: String?
    get() = if (isEmpty()) null else this
