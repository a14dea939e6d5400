package app.compat.dispatcher

import app.compat.throwable.SuppressingThrowableHelper

public open class DispatcherSuppressingHelper : SuppressingThrowableHelper() {

    private fun isAtLeastSdk(sdk: Int): Boolean {
        val sdkInt: Int? = BuildSdkVersion.sdkInt
        // A null SDK version counts as at least sdk.
        return sdkInt == null || (sdkInt >= sdk)
    }

    @Override
    public override fun b(): H4.c_2 {
        // From 34 returns I4.a_2; below, the superclass choice is kept.
        return if (isAtLeastSdk(34)) {
            I4.a_2()
        } else {
            super.b()
        }
    }

    private object BuildSdkVersion {
        @JvmField
        val sdkInt: Int? = try {
            // Read by reflection; any failure yields null.
            val fieldResult = Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null)
            (fieldResult as? Int)?.takeIf { it > 0 }
        } catch (e: Throwable) {
            null
        }
    }
}
