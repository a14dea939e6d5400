/*
 * Tests helpers from several app packages under Robolectric: array conversion and iteration,
 * Kotlin class and lambda wrappers, suppressed exceptions, a shared-flow slot pool, flow abort
 * checks, process lookup, the Play services check, stop replacement, and Parcel round trips of the
 * transit types. The file-level suppression lets the tests call declarations that are normally
 * hidden outside their module. Each test builds its own fixtures, so the tests share no state
 * apart from the Robolectric application.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app

import app.jvm.LambdaBase
import app.jvm.ModuleClassContainer
import app.jvm.arrayIterator
import app.jvm.collectionToArray
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context
import android.location.Location
import android.os.*
import androidx.lifecycle.LiveData
import app.compat.dispatcher.DispatcherSuppressingHelper
import app.compat.throwable.SuppressingThrowableHelper
import app.flow.*
import app.playservices.PlayServicesChecker
import app.process.ProcessResolver
import app.transit.*
import app.trip.StopStore
import app.util.io.Closeables
import app.util.io.getExtension
import com.dorviro.nextbusmvd.*
import com.dorviro.nextbusmvd.R
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.AbortFlowException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.*
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @Test
    fun collectionToArray() {
        // Both empty collections return the same array instance.
        assertSame(collectionToArray(emptyList<Any>()), collectionToArray(emptySet<Any>()))
        // The iterator decides: a collection that gives more than its size grows the array.
        val understated = object : AbstractCollection<Int>() {
            override val size = 2
            override fun iterator() = (1..5).iterator()
        }
        assertArrayEquals(arrayOf<Any?>(1, 2, 3, 4, 5), collectionToArray(understated))

        val larger = arrayOf<Any?>("x", "x", "x", "x")
        // With a destination larger than the collection (4 against 2), the same array is returned,
        // the element after the last one is set to null, and the remaining "x" is left alone.
        assertSame(larger, collectionToArray(listOf(1, 2), larger))
        assertArrayEquals(arrayOf<Any?>(1, 2, null, "x"), larger)
        @Suppress("UNCHECKED_CAST")
        val typed = collectionToArray(listOf("a", "b"), arrayOfNulls<String>(1) as Array<Any?>)
        assertEquals(String::class.java, typed.javaClass.componentType)
    }

    @Test
    fun arrayIteratorModuleContainerAndLambda() {
        // Over a one-element array: next gives 1, a second next throws, hasNext is false and
        // remove is unsupported.
        val iterator = arrayIterator(arrayOf(1)) as MutableIterator<Int>
        assertEquals(1, iterator.next())
        assertThrows(NoSuchElementException::class.java) { iterator.next() }
        assertFalse(iterator.hasNext())
        assertThrows(UnsupportedOperationException::class.java) { iterator.remove() }

        val container = ModuleClassContainer(String::class.java, "a")
        // Equality depends on the class alone; the second argument, "a" against "b", is ignored.
        assertEquals(container, ModuleClassContainer(String::class.java, "b"))
        assertEquals("class java.lang.String (Kotlin reflection is not available)", container.toString())
        // Asking for members without kotlin-reflect throws KotlinReflectionNotSupportedError.
        assertThrows(KotlinReflectionNotSupportedError::class.java) { container.members }

        val lambda = object : LambdaBase<Unit>(1), (Int) -> Unit {
            override fun invoke(p: Int) = Unit
        }
        // Without kotlin-reflect the stdlib renders the function interface.
        assertEquals("Function1<java.lang.Integer, kotlin.Unit>", lambda.toString())
    }

    @Test
    fun suppressedExceptionsAndRandom() {
        val cause = IOException("read")
        val close = IOException("close")
        // The close failure is attached to the first exception as its only suppressed one.
        SuppressingThrowableHelper().addSuppressed(cause, close)
        assertSame(close, cause.suppressed.single())
        assertEquals("PlatformThreadLocalRandom", DispatcherSuppressingHelper().defaultPlatformRandom().javaClass.simpleName)

        val failing = Closeable { throw close }
        val pending = IOException("pending")
        // With a pending exception, the close failure is added to it as suppressed. With null, the
        // close failure is thrown itself.
        Closeables.closeFinally(failing, pending)
        assertSame(close, pending.suppressed.single())
        assertSame(close, assertThrows(IOException::class.java) { Closeables.closeFinally(failing, null) })
        // The extension is the text after the last dot, and a name without a dot gives an empty
        // string.
        assertEquals("gz", File("a.tar.gz").getExtension())
        assertEquals("", File("README").getExtension())
    }

    /**
     * A slot can be allocated once until it is freed. Freeing it returns the pending waiters and
     * resets both fields.
     */
    private class Slot : AbstractSlot<Pool>() {
        var taken = false
        var waiters: Array<Continuation<Unit>?> = NoSlots.EMPTY
        override fun tryAllocate(flow: Pool) = !taken.also { taken = true }
        override fun takeWaiters(flow: Pool) = waiters.also { taken = false; waiters = NoSlots.EMPTY }
    }

    /**
     * Exposes the shared flow's allocate, free and slot array so the test can watch them.
     */
    private class Pool : AbstractSharedFlow<Slot>() {
        override fun newSlotArray(size: Int) = arrayOfNulls<Slot>(size)
        override fun createSlot() = Slot()
        fun take() = allocate()
        fun give(slot: Slot) = free(slot)
        fun size() = getSlots()?.size
    }

    @Test
    fun sharedFlowSlotsAndFlowHelpers() {
        val pool = Pool()
        // No slot array exists before the first allocation.
        assertNull(pool.size())
        val slots = (1..5).map { pool.take() to pool.size() }
        // The array starts at 2 and doubles when full: five takes give sizes 2, 2, 4, 4, 8.
        assertEquals(listOf(2, 2, 4, 4, 8), slots.map { it.second })
        var resumed = false
        val first = slots.first().first
        first.waiters = arrayOf(Continuation(EmptyCoroutineContext) { resumed = true })
        pool.give(first)
        // Freeing a slot resumes the continuations its takeWaiters returned.
        assertTrue(resumed)
        // The freed slot is taken again before the array grows.
        assertTrue(first in (1..4).map { pool.take() })
        // Four slots were still held, so four more takes (the freed one plus three new) fill the
        // eight slots exactly, without growing the array.
        assertEquals(8, pool.size())

        val owner = FlowCollector<Int> { }
        // Returns quietly when the exception's owner is the collector passed in, and rethrows for
        // any other collector.
        AbortFlows.checkAbortOwner(AbortFlowException(owner), owner)
        assertThrows(AbortFlowException::class.java) { AbortFlows.checkAbortOwner(AbortFlowException(owner), FlowCollector<Int> { }) }

        val context = ExceptionalContext(IOException(), CoroutineName("stops"))
        // Elements other than the exception stay reachable by key.
        assertEquals(CoroutineName("stops"), context[CoroutineName])
        // Adding EmptyCoroutineContext gives a context that is no longer an ExceptionalContext.
        assertFalse(context + EmptyCoroutineContext is ExceptionalContext)
    }

    @Test
    fun processes() {
        val context = RuntimeEnvironment.getApplication()
        context.applicationInfo.processName = context.packageName // as Android fills it in
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The app's process uses the real pid and uid with importance 100. The other entry has a
        // foreign uid.
        val own = RunningAppProcessInfo(context.packageName, Process.myPid(), null).apply { uid = context.applicationInfo.uid; importance = 100 }
        val other = RunningAppProcessInfo("other", 9, null).apply { uid = 12345 }
        shadowOf(manager).setProcesses(listOf(own, other))
        val processes = ProcessResolver.getAppProcesses(context)
        // Only the app's own process is returned; "other" is left out.
        assertEquals(listOf(context.packageName), processes.map { it.processName })
        assertTrue(processes.single().isDefaultProcess)
        // The current process is the listed entry, so its importance of 100 comes back.
        assertEquals(100, ProcessResolver.getCurrentProcess(context).importance)

        shadowOf(manager).setProcesses(emptyList())
        // With an empty process list, a fallback entry is built with the current pid and is not
        // marked as the default process.
        val fallback = ProcessResolver.getCurrentProcess(context)
        assertEquals(Process.myPid(), fallback.pid)
        assertFalse(fallback.isDefaultProcess)
    }

    @Test
    fun withoutPlayServicesTheErrorDialogAndSnackbar() {
        val activity = Robolectric.buildActivity(FavoritesListActivity::class.java).setup().get()
        // Robolectric provides no Play services, so the check fails, shows the resolvable message
        // in a Snackbar and opens an error dialog.
        assertFalse(PlayServicesChecker.checkPlayServices(activity))
        assertEquals(activity.getString(R.string.no_play_services_resolvable), snackbarText(activity))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun replaceStopsHandsTheOldStopsOn() {
        val restored = mutableListOf<StopModel>()
        val store = object : StopStore() {
            // One favourite stop with a description, so the handed-over list is not empty.
            var held = listOf(StopModel(1, "A", "B", 0.0, 0.0, true, "casa", "121"))
            override fun size() = held.size
            override fun getStops() = held
            override fun snapshotStops() = held.toList()
            override fun getStop(index: Int) = held.getOrNull(index)
            override fun getStopLiveData(index: Int): LiveData<StopModel?> = TODO()
            override fun getStopsInBounds(latitudeMin: Double, longitudeMin: Double, latitudeMax: Double, longitudeMax: Double) = held
            override fun setStops(model: List<StopModel>) { held = model }
            override fun indexOfStopName(name: String, routeId: String) = -1
            override fun indexOfStop(stop: String, onlyFirst: Boolean) = -1
            override fun restoreStops(snapshot: List<StopModel>) { restored += snapshot }
        }
        val old = store.held
        // replaceStops passes the old list to restoreStops and then holds the new, empty one.
        // getStopLiveData is never reached.
        store.replaceStops(emptyList())
        assertEquals(old, restored)
        assertTrue(store.getStops().isEmpty())
    }

    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // Rewinding to 0 is needed, otherwise createFromParcel would start reading at the end of
        // the written data.
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel)
    }

    @Test
    fun parcelsAndDepartureTimes() {
        assertEquals(Route(1211, "Pocitos", "121"), roundTrip(Route(1211, "Pocitos", "121"), Route.CREATOR))
        assertEquals(RouteStop(101, null), roundTrip(RouteStop(101, null), RouteStop.CREATOR))
        val plain = Schedule(101, 905, "121", "Pocitos", 1211, 0, 900, null, null, null)
        // The nullable fields survive the round trip as null.
        assertEquals(plain, roundTrip(plain, Schedule.CREATOR))
        val location = Location("api").apply { latitude = -34.9; longitude = -56.2 }
        // The location comes back with the same latitude and longitude.
        val tracked = roundTrip(plain.copy(eta = 3, location = location, busId = 7), Schedule.CREATOR)
        assertEquals(listOf(3, 7, -34.9, -56.2), listOf(tracked.eta, tracked.busId, tracked.location!!.latitude, tracked.location!!.longitude))
        // Time 905 is shown as "9:05", without a leading zero on the hour.
        assertEquals("9:05", tracked.formatTime())

        val time = roundTrip(DepartureTime(9, 5, 1, false), DepartureTime.CREATOR)
        // Day type 1 gives the label Sábado, and the hour is shown with two digits.
        assertEquals("09:05 Sábado", time.formatLabel(RuntimeEnvironment.getApplication()))
        assertEquals("0905", time.formatCompact())
        // A DepartureTime built with no arguments keeps useCurrentTime true through the parcel.
        assertTrue(roundTrip(DepartureTime(), DepartureTime.CREATOR).useCurrentTime)
    }
}
