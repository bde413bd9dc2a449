package ru.brinetia.ktotam.model.exception

/**
 * The device or server gave no usable answer.
 */
class ResponseServerException : Exception {
    constructor(){}

    constructor(message: String) : super(message)
}
