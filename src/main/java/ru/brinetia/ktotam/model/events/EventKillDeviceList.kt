/*
 * Declares an empty marker class with no fields or behaviour.
 */
package ru.brinetia.ktotam.model.events

class EventKillDeviceList
