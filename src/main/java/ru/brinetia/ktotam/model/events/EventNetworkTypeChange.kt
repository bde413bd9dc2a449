/*
 * Declares a class carrying one read-only integer, type, set on construction.
 */
package ru.brinetia.ktotam.model.events

class EventNetworkTypeChange( val type: Int )
