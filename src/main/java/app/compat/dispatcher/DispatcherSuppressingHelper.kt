/*
 * Extends the suppressed-exception helper and also picks the platform Random by SDK level. The
 * level is read by reflection once, in a private object, and shared by each check in this class.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.compat.dispatcher

import app.compat.throwable.SuppressingThrowableHelper
import kotlin.random.Random
import kotlin.random.jdk8.PlatformThreadLocalRandom

public open class DispatcherSuppressingHelper : SuppressingThrowableHelper() {

    /**
     * A null level, from a failed read or a run off Android, counts as new enough; e.g. 33 against
     * 34 gives false.
     */
    private fun isAtLeastSdk(sdk: Int): Boolean {
        val sdkInt: Int? = BuildSdkVersion.sdkInt
        return sdkInt == null || (sdkInt >= sdk)
    }

    public override fun defaultPlatformRandom(): Random {
        // From 34 returns PlatformThreadLocalRandom; below, the superclass choice is kept.
        return if (isAtLeastSdk(34)) {
            PlatformThreadLocalRandom()
        } else {
            super.defaultPlatformRandom()
        }
    }

    private object BuildSdkVersion {
        @JvmField
        val sdkInt: Int? = try {
            // Reflection lets this load without Android classes; a non-Int or non-positive value
            // becomes null.
            val fieldResult = Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null)
            (fieldResult as? Int)?.takeIf { it > 0 }
        } catch (e: Throwable) {
            null
        }
    }
}
