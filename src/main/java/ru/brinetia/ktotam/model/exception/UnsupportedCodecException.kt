package ru.brinetia.ktotam.model.exception

/**
 * Эксепшн ошибки при неподдерживаемом видеоголосовом кодеке
 * */
class UnsupportedCodecException : Exception {
        /**
         * The no-argument constructor leaves the message null; pass one for details.
         */
        constructor(){}

        constructor(message: String) : super(message)
}
