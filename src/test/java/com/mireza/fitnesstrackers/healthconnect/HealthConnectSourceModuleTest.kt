/*
 * Runs HealthConnectSourceModule under Robolectric against the in-memory HealthConnectStandIn
 * client. Promise outcomes and emitted event names are collected in call order and compared at the
 * end of each scenario.
 */
package com.mireza.fitnesstrackers.healthconnect

import android.app.Activity
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class HealthConnectSourceModuleTest {
    private val events = mutableListOf<String>()
    /**
     * Arguments is static, so it is mocked to return JavaOnlyMap for createMap and JavaOnlyArray
     * for every other call, which both work off-device; the mock is closed after each test.
     */
    private val arguments = Mockito.mockStatic(Arguments::class.java) {
        if (it.method.name == "createMap") JavaOnlyMap() else JavaOnlyArray()
    }
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Every JS module call records its first argument, which the run test compares with the EVENTS
     * constant values.
     */
    private val context = object : BridgeReactContext(activity.application) {
        override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
            Mockito.mock(jsInterface) { events.add(it.getArgument(0)); null }
    }
    private val module = HealthConnectSourcePackage().createNativeModules(context).single() as HealthConnectSourceModule
    private val settled = mutableListOf<Any?>()
    /**
     * Each settle records its value, or for a Throwable its message, so rejections with a code
     * record that code.
     */
    private val promise = Mockito.mock(Promise::class.java) {
        settled += (it.arguments[0] as? Throwable)?.message ?: it.arguments[0]
        null
    }
    /**
     * The client is set before onHostResume because the manager only creates a client when none
     * exists, so this one is kept.
     */
    private val healthConnect = HealthConnectStandIn().also {
        module.healthConnectManager.healthConnectClient = it
        context.onHostResume(activity)
    }

    @After
    fun closeArguments() = arguments.close()

    private fun pauseAndResume() {
        context.onHostPause()
        context.onHostResume(activity)
        // The sleep gives coroutines launched off the main thread time to finish, then the main
        // looper runs what they posted.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun run() {
        // The second call changes nothing and emits nothing.
        repeat(2) { module.setEnabledState(true, false) }
        module.isAvailable(promise)
        module.connect(promise)
        // Granted after connect starts, so its wait for pause then resume sees these permissions
        // when pauseAndResume brings the app back.
        healthConnect.grantedPermissions += HealthConnectManager.PERMISSIONS
        pauseAndResume()
        context.onHostDestroy()
        pauseAndResume()
        val now = Instant.now()
        val start = now.minusSeconds(3600)
        val metadata = Metadata.manualEntry()
        healthConnect.records += listOf(
            StepsRecord(start, null, now, null, 1200, metadata),
            StepsRecord(now.minusSeconds(8 * 86400), null, start, null, 300, metadata),
            ExerciseSessionRecord(start, null, now, null, metadata, 56, exerciseRoute = null)
        )
        // Only the 1200-step record starts within the last 7 days; the 300-step one starts 8 days
        // back and is filtered out.
        module.getSteps(JavaOnlyMap.of("numberOfDays", 7), promise)
        module.getWorkouts(JavaOnlyMap(), promise)
        pauseAndResume()
        module.disconnect(promise)
        module.isConnected(promise)
        println("settled: $settled\nevents: $events")

        val steps = JavaOnlyMap.of("startDate", "$start", "endDate", "$now", "count", 1200.0)
        val workout = JavaOnlyMap.of("startDate", "$start", "endDate", "$now", "type", "running")
        // Expected order: available, connect resolved with null, the steps, the workout,
        // disconnect resolved with null, then not connected.
        assertEquals(listOf(true, null, JavaOnlyArray.of(steps), JavaOnlyArray.of(workout), null, false), settled)
        assertEquals((module.constants["EVENTS"] as Map<*, *>).values.toList(), events)
        assertEquals(emptySet<String>(), healthConnect.grantedPermissions)
    }

    @Test
    fun connectRejectsWhileDisabledInTheAppOrDenied() {
        module.isAvailable(promise)
        module.connect(promise)
        module.setEnabledState(true, false)
        module.connect(promise)
        pauseAndResume()
        val disabled = "health_connect_is_not_available_on_this_device_or_disabled_in_this_app"
        // isAvailable is false before enabling; the first connect rejects as disabled, the second
        // because no permission was granted when the app resumed.
        assertEquals(listOf(false, disabled, "could_not_connect_healthconnect"), settled)
    }
}
