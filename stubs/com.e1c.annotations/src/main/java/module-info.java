/** Stand-in of the server module com.e1c.annotations: the nullness annotations. */
module com.e1c.annotations {
    requires transitive jcip.annotations;
    requires static transitive lombok;

    exports com.e1c.annotations;
}
