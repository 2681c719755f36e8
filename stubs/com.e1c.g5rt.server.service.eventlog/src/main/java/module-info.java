/** Stand-in of the server module com.e1c.g5rt.server.service.eventlog (see stubs/README section in the root README). */
module com.e1c.g5rt.server.service.eventlog {
    // exports com.e1c.g5rt.server.service.eventlog; (uncommented once the package holds a class)
    // exports com.e1c.g5rt.eventlog.clientapi; (uncommented once the package holds a class)
    // exports com.e1c.g5rt.eventlog.clientapi.filters; (uncommented once the package holds a class)
}
