/** Stand-in of the server module com.e1c.g5rt.datalayer.database (see stubs/README section in the root README). */
module com.e1c.g5rt.datalayer.database {
    // exports com.e1c.g5rt.datalayer.database; (uncommented once the package holds a class)
}
