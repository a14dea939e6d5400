package app.dalvelin

import symbols.Marker

internal object FlowSymbols {
    /**
     * Each marker is created once here, so every use refers to the same object.
     */
    internal val NULL_MARKER = Marker("NULL")
    internal val UNINITIALIZED_MARKER = Marker("UNINITIALIZED")
    internal val DONE_MARKER = Marker("DONE")
}
