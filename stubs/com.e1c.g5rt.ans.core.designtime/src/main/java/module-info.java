/** Stand-in of the server module com.e1c.g5rt.ans.core.designtime (see stubs/README section in the root README). */
module com.e1c.g5rt.ans.core.designtime {
    // exports com.e1c.g5rt.ans.core.designtime.common; (uncommented once the package holds a class)
}
