/*
 * Closes a possibly null Closeable after a block. If the block failed, a close error is attached
 * to its exception as suppressed; otherwise a close error propagates.
 */
package app.util.io

import java.io.Closeable

public object Closeables {

    public fun closeFinally(closeable: Closeable?, exception: Throwable?) {
        if (closeable == null) return

        if (exception != null) {
            try {
                closeable.close()
            } catch (closeError: Throwable) {
                exception.addSuppressed(closeError)
            }
        } else {
            closeable.close()
        }
    }
}
