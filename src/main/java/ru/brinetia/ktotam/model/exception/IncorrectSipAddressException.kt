package ru.brinetia.ktotam.model.exception

/**
 * Эксепшн ошибки при неверном адресе Сип
 * */
class IncorrectSipAddressException : Exception()
