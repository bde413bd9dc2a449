package ru.brinetia.ktotam.model.events

/**
 * Событие вызывающееся при добавлении девайса
 * */
class EventDeviceAdd
