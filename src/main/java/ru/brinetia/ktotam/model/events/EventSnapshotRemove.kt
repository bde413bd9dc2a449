package ru.brinetia.ktotam.model.events

/**
 * Carries the id of a removed snapshot or of a removed day group.
 */
class EventSnapshotRemove(val id: String)
