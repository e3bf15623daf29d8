package grails.util

/** Stand-in for Grails' holder of the application config; the start fills config. */
class Holders {
    static Map config = [:]
}
