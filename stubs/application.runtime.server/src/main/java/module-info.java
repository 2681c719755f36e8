/** Stand-in of the server module application.runtime.server (see stubs/README section in the root README). */
module application.runtime.server {
}
