package ru.brinetia.ktotam.model.events

/**
 * Событие скрытия загрузки
 * */
class EventHideLoading
