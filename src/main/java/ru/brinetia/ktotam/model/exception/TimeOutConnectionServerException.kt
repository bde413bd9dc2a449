/*
 * Defines a plain Exception subtype, built with or without a message.
 */
package ru.brinetia.ktotam.model.exception

class TimeOutConnectionServerException : Exception {
    constructor(){}

    constructor(message: String) : super(message)
}
