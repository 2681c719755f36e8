/** Stand-in of the server module datalayer (see stubs/README section in the root README). */
module datalayer {
    // exports com.e1c.g5.datalayer; (uncommented once the package holds a class)
}
