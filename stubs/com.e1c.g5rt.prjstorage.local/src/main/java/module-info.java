/**
 * Stand-in of the server module com.e1c.g5rt.prjstorage.local: the application manager requires it but uses
 * none of its packages.
 */
module com.e1c.g5rt.prjstorage.local {
}
