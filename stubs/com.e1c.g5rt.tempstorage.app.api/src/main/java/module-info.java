/** Stand-in of the server module com.e1c.g5rt.tempstorage.app.api (see stubs/README section in the root README). */
module com.e1c.g5rt.tempstorage.app.api {
    // exports com.e1c.g5rt.tempstorage.app.api; (uncommented once the package holds a class)
}
