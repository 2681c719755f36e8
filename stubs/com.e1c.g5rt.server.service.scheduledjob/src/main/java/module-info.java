/** Stand-in of the server module com.e1c.g5rt.server.service.scheduledjob (see stubs/README section in the root README). */
module com.e1c.g5rt.server.service.scheduledjob {
    // exports com.e1c.g5rt.server.service.scheduledjob; (uncommented once the package holds a class)
}
