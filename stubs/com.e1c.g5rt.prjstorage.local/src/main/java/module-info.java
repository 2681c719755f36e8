/** Stand-in of the server module com.e1c.g5rt.prjstorage.local (see stubs/README section in the root README). */
module com.e1c.g5rt.prjstorage.local {
}
