/** Stand-in of the server module core.appreflection.runtime.espi: metadata items and their reader. */
module core.appreflection.runtime.espi {
    requires transitive com.e1c.g5rt.utils.common;

    exports com.e1c.g5.runtime.core.appreflection.runtime.espi;
}
