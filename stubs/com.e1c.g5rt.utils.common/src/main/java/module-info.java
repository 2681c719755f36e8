/** Stand-in of the server module com.e1c.g5rt.utils.common: small common utilities, bytes and the clock. */
module com.e1c.g5rt.utils.common {
    requires transitive org.threeten.bp;
    requires transitive streamsupport;
    requires spring.context;

    exports com.e1c.g5rt.utils.common;
    exports com.e1c.g5rt.utils.common.io;
    exports com.e1c.g5rt.utils.common.time;
    exports com.e1c.g5rt.bytes;

    opens com.e1c.g5rt.standin.common;
}
