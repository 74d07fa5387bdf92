/**
 * Declares the module, exporting just the public API package.
 */
module com.github.tallanex.vigil {
    // The internal package stays unexported, so other modules reach backends only through
    // ConnectivityMonitor.
    exports com.github.tallanex.vigil;
}
