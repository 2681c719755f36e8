/**
 * Stand-in of the server module com._1c.dmf.sql: the application manager requires it but uses
 * none of its packages.
 */
module com._1c.dmf.sql {
}
