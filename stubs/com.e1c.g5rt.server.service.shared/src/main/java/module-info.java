/** Stand-in of the server module com.e1c.g5rt.server.service.shared (see stubs/README section in the root README). */
module com.e1c.g5rt.server.service.shared {
}
