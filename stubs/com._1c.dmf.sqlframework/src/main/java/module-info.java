/** Stand-in of the server module com._1c.dmf.sqlframework (see stubs/README section in the root README). */
module com._1c.dmf.sqlframework {
}
