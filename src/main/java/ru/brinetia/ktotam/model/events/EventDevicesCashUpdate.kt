package ru.brinetia.ktotam.model.events

/**
 * Событие вызывающее обновление кеша девайса
 * */
class EventDevicesCashUpdate
