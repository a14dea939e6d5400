/*
 * Builds Crashlytics process details for this app's processes. getAppProcesses lists the
 * ActivityManager's running processes that share the app's uid, and marks the one whose name
 * equals the application's processName as default. getCurrentProcess picks the entry whose pid
 * matches this process. If there is no match, it builds details from the current process name with
 * importance 0, not marked as default.
 */
package app.process

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import com.google.firebase.crashlytics.internal.model.CrashlyticsReport.Session.Event.Application.ProcessDetails

object ProcessResolver {
    /**
     * Same as buildInfo, with isDefault left false.
     */
    fun forProcess(processName: String, pid: Int, importance: Int) =
            buildInfo(processName, pid, importance)

    /** Helper to build process details. */
    fun buildInfo(
        processName: String,
        pid: Int = 0,
        importance: Int = 0,
        isDefault: Boolean = false
    ): ProcessDetails =
        ProcessDetails.builder()
            .setProcessName(processName)
            .setPid(pid)
            .setImportance(importance)
            .setDefaultProcess(isDefault)
            .build()

    /**
     * On API 33 and up this uses Process.myProcessName, and on API 28 to 32 it uses
     * Application.getProcessName. Below API 28 the name is empty.
     */
    private fun currentProcessName(): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Process.myProcessName()
        else
            Application.getProcessName() ?: ""
    } else
        ""

    fun getAppProcesses(context: Context): List<ProcessDetails> {
        val appInfo = context.applicationInfo
        val uid = appInfo.uid
        val defaultProcess = appInfo.processName
        // A missing ActivityManager or a null process list yields an empty list, so
        // getCurrentProcess falls back to buildInfo.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        return am?.runningAppProcesses.orEmpty()
            .filterNotNull()
            .filter { it.uid == uid }
            .map { info ->
                ProcessDetails.builder()
                    .setProcessName(info.processName)
                    .setPid(info.pid)
                    .setImportance(info.importance)
                    .setDefaultProcess(defaultProcess == info.processName)
                    .build()
            }
    }

    /**
     * Returns the running app process with this process's pid, or details built
     * from the current process name and pid when none matches.
     */
    fun getCurrentProcess(context: Context): ProcessDetails {
        val pid = Process.myPid()

        return getAppProcesses(context)
            .firstOrNull { it.pid == pid }
            ?: buildInfo(currentProcessName(), pid)
    }
}
