/** Stand-in of the server module com.e1c.g5rt.utils.jackson: Jackson support for the server's common types. */
module com.e1c.g5rt.utils.jackson {
    requires transitive com.fasterxml.jackson.databind;

    exports com.e1c.g5rt.utils.jackson;
}
