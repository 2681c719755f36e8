/** Stand-in of the server module core.designtime.espi: project source files. */
module core.designtime.espi {
    exports com.e1c.g5.runtime.core.designtime.espi;
}
