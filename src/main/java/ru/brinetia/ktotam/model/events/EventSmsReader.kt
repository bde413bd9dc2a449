package ru.brinetia.ktotam.model.events

/**
 * Carries the code read from the SMS the user consented to share.
 */
class EventSmsReader(val smsCode: String)
