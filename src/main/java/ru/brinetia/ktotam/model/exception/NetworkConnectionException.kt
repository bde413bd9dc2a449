/*
 * Defines an Exception subtype that can be built with or without a message.
 */
package ru.brinetia.ktotam.model.exception

/**
 * Эксепшн ошибки соединения
 * */
class NetworkConnectionException : Exception {
    constructor(){}

    constructor(message: String) : super(message)

}
