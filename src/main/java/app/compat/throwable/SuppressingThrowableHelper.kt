/*
 * Overrides the stdlib's platform hook for attaching suppressed exceptions. The JDK method is used
 * when the SDK level is at least 19 or unknown, and the inherited behaviour otherwise.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.compat.throwable

import kotlin.internal.PlatformImplementations

public open class SuppressingThrowableHelper : PlatformImplementations() {

    /**
     * Null means the read failed or the code runs outside Android, and it is treated as level 19
     * or above.
     */
    private fun isAtLeastSdk(sdk: Int): Boolean {
        val sdkInt: Int? = BuildSdkVersion.sdkInt
        return sdkInt == null || (sdkInt >= sdk)
    }

    public override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (isAtLeastSdk(19)) {
            // Calls the JDK member directly, not the stdlib extension
            (cause as java.lang.Throwable).addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

    private object BuildSdkVersion {
        @JvmField
        val sdkInt: Int? = try {
            // Any failure, including a missing class, is caught and gives null.
            val fieldResult = Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null)
            (fieldResult as? Int)?.takeIf { it > 0 }
        } catch (e: Throwable) {
            null
        }
    }
}
