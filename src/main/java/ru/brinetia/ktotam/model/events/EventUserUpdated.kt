package ru.brinetia.ktotam.model.events

/**
 * Событие обновления данных пользователя
 * */
class EventUserUpdated
