/** Stand-in of the server module com.e1c.g5rt.server.notifications (see stubs/README section in the root README). */
module com.e1c.g5rt.server.notifications {
    // exports com.e1c.g5rt.server.notifications; (uncommented once the package holds a class)
}
