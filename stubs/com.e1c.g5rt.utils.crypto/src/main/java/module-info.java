/** Stand-in of the server module com.e1c.g5rt.utils.crypto: secure random values and keys. */
module com.e1c.g5rt.utils.crypto {
    requires transitive com.e1c.g5rt.utils.common;

    exports com.e1c.g5rt.utils.crypto;
}
