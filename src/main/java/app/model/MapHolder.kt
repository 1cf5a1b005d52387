/*
 * Mutable holder for an optional string map, null until assigned.
 */
package app.model

class MapHolder {
    var map: Map<String, String>? = null
}
