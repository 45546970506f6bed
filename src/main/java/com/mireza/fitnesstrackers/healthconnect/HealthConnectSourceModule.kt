/*
 * Bridges a Health Connect manager to React Native JavaScript: promise-based methods forward to
 * HealthConnectManager, and change notifications go out through the device event emitter. The
 * module's coroutine scope and a foreground flag are handed to the manager, so both sides share
 * them. Lifecycle callbacks drive the state: resume sets the flag and starts a once-a-minute
 * change check, pause clears the flag and stops that check, and destroy releases the manager and
 * cancels the scope's children. connect either sends the user to install Health Connect or asks
 * the manager to connect.
 */
package com.mireza.fitnesstrackers.healthconnect

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import java.util.Timer
import java.util.TimerTask

class HealthConnectSourceModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), LifecycleEventListener {
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others. Main.immediate runs
     * work right away when the caller is already on the main thread.
     */
    private val moduleScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Starts true. onHostResume and onHostPause update it, and the manager receives it at
     * construction.
     */
    private val isAppInForeground = MutableLiveData(true)
    internal val healthConnectManager =
        HealthConnectManager(reactApplicationContext, moduleScope, isAppInForeground)
    /**
     * A new Timer is created on each resume and cancelled on pause. A cancelled Timer cannot be
     * scheduled again, which is why resume builds a fresh one.
     */
    private var checkChangesTimer: Timer? = null

    init {
        reactContext.addLifecycleEventListener(this)
    }

    /**
     * These event strings must match the literals passed to sendEvent below, since JavaScript
     * subscribes by these values.
     */
    override fun getConstants(): MutableMap<String, Any> {
        return mutableMapOf(
            "SOURCE_NAME" to "googlehealthconnect",
            "EVENTS" to mapOf(
                "AVAILABILITY_CHANGED" to "@healthconnect:availability-changed-event",
                "STEPS_DATA_CHANGED" to "@healthconnect:steps-data-changed",
                "WORKOUTS_DATA_CHANGED" to "@healthconnect:workouts-data-changed"
            )
        )
    }

    override fun getName(): String {
        return "HealthConnectSource"
    }

    @Suppress("unused", "FunctionName")
    @ReactMethod
    fun addListener(eventName: String) {
        // Keep: Required for RN built in Event Emitter Calls.
    }

    @Suppress("unused", "FunctionName")
    @ReactMethod
    fun removeListeners(count: Int) {
        // Keep: Required for RN built in Event Emitter Calls.
    }

    /**
     * params defaults to null, and every call in this class omits it, so the emitted events carry
     * no payload.
     */
    private fun sendEvent(eventName: String, params: WritableMap? = null) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    @Suppress("unused", "FunctionName")
    @ReactMethod
    fun isAvailable(promise: Promise) {
        promise.resolve(healthConnectManager.isAvailable())
    }

    @Suppress("unused", "FunctionName")
    @ReactMethod
    fun isConnected(promise: Promise) {
        promise.resolve(healthConnectManager.isConnected())
    }

    @Suppress("unused", "FunctionName")
    @ReactMethod
    fun connect(promise: Promise) {
        moduleScope.launch {
            // When the manager reports Health Connect as not enabled, this branch rejects in every
            // case. It rejects after trying to open an install page if the manager reports it
            // available, and rejects directly if not.
            if (!healthConnectManager.isEnabled()) {
                if (healthConnectManager.isAvailable()) {
                    try {
                        // If no activity is attached, nothing opens, but the finally block still
                        // rejects.
                        currentActivity?.let {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.setPackage("com.android.vending")
                            intent.setData(
                                Uri.parse("market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding")
                            )
                            intent.putExtra("overlay", true)
                            intent.putExtra("callerId", it.packageName)
                            it.startActivity(intent)
                        }
                    } catch (_: ActivityNotFoundException) {
                        currentActivity?.let {
                            it.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding")
                                )
                            )
                        }
                    } finally {
                        // Runs whether or not a store page opened, so JavaScript receives this
                        // rejection on every path through the install branch.
                        promise.reject(Throwable("health_connect_is_not_installed"))
                    }
                } else {
                    promise.reject(Throwable("health_connect_is_not_available_on_this_device_or_disabled_in_this_app"))
                }
            } else {
                // Only this branch can resolve. A false result turns into a rejection.
                val result = healthConnectManager.requestConnect()
                if (result) {
                    promise.resolve(null)
                } else {
                    promise.reject(Throwable("could_not_connect_healthconnect"))
                }
            }

        }
    }

    @Suppress("unused", "FunctionName")
    @ReactMethod
    fun disconnect(promise: Promise) {
        healthConnectManager.disconnect()
        promise.resolve(null)
    }


    @Suppress("unused", "FunctionName")
    @ReactMethod
    fun getWorkouts(options: ReadableMap, promise: Promise) {
        // Defaults to 90 when the key is absent. If the key is present, getInt reads it as given.
        val numberOfDays =
            if (options.hasKey("numberOfDays")) options.getInt("numberOfDays") else 90
        moduleScope.launch {
            promise.resolve(healthConnectManager.readWorkouts(numberOfDays))
        }
    }

    @Suppress("unused", "FunctionName")
    @ReactMethod
    fun getSteps(options: ReadableMap, promise: Promise) {
        val numberOfDays =
            if (options.hasKey("numberOfDays")) options.getInt("numberOfDays") else 90
        moduleScope.launch {
            promise.resolve(healthConnectManager.readSteps(numberOfDays))
        }
    }

    override fun onHostResume() {
        isAppInForeground.value = true
        healthConnectManager.resume()
        // The second argument makes the timer thread a daemon. The timer schedules with a 0 ms
        // delay and a 60 * 1000 = 60,000 ms period, so the first check runs immediately and then
        // repeats once a minute.
        checkChangesTimer = Timer(
            "CheckHealthConnectChanges",
            true
        ).apply {
            schedule(object : TimerTask() {
                override fun run() {
                    // run() executes on the timer's thread, so the checks are launched into
                    // moduleScope and run on the main dispatcher.
                    moduleScope.launch {
                        // The two checks run independently on each tick, and each one emits its
                        // own event only when it reports a change.
                        if (healthConnectManager.stepsDataChanged()) {
                            sendEvent("@healthconnect:steps-data-changed")
                        }
                        if (healthConnectManager.workoutsDataChanged()) {
                            sendEvent("@healthconnect:workouts-data-changed")
                        }
                    }
                }

            }, 0, 60 * 1000)
        }
    }

    override fun onHostPause() {
        isAppInForeground.value = false
        checkChangesTimer?.cancel()
    }

    @Suppress("unused", "FunctionName")
    @ReactMethod
    fun setEnabledState(enabledState: Boolean, restartAppIfNeeded: Boolean) {
        // Emits the availability event only when the manager reports that the state actually
        // changed.
        if (healthConnectManager.updateEnabledState(enabledState, restartAppIfNeeded)) {
            sendEvent("@healthconnect:availability-changed-event")
        }
    }

    override fun onHostDestroy() {
        healthConnectManager.release()
        // The manager received this scope, so cancelling its children also ends any coroutines it
        // launched there.
        moduleScope.coroutineContext.cancelChildren()
    }
}
