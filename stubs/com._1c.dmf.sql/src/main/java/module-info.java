/** Stand-in of the server module com._1c.dmf.sql (see stubs/README section in the root README). */
module com._1c.dmf.sql {
}
