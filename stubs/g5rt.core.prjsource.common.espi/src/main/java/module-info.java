/** Stand-in of the server module g5rt.core.prjsource.common.espi: the project source reader. */
module g5rt.core.prjsource.common.espi {
    requires transitive core.designtime.espi;

    exports com.e1c.g5.runtime.core.prjsource.common.espi;
}
