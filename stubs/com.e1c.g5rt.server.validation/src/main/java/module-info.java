/** Stand-in of the server module com.e1c.g5rt.server.validation: checks registered per type and operation. */
module com.e1c.g5rt.server.validation {
    requires transitive com.e1c.g5i18n;
    requires transitive spring.context;
    requires spring.beans;

    exports com.e1c.g5rt.server.validation.api;
    exports com.e1c.g5rt.server.validation.config;
    exports com.e1c.g5rt.server.validation.spi;
    opens com.e1c.g5rt.standin.validation;
}
