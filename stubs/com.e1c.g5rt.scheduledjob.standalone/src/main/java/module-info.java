/** Stand-in of the server module com.e1c.g5rt.scheduledjob.standalone (see stubs/README section in the root README). */
module com.e1c.g5rt.scheduledjob.standalone {
    // exports com.e1c.g5rt.scheduledjob.standalone; (uncommented once the package holds a class)
    // exports com.e1c.g5rt.scheduledjob.standalone.results; (uncommented once the package holds a class)
    // exports com.e1c.g5rt.scheduledjob.standalone.workset; (uncommented once the package holds a class)
}
