/** Stand-in of the server module com.e1c.chassis.config (see stubs/README section in the root README). */
module com.e1c.chassis.config {
}
