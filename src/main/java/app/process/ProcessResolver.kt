package app.process

import L2.F_2
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import s4.n_2

object ProcessResolver {
    /**
     * Same as buildInfo with isDefault left false.
     */
    fun forProcess(processName: String, pid: Int, importance: Int) =
            buildInfo(processName, pid, importance)

    /** Helper to build process details. */
    fun buildInfo(
        processName: String,
        pid: Int = 0,
        importance: Int = 0,
        isDefault: Boolean = false
    ): F_2.e_2.d_2.a_2.c_2 =
        F_2.e_2.d_2.a_2.c_2.a()
            .e(processName)
            .d(pid)
            .c(importance)
            .b(isDefault)
            .a()

    /**
     * Process.myProcessName needs API 33 and Application.getProcessName API 28; older releases get
     * an empty name.
     */
    private fun currentProcessName(): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Process.myProcessName()
        else
            Application.getProcessName() ?: ""
    } else
        ""

    fun getAppProcesses(context: Context): List<F_2.e_2.d_2.a_2.c_2> {
        val appInfo = context.applicationInfo
        val uid = appInfo.uid
        val defaultProcess = appInfo.processName
        val activityObj = context.getSystemService(Context.ACTIVITY_SERVICE)
        // A missing or other service gives an empty list instead of throwing.
        val am: ActivityManager? =
                if (activityObj is ActivityManager) activityObj
                else null
        // Only processes running under this app's uid are kept; a null runningAppProcesses counts
        // as empty.
        return n_2.v(
            am?.runningAppProcesses
                .orEmpty()
        )
            .filter { it.uid == uid }
            .map { info ->
                return@map F_2.e_2.d_2.a_2.c_2.a()
                    .e(info.processName)
                    .d(info.pid)
                    .c(info.importance)
                    .b(defaultProcess == info.processName)
                    .a()
            }
    }

    /**
     * Returns the running app process with this process's pid, or details built
     * from the current process name and pid when none matches.
     */
    fun getCurrentProcess(context: Context): F_2.e_2.d_2.a_2.c_2 {
        // This pid also fills the fallback details when nothing matches.
        val pm = Process.myPid()

        // An empty running list, as when ActivityManager is unavailable, always leads to the
        // fallback.
        return getAppProcesses(context)
            .firstOrNull { it.c() == pm }
            ?: return buildInfo(currentProcessName(), pm)
    }
}
